/*
 * Defines balance bases with the codes 0 to 5, and maps a code back to its constant.
 */
package kd.fi.frm.common.enums;

/**
 * 平衡依据
 */
public enum BalanceBasisEnum {
    /**借方金额相等*/
    DEBIT(0),

    /**贷方金额相等*/
    CREDIT(1),

    /**借贷方金额相等*/
    DEBIT_CREDIT(2),

    /**存量相等*/
    OPENING(3),

    /**收支相等*/
    CLOSE(4),

    /**增量相等*/
    ALL(5);


    private final int value;

    BalanceBasisEnum(int value) {
        this.value = value;
    }

    /**
     * Returns null for any code outside 0 to 5; a null argument throws NullPointerException when
     * the Integer is unboxed in the comparison.
     */
    public static BalanceBasisEnum getEnum(Integer value) {
        for (BalanceBasisEnum s : BalanceBasisEnum.values()) {
            if (s.getValue() == value)
                return s;
        }
        return null;
    }

    public int getValue() {
        return value;
    }
}
