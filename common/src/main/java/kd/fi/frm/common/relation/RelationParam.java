/*
 * Carries the query parameters that each relation service reads. The services use sourceEntity,
 * bizOrgs, periodId and relationType. RelationServiceAdaptor also uses periodId and acctOrgId to
 * build the reverse-relation voucher set. targetEntity and sourceIds are not read by any service
 * here.
 */
package kd.fi.frm.common.relation;

import java.io.Serializable;
import java.util.Set;

public class RelationParam implements Serializable {
    private static final long serialVersionUID = 2747505761593411473L;

    /**
     * 单据类型
     */
    private String sourceEntity;

    /**
     * 目标单据类型, 预留
     */
    private String targetEntity;

    /**
     * 单据ID, 预留
     */
    private Set<Long> sourceIds;

    /**
     * 会计主体ID，单业务主体时可用
     */
    private Long acctOrgId;

    /**
     * 业务主体ID,可以同时多个
     */
    private Set<Long> bizOrgs;

    /**
     * 期间id
     */
    private Long periodId;


    /**
     * CASService returns direct voucher rows for VCH or HAND, tracker rows only for DAP, and both
     * otherwise. The other services ignore this value.
     */
    private RelationTypeEnum relationType;

    public String getSourceEntity() {
        return sourceEntity;
    }

    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    public Set<Long> getSourceIds() {
        return sourceIds;
    }

    public void setSourceIds(Set<Long> sourceIds) {
        this.sourceIds = sourceIds;
    }

    public Long getAcctOrgId() {
        return acctOrgId;
    }

    public void setAcctOrgId(Long acctOrgId) {
        this.acctOrgId = acctOrgId;
    }

    /**
     * Each service uses this set in an "org in" filter.
     */
    public Set<Long> getBizOrgs() {
        return bizOrgs;
    }

    public void setBizOrgs(Set<Long> bizOrgs) {
        this.bizOrgs = bizOrgs;
    }

    /**
     * CASService and DaptrackerService match on this id. ArapService loads the period's begin and
     * end dates instead.
     */
    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public RelationTypeEnum getRelationType() {
        return relationType;
    }

    public void setRelationType(RelationTypeEnum relationType) {
        this.relationType = relationType;
    }
}
