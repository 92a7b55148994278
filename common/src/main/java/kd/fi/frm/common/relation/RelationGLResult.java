/*
 * Holds, for one voucher and account, the voucher's debit and credit, the summed business debit
 * and credit, and the linked business bill ids grouped by entity. Per-direction entry details are
 * kept in details. addBill collects bill ids and addBizAmount adds business amounts. All amounts
 * start at zero. getDedit and getCredit map a null set through a setter to zero, but the business
 * getters return the field as it is.
 */
package kd.fi.frm.common.relation;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;

/**
 * 记录业务单据现金流量信息于凭证的关联情况
 */
public class RelationGLResult implements Serializable {
    private static final long serialVersionUID = 4812356789244183177L;

    /**
     * 凭证id
     */
    private Long voucherId;

    /**
     * 科目ID
     */
    private Long accountId;

    /**
     * 借方金额
     */
    private BigDecimal dedit = BigDecimal.ZERO;

    /**
     * 贷方金额
     */
    private BigDecimal credit = BigDecimal.ZERO;

    /**
     * 业务借方金额
     */
    private BigDecimal bizDedit = BigDecimal.ZERO;

    /**
     * 业务贷方金额
     */
    private BigDecimal bizCredit = BigDecimal.ZERO;

    /**
     * 科目对应的业务单
     */
    private Map<String, Set<Long>> billMap = new HashMap<>();

    /**
     * 来源类型
     */
    private String sourceType;

    /**
     * 凭证字
     */
    private String vchNum;

    /**
     * 凭证类型
     */
    private String voucherType;

    /**
     * 分录信息
     */
    private Map<BizDataTypeEnum, List<RelationGLResultDetail>> details = new HashMap<>();

    public Long getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(Long voucherId) {
        this.voucherId = voucherId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    /**
     * Unlike getCredit, this has no null guard, so a null passed to setBizCredit comes back as
     * null.
     */
    public BigDecimal getBizCredit() {
        return bizCredit;
    }


    /**
     * A null stored through setDedit reads back as zero.
     */
    public BigDecimal getDedit() {
        return dedit == null ? BigDecimal.ZERO : dedit;
    }

    public void setDedit(BigDecimal dedit) {
        this.dedit = dedit;
    }

    public BigDecimal getCredit() {
        return credit == null ? BigDecimal.ZERO : credit;
    }

    public void setCredit(BigDecimal credit) {
        this.credit = credit;
    }

    public Map<String, Set<Long>> getBillMap() {
        return billMap;
    }

    /**
     * addBill writes into whatever map is stored here, so the caller's map is filled in place.
     */
    public void setBillMap(Map<String, Set<Long>> billMap) {
        this.billMap = billMap;
    }

    public BigDecimal getBizDedit() {
        return bizDedit;
    }

    public void setBizDedit(BigDecimal bizDedit) {
        this.bizDedit = bizDedit;
    }

    public void setBizCredit(BigDecimal bizCredit) {
        this.bizCredit = bizCredit;
    }


    // 添加业务单数据
    public void addBill(String entity, Long billId) {
        // Null and zero ids are skipped. Repeated ids collapse in the set, so addBill("x", 7)
        // called twice leaves {"x": [7]}.
        if (billId == null || billId == 0) return;
        Set<Long> idSet = billMap.get(entity);
        if (idSet == null) {
            idSet = new HashSet<>();
            billMap.put(entity, idSet);
        }
        idSet.add(billId);
    }

    /**
     * A null map is ignored. A missing Credit or Debit key yields null, and add treats that as
     * nothing to add.
     */
    public void addBizAmount(Map<BizDataTypeEnum, BigDecimal> bizDetail) {
        if (bizDetail == null) return;
        addBizCredit(bizDetail.get(BizDataTypeEnum.Credit));
        addBizDedit(bizDetail.get(BizDataTypeEnum.Debit));
    }

    private void addBizDedit(BigDecimal amount) {
        bizDedit = add(bizDedit, amount);
    }

    private void addBizCredit(BigDecimal amount) {
        bizCredit = add(bizCredit, amount);
    }

    /**
     * A null target counts as zero and a null src leaves the target unchanged. For example,
     * add(null, 5) gives 5 and add(3, null) gives 3.
     */
    private BigDecimal add(BigDecimal target, BigDecimal src) {
        if (src == null) return target;
        if (target == null) target = BigDecimal.ZERO;
        return target.add(src);
    }

    public Map<BizDataTypeEnum, List<RelationGLResultDetail>> getDetails() {
        return details;
    }

    public void setDetails(Map<BizDataTypeEnum, List<RelationGLResultDetail>> details) {
        this.details = details;
    }


    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getVchNum() {
        return vchNum;
    }

    public void setVchNum(String vchNum) {
        this.vchNum = vchNum;
    }

    public String getVoucherType() {
        return voucherType;
    }

    public void setVoucherType(String voucherType) {
        this.voucherType = voucherType;
    }
}
