/*
 * Lists three bookkeeping-dimension cases with the codes 1 to 3, and looks a constant up by its
 * code.
 */
package kd.fi.frm.common.enums;

/**
 * 账簿辅助核算三种情况
 */
public enum AssistTypeEnum {

    Acct(1),// 业务核算
    Asstact(2),// 辅助核算
    Assist(3); //核算维度

    private int value;

    AssistTypeEnum(int value) {
        this.value = value;
    }
    /**
     * Scans the constants in order; an unknown code returns null, and a null argument throws
     * NullPointerException when it is unboxed for the comparison.
     */
    public static AssistTypeEnum getEnum(Integer value) {
        for (AssistTypeEnum s : AssistTypeEnum.values()) {
            if (s.getValue() == value)
                return s;
        }
        return null;
    }

    public int getValue() {
        return value;
    }
}
