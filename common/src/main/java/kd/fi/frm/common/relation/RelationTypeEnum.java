package kd.fi.frm.common.relation;

/**
 * 单据与凭证的关联方式：VCH 直接生成的凭证，HAND 手工凭证，DAP 经由分录跟踪，ALL 全部
 */
public enum RelationTypeEnum {
    VCH, HAND, DAP, ALL
}
