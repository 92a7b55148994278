/*
 * Mutable parameter bag describing one general-ledger data fetch: period, accounting org, book
 * type, account table, currency and a list of account configurations, plus assist type, amount
 * type and balance basis enums. It holds no logic; callers fill it through setters and read it
 * through getters, so every value is whatever was last set.
 */
package kd.fi.frm.common.model2;

import java.util.ArrayList;
import java.util.List;

import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.BalanceBasisEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;

public class GLDataParam2 {
    private long periodid; //会计期间
    private boolean init;  //key是否为期初取数辅助字段
    private long acctOrgID; //账簿对应的会计主体
    private long acctBookTypeID;   //账簿类型表id
    private long accountTableID;   //科目表id
    private long currencyId;
    /**
     * Defaults to true, so a fresh instance selects local currency until setLocalCurrency(false)
     * is called; currencyId meanwhile stays 0.
     */
    private boolean isLocalCurrency=true;
    /**
     * Starts as an empty mutable list, so callers can add to the list returned by
     * getAccountConfigs without first setting one; the setter may replace it with any list,
     * including null.
     */
    private List<GLAccountConfig2> accountConfigs = new ArrayList<>();

    /**
     * The three enum fields have no default and remain null until set.
     */
    private AssistTypeEnum type;

    private ReconAmountTypeEnum reconAmountType;  //金额类型
    private BalanceBasisEnum balanceBasis; //余额依据

    public AssistTypeEnum getType() {
        return type;
    }

    public void setType(AssistTypeEnum type) {
        this.type = type;
    }

    public long getPeriodid() {
        return periodid;
    }

    public void setPeriodid(long periodid) {
        this.periodid = periodid;
    }

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public long getAcctOrgID() {
        return acctOrgID;
    }

    public void setAcctOrgID(long acctOrgID) {
        this.acctOrgID = acctOrgID;
    }

    public long getAcctBookTypeID() {
        return acctBookTypeID;
    }

    public void setAcctBookTypeID(long acctBookTypeID) {
        this.acctBookTypeID = acctBookTypeID;
    }

    public List<GLAccountConfig2> getAccountConfigs() {
        return accountConfigs;
    }

    public void setAccountConfigs(List<GLAccountConfig2> accountConfigs) {
        this.accountConfigs = accountConfigs;
    }

    public long getAccountTableID() {
        return accountTableID;
    }

    public void setAccountTableID(long accountTableID) {
        this.accountTableID = accountTableID;
    }

    public boolean isLocalCurrency() {
        return isLocalCurrency;
    }

    public void setLocalCurrency(boolean localCurrency) {
        isLocalCurrency = localCurrency;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }


    public ReconAmountTypeEnum getReconAmountType() {
        return reconAmountType;
    }

    public void setReconAmountType(ReconAmountTypeEnum reconAmountType) {
        this.reconAmountType = reconAmountType;
    }

    public BalanceBasisEnum getBalanceBasis() {
        return balanceBasis;
    }

    public void setBalanceBasis(BalanceBasisEnum balanceBasis) {
        this.balanceBasis = balanceBasis;
    }
}
