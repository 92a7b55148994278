/*
 * Defines two organization types, business (1) and accounting (2), with a strict lookup by index
 * and a localized display name.
 */
package kd.fi.frm.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 组织类型
 *
 **/
public enum OrgTypeEnum {

    BIZ(1),
    FI(2);


    private int index;


    OrgTypeEnum(int index) {
        this.index = index;
    }

    /**
     * Unlike the lookups in the sibling enums, which return null, an unknown index here throws
     * KDBizException carrying the rejected value, so callers get no null result.
     */
    public static OrgTypeEnum getOrgTypeEnumByIndex(int index) {
        for (OrgTypeEnum orgType : OrgTypeEnum.values()) {
            if (orgType.index == index) {
                return orgType;
            }
        }
        throw new KDBizException("error org type : " + index);
    }


    /**
     * Loads the label on each call, so it follows the language in effect at that moment; both
     * constants are covered, so the empty default is never used.
     */
    public String getName() {
        switch (index) {
            case 1:
                return ResManager.loadKDString("业务组织", "OrgTypeEnum_0", "fi-frm-mservice", new Object[0]);
            case 2:
                return ResManager.loadKDString("核算组织", "OrgTypeEnum_1", "fi-frm-mservice", new Object[0]);
            default:
                return "";
        }
    }


    public int getIndex() {
        return index;
    }
}
