/*
 * Defines supervised amount comparisons with the codes 0 to 3; getEnum returns null for an unknown
 * code and throws NullPointerException for a null argument.
 */
package kd.fi.frm.common.enums;

/**
 * 监督金额类型
 */
public enum ReconAmountTypeEnum {

    DEBIT(0),// 业务借方金额=总账贷方金额
    CREDIT(1),//业务贷方金额=总账借方金额
    DEBIT_CREDIT(2), //借贷总金额相等
    DEBIT_CREDIT_CLOSE(3); //收支相等

    private final int value;

    ReconAmountTypeEnum(int value) {
        this.value = value;
    }

    public static ReconAmountTypeEnum getEnum(Integer value) {
        for (ReconAmountTypeEnum s : ReconAmountTypeEnum.values()) {
            if (s.getValue() == value)
                return s;
        }
        return null;
    }

    public int getValue() {
        return value;
    }
}
