// Stand-in for the host platform: how finance forms are opened; with no per-form setting here,
// every form opens in a main tab, the host's default.
package kd.bos.ext.fi.util;

import kd.bos.form.ShowType;

public class FIMetaDataUtil {

    public static ShowType getShowType(String formId) {
        return ShowType.MainNewTabPage;
    }
}
