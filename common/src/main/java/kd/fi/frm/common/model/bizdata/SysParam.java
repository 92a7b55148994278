/*
 * Carries fetch settings passed along with business data requests: an earliest date, rule entry
 * ids as one string, a batch size for concurrent fetches and the period from which opening data is
 * taken.
 */
package kd.fi.frm.common.model.bizdata;

import java.io.Serializable;
import java.util.Date;

public class SysParam implements Serializable{

	private static final long serialVersionUID = 5620929661296548183L;

	/**
	 * minDate and ruleEntryIdStr stay null until set, since no default is supplied for them.
	 */
	private Date minDate = null;
	
	private String ruleEntryIdStr = null;
	/**
	 * 单次并发请求取数的交易单据个数，-1表示全量
	 */
	private Integer splitStep = -1;
	
	/**
	 * 需要从该期间开始取期初数据
	 */
	private Long beginPeriod = 0L;

	public Date getMinDate() {
		return minDate;
	}

	public void setMinDate(Date minDate) {
		this.minDate = minDate;
	}

	public String getRuleEntryIdStr() {
		return ruleEntryIdStr;
	}

	public void setRuleEntryIdStr(String ruleEntryIdStr) {
		this.ruleEntryIdStr = ruleEntryIdStr;
	}

	public Integer getSplitStep() {
		return splitStep;
	}

	public void setSplitStep(Integer splitStep) {
		this.splitStep = splitStep;
	}

	public Long getBeginPeriod() {
		return beginPeriod;
	}

	public void setBeginPeriod(Long beginPeriod) {
		this.beginPeriod = beginPeriod;
	}
	
	
	
}
