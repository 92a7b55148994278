/*
 * Holds one linked bill entry: its bill id, org id, bill number, entity, assist string and amount.
 * It is a plain data holder. The amount defaults to zero, while every other field starts as null
 * until it is set.
 */
package kd.fi.frm.common.relation;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 存储关联成功的凭证分录
 */
public class RelationGLResultDetail implements Serializable {
    private static final long serialVersionUID = 8389458729521606535L;

    private Long billId;
    private Long orgId;
    private String billno;
    private String entity;
    private String assist;
    /**
     * 分录金额
     */
    private BigDecimal amount = BigDecimal.ZERO;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getAssist() {
        return assist;
    }

    public void setAssist(String assist) {
        this.assist = assist;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * Null is accepted here and replaces the zero default, because getAmount has no guard.
     */
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
