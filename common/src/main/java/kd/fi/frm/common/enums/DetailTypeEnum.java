/*
 * Defines the difference-detail modes with the codes 0 to 2; getEnum scans the constants and
 * returns null for any other code.
 */
package kd.fi.frm.common.enums;

/**
 * 差异明细方式
 */
public enum DetailTypeEnum {
    DEBIT_DIFF(0),// 借方差异明细
    CREDIT_DIFF(1), // 贷方差异明细
    STATUS(2); // 勾对状态全量明细

    private final int value;

    DetailTypeEnum(int value) {
        this.value = value;
    }

    /**
     * Passing null throws NullPointerException, because the Integer is unboxed in the comparison.
     */
    public static DetailTypeEnum getEnum(Integer value) {
        for (DetailTypeEnum s : DetailTypeEnum.values()) {
            if (s.getValue() == value)
                return s;
        }
        return null;
    }

    public int getValue() {
        return value;
    }
}
