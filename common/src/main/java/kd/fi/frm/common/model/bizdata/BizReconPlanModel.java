/*
 * Serializable reconciliation plan that holds header values and the plan's list of detail models.
 */
package kd.fi.frm.common.model.bizdata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.frm.common.enums.BalanceBasisEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;

/**
 * 对账方案模型：方案头及其明细
 */
public class BizReconPlanModel implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * This is primitive, so an unset id reads as 0, as orgId does.
     */
    private long id;
    private String appId;
    private long orgId;
    /**
     * This is boxed, so null can stand for no period.
     */
    private Long periodId;
    /** 差异平衡依据 */
    private BalanceBasisEnum balanceBasis;
    /** 对账金额类型 */
    private ReconAmountTypeEnum reconAmountType;
    /** 数据规则，方案未设置时为空 */
    private Long ruleId;
    /** 启用核算项目关闭校验 */
    private boolean closeParam;
    /** 方案对应科目表 */
    private long accoutTableId;
    /**
     * The list starts empty, and getDetail hands out this same list, so callers may add detail
     * rows to it directly.
     */
    private List<BizReconPlanDetailModel> detail = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public BalanceBasisEnum getBalanceBasis() {
        return balanceBasis;
    }

    public void setBalanceBasis(BalanceBasisEnum balanceBasis) {
        this.balanceBasis = balanceBasis;
    }

    public ReconAmountTypeEnum getReconAmountType() {
        return reconAmountType;
    }

    public void setReconAmountType(ReconAmountTypeEnum reconAmountType) {
        this.reconAmountType = reconAmountType;
    }

    public Long getRuleId() {
        return ruleId;
    }

    /**
     * This setter takes a primitive long, so once it has run, getRuleId never returns null.
     */
    public void setRuleId(long ruleId) {
        this.ruleId = ruleId;
    }

    public boolean isCloseParam() {
        return closeParam;
    }

    public void setCloseParam(boolean closeParam) {
        this.closeParam = closeParam;
    }

    public long getAccoutTableId() {
        return accoutTableId;
    }

    public void setAccoutTableId(long accoutTableId) {
        this.accoutTableId = accoutTableId;
    }

    public List<BizReconPlanDetailModel> getDetail() {
        return detail;
    }

    public void setDetail(List<BizReconPlanDetailModel> detail) {
        this.detail = detail;
    }
}
