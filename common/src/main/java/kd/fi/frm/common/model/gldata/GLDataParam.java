/*
 * Gathers the query settings for one general-ledger fetch: period, accounting org, book type and
 * account table, the currencies to include, the account configurations, the amount type to
 * reconcile and the basis for taking balances. Flags mark local-currency mode, a special-currency
 * case, and whether the fetch is for opening data. The class has only plain getters and setters,
 * and the collection setters keep the caller's object rather than copying it.
 */
package kd.fi.frm.common.model.gldata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.fi.frm.common.enums.BalanceBasisEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;

public class GLDataParam {
	/**
	 * The ids are primitive longs, so an unset id reads as 0 rather than null.
	 */
	private long periodid;
	private long acctOrgID;
	private long acctBookTypeID;
	private long accountTableID;
	/**
	 * Starts as an empty mutable set, so callers can add to getCurrencyIds without setting it
	 * first.
	 */
	private Set<Long> currencyIds = new HashSet<Long>();
	/**
	 * Defaults to true, so a new parameter starts in local-currency mode until
	 * setLocalCurrency(false) is called.
	 */
	private boolean isLocalCurrency=true;
	private boolean specialCurrency;
	
	/**
	 * 是否为取期初数据的参数
	 */
	private boolean init;
	
	/**
	 * 科目配置集合
	 */
	private List<GLAccountConfig> accountConfigs = new ArrayList<>();
	/**
	 * 对账金额类型
	 */
	private ReconAmountTypeEnum reconAmountType;
	
	/**
	 * 取数依据
	 */
	private BalanceBasisEnum balanceBasis;
	
	public long getPeriodid() {
		return periodid;
	}

	public void setPeriodid(long periodid) {
		this.periodid = periodid;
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

	public List<GLAccountConfig> getAccountConfigs() {
		return accountConfigs;
	}

	public void setAccountConfigs(List<GLAccountConfig> accountConfigs) {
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

	public void setLocalCurrency(boolean isLocalCurrency) {
		this.isLocalCurrency = isLocalCurrency;
	}

	public boolean isInit() {
		return init;
	}

	public void setInit(boolean init) {
		this.init = init;
	}

	public Set<Long> getCurrencyIds() {
		return currencyIds;
	}

	public void setCurrencyIds(Set<Long> currencyIds) {
		this.currencyIds = currencyIds;
	}

	public boolean isSpecialCurrency() {
		return specialCurrency;
	}

	public void setSpecialCurrency(boolean specialCurrency) {
		this.specialCurrency = specialCurrency;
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
