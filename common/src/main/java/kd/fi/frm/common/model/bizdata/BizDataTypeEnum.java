/*
 * Defines five kinds of business-data rows by their role in a period, each with a fixed integer
 * code from 0 to 4. It also builds the sets of those codes that a reconciliation query should
 * cover. Each static builder returns a new HashSet chosen by reconciliation amount type, and
 * filterDataTypeByClickItem then narrows such a set in place to the debit or credit side of a
 * clicked difference row. getEnum turns stored codes or constant names back into constants, and
 * getName gives the localized display text.
 */
package kd.fi.frm.common.model.bizdata;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.frm.common.enums.DetailTypeEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;

public enum BizDataTypeEnum {
    Init(0),PeriodStart(1), Debit(2), Credit(3), Close(4);

    /**
     * Integer code kept with each constant; the sets built below hold these codes, not the
     * constants.
     */
    private int value;

    private BizDataTypeEnum(int value) {
        this.value = value;
    }

    /**
     * Linear lookup by code. The Integer argument is unboxed for the comparison, so a null
     * argument throws NullPointerException, and a code outside 0–4 returns null.
     */
    public static BizDataTypeEnum getEnum(Integer value) {
        for (BizDataTypeEnum type : BizDataTypeEnum.values()) {
            if (type.getValue() == value)
                return type;
        }

        return null;
    }

    /**
     * Matches the constant name exactly and case-sensitively, e.g. "Debit" gives Debit while
     * "debit" or null gives null.
     */
    public static BizDataTypeEnum getEnum(String key) {
        for (BizDataTypeEnum type : BizDataTypeEnum.values()) {
            if (type.toString().equals(key))
                return type;
        }

        return null;
    }

    public int getValue() {
        return this.value;
    }

    public String getName() {
        String name = "";
        // Each of the five codes has a case, so no constant gets the empty default. The text is
        // loaded from resource key BizDataTypeEnum_ plus the code, in the fi-ai-common project.
        switch (this.value) {
            case 0:
                name = ResManager.loadKDString("初始化", "BizDataTypeEnum_0", "fi-ai-common", new Object[0]);
                break;
            case 1:
                name = ResManager.loadKDString("期初余额", "BizDataTypeEnum_1", "fi-ai-common", new Object[0]);
                break;
            case 2:
                name = ResManager.loadKDString("借方金额", "BizDataTypeEnum_2", "fi-ai-common", new Object[0]);
                break;
            case 3:
                name = ResManager.loadKDString("贷方金额", "BizDataTypeEnum_3", "fi-ai-common", new Object[0]);
                break;
            case 4:
                name = ResManager.loadKDString("期末余额", "BizDataTypeEnum_4", "fi-ai-common", new Object[0]);
                break;
        }

        return name;
    }

    public static Set<Integer> getInitTypes() {
        Set<Integer> types = new HashSet<>(1);
        types.add(Init.getValue());
        return types;
    }

    /**
     * Codes 1 to 4, that is every type except Init.
     */
    public static Set<Integer> getClosePeriodTypes() {
        Set<Integer> types = new HashSet<>(4);
        types.add(PeriodStart.getValue());
        types.add(Debit.getValue());
        types.add(Credit.getValue());
        types.add(Close.getValue());
        return types;
    }

    /**
     * 根据对账金额类型获取 业务数据期间类型
     * @param reconAmountType 对账金额类型
     * @return 业务数据期间类型
     */
    public static Set<Integer> getClosePeriodTypesByReconAmountType(ReconAmountTypeEnum reconAmountType) {
        Set<Integer> types = new HashSet<>(4);
        // A null amount type throws NullPointerException at the switch, and a type without a case
        // yields an empty set. E.g. DEBIT_CREDIT gives {2, 3} and DEBIT_CREDIT_CLOSE gives {1, 2,
        // 3, 4}.
        switch (reconAmountType) {
            case DEBIT:
                types.add(Debit.getValue());
                break;
            case CREDIT:
                types.add(Credit.getValue());
                break;
            case DEBIT_CREDIT:
                types.add(Debit.getValue());
                types.add(Credit.getValue());
                break;
            case DEBIT_CREDIT_CLOSE:
                types.add(PeriodStart.getValue());
                types.add(Debit.getValue());
                types.add(Credit.getValue());
                types.add(Close.getValue());
                break;
            default:
                break;
        }

        return types;
    }

    /**
     * 获取明细的业务数据期间类型
     * @return
     */
    public static Set<Integer> getDetailTypes() {
        Set<Integer> types = new HashSet<>(4);
        types.add(Debit.getValue());
        types.add(Credit.getValue());
        return types;
    }

    /**
     * 根据对账金额类型获取对应明细的期间类型
     * @param reconAmountType
     * @return
     */
    public static Set<Integer> getDetailTypesByReconAmountType(ReconAmountTypeEnum reconAmountType) {
        Set<Integer> types = new HashSet<>(4);
        switch (reconAmountType) {
            case DEBIT:
                types.add(Debit.getValue());
                break;
            case CREDIT:
                types.add(Credit.getValue());
                break;
            case DEBIT_CREDIT:
            // Unlike the close-period variant, DEBIT_CREDIT_CLOSE maps here to the debit and
            // credit codes only, without period start or close.
            case DEBIT_CREDIT_CLOSE:
                types.add(Debit.getValue());
                types.add(Credit.getValue());
                break;
            default:
                break;
        }

        return types;
    }

    /**
     * 点开的差异明细为借方差异时，只查业务数据期间 = 借方
     * 点开的差异明细为贷方差异时，只查业务数据期间 = 贷方
     * @return 点击明细的业务数据类型
     */
    public static Set<Integer> filterDataTypeByClickItem(DetailTypeEnum detailTypeEnum, Set<Integer> dataTypes) {
        // Removes from the caller's set and returns that same instance, so the set must be
        // mutable. E.g. {2, 3} with DEBIT_DIFF becomes {2}, and any detail type without a case
        // leaves the set unchanged.
        switch (detailTypeEnum) {
            case DEBIT_DIFF:
                dataTypes.remove(Credit.getValue());
                break;
            case CREDIT_DIFF:
                dataTypes.remove(Debit.getValue());
                break;
        }

        return dataTypes;
    }
}
