package kd.fi.frm.common.util;

/**
 * 对账应用在核算账簿上的业务账簿配置
 */
public class AppBookConfig {
    /** 业务账簿实体 */
    public String bookEntity;
    /** 业务账簿上的业务组织字段 */
    public String bookEntityOrgField;
    /** 核算账簿上关联业务账簿（或业务组织）的分录表 */
    public String acctBookEnryTableName;
}
