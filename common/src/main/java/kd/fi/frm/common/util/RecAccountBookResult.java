/*
 * Plain holder for an account book lookup: a result code, the business organization ids, the
 * accounting organization id and the account book type id. Each field stays null until it is set.
 */
package kd.fi.frm.common.util;

import java.util.Set;

import kd.fi.frm.common.enums.ReconcilationResultEnum;

/**
 * 账簿查询结果：结果码、业务组织、核算组织及账簿类型
 */
public class RecAccountBookResult {
    private ReconcilationResultEnum code;
    /**
     * setBizIds stores the given set itself, so the caller and this object share one set.
     */
    private Set<Long> bizIds;
    private Long acctOrgId;
    private Long acctBookTypeId;

    public ReconcilationResultEnum getCode() {
        return code;
    }

    public void setCode(ReconcilationResultEnum code) {
        this.code = code;
    }

    public Set<Long> getBizIds() {
        return bizIds;
    }

    public void setBizIds(Set<Long> bizIds) {
        this.bizIds = bizIds;
    }

    public Long getAcctOrgId() {
        return acctOrgId;
    }

    public void setAcctOrgId(Long acctOrgId) {
        this.acctOrgId = acctOrgId;
    }

    public Long getAcctBookTypeId() {
        return acctBookTypeId;
    }

    public void setAcctBookTypeId(Long acctBookTypeId) {
        this.acctBookTypeId = acctBookTypeId;
    }
}
