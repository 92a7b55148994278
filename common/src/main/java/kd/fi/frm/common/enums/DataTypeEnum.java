/*
 * Defines data detail levels with the codes 1 to 4, and looks a constant up by its code.
 */
package kd.fi.frm.common.enums;

public enum DataTypeEnum {
    OnlyStatus(1),// 仅对状态
    NotDetail(2), //不明细
    Detail(3), //分级明细
    API(4);//api专用

    private int value;

    DataTypeEnum(int value) {
        this.value = value;
    }

    /**
     * Returns null for an unknown code; a null argument throws NullPointerException on unboxing.
     */
    public static DataTypeEnum getEnum(Integer value) {
        for (DataTypeEnum s : DataTypeEnum.values()) {
            if (s.getValue() == value)
                return s;
        }
        return null;
    }

    public int getValue() {
        return value;
    }
}
