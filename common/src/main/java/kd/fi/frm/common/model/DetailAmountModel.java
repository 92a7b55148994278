/*
 * Holds one currency's debit and credit totals from three sources (business, general ledger and
 * balance), plus a flag for incomplete data. Every amount starts at zero, so totals can be added
 * to without null checks. The setters still accept any value, null included, so that guarantee
 * lasts only until a caller overwrites an amount.
 */
package kd.fi.frm.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class DetailAmountModel implements Serializable {

    private BigDecimal bizDebitAmount = BigDecimal.ZERO;

    private BigDecimal bizCreditAmount = BigDecimal.ZERO;

    private BigDecimal glDebitAmount = BigDecimal.ZERO;

    private BigDecimal glCreditAmount = BigDecimal.ZERO;

    private BigDecimal balanceDebitAmount = BigDecimal.ZERO;

    private BigDecimal balanceCreditAmount = BigDecimal.ZERO;

    /**
     * Currency record the amounts are expressed in; it stays null until setCurrency is called.
     */
    private DynamicObject currency; //币别

    /**
     * Starts false and changes only through setNotAllData.
     */
    private boolean notAllData = false;

    public DetailAmountModel() {
    }

    public BigDecimal getBizDebitAmount() {
        return bizDebitAmount;
    }

    /**
     * Replaces the stored amount outright; passing null makes the getter return null, so callers
     * that sum amounts should pass BigDecimal.ZERO instead.
     */
    public void setBizDebitAmount(BigDecimal bizDebitAmount) {
        this.bizDebitAmount = bizDebitAmount;
    }

    public BigDecimal getBizCreditAmount() {
        return bizCreditAmount;
    }

    public void setBizCreditAmount(BigDecimal bizCreditAmount) {
        this.bizCreditAmount = bizCreditAmount;
    }

    public BigDecimal getGlDebitAmount() {
        return glDebitAmount;
    }

    public void setGlDebitAmount(BigDecimal glDebitAmount) {
        this.glDebitAmount = glDebitAmount;
    }

    public BigDecimal getGlCreditAmount() {
        return glCreditAmount;
    }

    public void setGlCreditAmount(BigDecimal glCreditAmount) {
        this.glCreditAmount = glCreditAmount;
    }

    public BigDecimal getBalanceDebitAmount() {
        return balanceDebitAmount;
    }

    public void setBalanceDebitAmount(BigDecimal balanceDebitAmount) {
        this.balanceDebitAmount = balanceDebitAmount;
    }

    public BigDecimal getBalanceCreditAmount() {
        return balanceCreditAmount;
    }

    public void setBalanceCreditAmount(BigDecimal balanceCreditAmount) {
        this.balanceCreditAmount = balanceCreditAmount;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public void setCurrency(DynamicObject currency) {
        this.currency = currency;
    }

    public boolean isNotAllData() {
        return notAllData;
    }

    public void setNotAllData(boolean notAllData) {
        this.notAllData = notAllData;
    }
}
