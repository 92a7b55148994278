/*
 * Defines two reconciliation states stored as the strings "0" (not balanced) and "1" (balanced),
 * with localized names and a reverse lookup from name to stored value.
 */
package kd.fi.frm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 勾对结果
 */

public enum ReconciliationResultEnum {
    FAIL("0"),
    PASS("1");

    private String value;

    ReconciliationResultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        switch (value) {
            case "0":
                return ResManager.loadKDString("未对平", "ReconciliationResultEnum_0", "fi-ai-common", new Object[0]);
            case "1":
                return ResManager.loadKDString("对平", "ReconciliationResultEnum_1", "fi-ai-common", new Object[0]);
            default:
                return "";
        }
    }

    /**
     * Compares against the localized name in the current language, so a label in another language
     * returns null; a null name throws NullPointerException.
     */
    public static String getValue(String name) {
        for (ReconciliationResultEnum s : ReconciliationResultEnum.values()) {
            if (name.equals(s.getName()))
                return s.getValue();
        }
        return null;
    }
}
