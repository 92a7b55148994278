// Stand-in for the host platform: a text in the current language.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class LocaleString implements Serializable {
    private static final long serialVersionUID = 1L;
    private String localeValue;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.localeValue = value;
    }

    /**
     * Keeps one text: the language id is ignored, unlike the platform.
     */
    public LocaleString(String lcid, String value) {
        this.localeValue = value;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    public void setLocaleValue(String localeValue) {
        this.localeValue = localeValue;
    }

    @Override
    public String toString() {
        return localeValue == null ? "" : localeValue;
    }
}
