/*
 * Pairs the stored check-box strings "1" and "2" with true and false, and converts between them in
 * both directions.
 */
package kd.fi.frm.common.enums;

/**
 * 单据勾选框
 */

public enum CheckBoxEnum {
    TRUE("1", true),
    FALSE("2", false);

    private String value;

    private boolean isSelect;

    CheckBoxEnum(String value, boolean isSelect) {
        this.value = value;
        this.isSelect = isSelect;
    }

    public String getValue() {
        return value;
    }

    public boolean getIsSelect() {
        return isSelect;
    }

    /**
     * Both boolean values have a constant, so true gives "1" and false gives "2"; the trailing
     * null is not reached.
     */
    public static String getValue(boolean isSelect) {
        for (CheckBoxEnum s : CheckBoxEnum.values()) {
            if (s.getIsSelect() == isSelect)
                return s.getValue();
        }
        return null;
    }

    /**
     * Any string other than "1" yields false, including "2", an unknown value or null, because
     * equals(null) is false.
     */
    public static boolean getIsSelect(String isSelect) {
        for (CheckBoxEnum s : CheckBoxEnum.values()) {
            if (s.getValue().equals(isSelect))
                return s.getIsSelect();
        }
        return false;
    }
}
