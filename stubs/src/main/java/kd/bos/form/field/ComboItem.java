// Stand-in for the host platform: one item of a drop-down list.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    private String value;
    private LocaleString caption;

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public LocaleString getCaption() { return caption; }
    public void setCaption(LocaleString caption) { this.caption = caption; }
}
