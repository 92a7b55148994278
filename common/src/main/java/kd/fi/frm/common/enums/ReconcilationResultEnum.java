/*
 * Defines reconciliation outcomes indexed 1 to 9, each paired with a localized message, from pass
 * and fail to configuration problems. The private static loaders run once while the constants are
 * built, to fill the name field. They run again through getEnumName on every getName call, so the
 * shown text follows the language at call time rather than at class load.
 */
package kd.fi.frm.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 勾对结果枚举
 */
public enum ReconcilationResultEnum {
    Pass(getPass(), 1),
    fail(getFail(), 2),
    noBook(getNoBook(), 3),
    noExecPlan(getNoExecPlan(), 4),
    moreBook(getMoreBook(), 5),
    notonly(getNotOnly(), 6),
    error(getError(), 7),
    noInit(getNoInit(), 8),
    noExecRule(getNoExecRule(), 9);
    /**
     * Holds the message captured during enum initialization; getEnumName falls back to it only for
     * an index outside 1 to 9, and no constant has such an index.
     */
    private String name;
    private int index;

    /**
     * Static, so the constant declarations above can pass its result as a constructor argument.
     */
    private static String getPass() {
        return ResManager.loadKDString("对平", "ReconcilationResultEnum_0", "fi-frm-common", new Object[0]);
    }

    private static String getFail() {
        return ResManager.loadKDString("对不平", "ReconcilationResultEnum_1", "fi-frm-common", new Object[0]);
    }

    private static String getNoBook() {
        return ResManager.loadKDString("关联的会计账簿未设置关联业务系统账簿，请检查", "ReconcilationResultEnum_2", "fi-frm-common", new Object[0]);
    }

    private static String getNoExecPlan() {
        return ResManager.loadKDString("未包含对账方案", "ReconcilationResultEnum_3", "fi-frm-common", new Object[0]);
    }

    private static String getMoreBook() {
        return ResManager.loadKDString("匹配到多个会计账簿，暂不支持对账", "ReconcilationResultEnum_4", "fi-frm-common", new Object[0]);
    }

    private static String getNotOnly() {
        return ResManager.loadKDString("与其他账簿共用会计账簿，仅支持手工对账", "ReconcilationResultEnum_5", "fi-frm-common", new Object[0]);
    }

    private static String getNoInit() {
        return ResManager.loadKDString("总账未结束初始化", "ReconcilationResultEnum_6", "fi-frm-common", new Object[0]);
    }

    private static String getNoExecRule() {
        return ResManager.loadKDString("对账方案未配置取数规则，请检查", "ReconcilationResultEnum_7", "fi-frm-common", new Object[0]);
    }
    private static String getError() {
        return ResManager.loadKDString("系统异常", "ReconcilationResultEnum_10", "fi-frm-common", new Object[0]);
    }

    ReconcilationResultEnum(String name, int index) {
        this.name = name;
        this.index = index;
    }

    /**
     * Scans all constants; an index outside 1 to 9 throws KDBizException carrying the rejected
     * index, so callers never receive null.
     */
    public static ReconcilationResultEnum getEnumByIndex(int index) {
        for (ReconcilationResultEnum result : ReconcilationResultEnum.values()) {
            if (result.index == index) {
                return result;
            }
        }
        throw new KDBizException("error org type : " + index);
    }


    public String getName() {
        return getEnumName();
    }

    public int getIndex() {
        return index;
    }

    /**
     * Returns the index as decimal text; for example, noBook gives "3".
     */
    public String getIndexString() {
        return index + "";
    }

    private String getEnumName() {
        switch (index) {
            case 1:
                return getPass();
            case 2:
                return getFail();
            case 3:
                return getNoBook();
            case 4:
                return getNoExecPlan();
            case 5:
                return getMoreBook();
            case 6:
                return getNotOnly();
            case 7:
                return getError();
            case 8:
                return getNoInit();
            case 9:
                return getNoExecRule();
            default:
                return name;
        }
    }
}
