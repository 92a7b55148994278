/*
 * Permission kinds passed to AccSysUtil.getAcctOrgPkList; VIEW is the only constant.
 */
package kd.fi.frm.common.enums;

/**
 * 权限项类型
 */
public enum PermissonType {
    VIEW
}
