/*
 * Maps debit and credit to the integer codes 2 and 3, and turns such a code back into a localized
 * label through the resource manager.
 */
package kd.fi.frm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 金额类型枚举
 *
 */

public enum AmountDataTypeEnum {

    //借
    Dedit(2),
    //贷
    Credit(3);

    private int value;

    AmountDataTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Takes the raw code, not a constant: 2 or 3 gives the localized label, and any other code
     * gives an empty string.
     */
    public static String getName(int value) {
        switch (value) {
            case 2:
                return ResManager.loadKDString("借", "AmountDataTypeEnum_0", "fi-ai-common", new Object[0]);
            case 3:
                return ResManager.loadKDString("贷", "AmountDataTypeEnum_1", "fi-ai-common", new Object[0]);
            default:
                return "";
        }
    }


}
