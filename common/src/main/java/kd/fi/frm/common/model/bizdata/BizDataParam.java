/*
 * Carries the inputs for one business-data initialisation run: the period, accounting org and book
 * type, entity key, org and currency field names, optional bill and record id filters, the source
 * configurations, dimension id sets and the task being run. Jackson skips the @JsonIgnore fields
 * reconResult, sourceConfigs and taskInfo when it serializes the object. currencyIds,
 * sourceConfigs, assIdSetMap and bizAssistIdSetMap start empty. billIdSet and recordIds start
 * null, so callers must check for null before using them.
 */
package kd.fi.frm.common.model.bizdata;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.task.TaskInfo;

/**
 * 分析业务应用配置明细数据初始化参数
 */
public class BizDataParam implements Serializable
{

	private static final long serialVersionUID = 1201931699116465327L;

	private String appNumber;
	
	private boolean isInit=false;

	private DataTypeEnum dataType;
	/**
	 * Zero until its setter is called, since it is a primitive long; the same holds for acctOrgID
	 * and acctBookTypeID.
	 */
	private long periodid;
	private String entityKey;
	private long acctOrgID;
	private long acctBookTypeID;
	private String bizOrgField;
	private String currencyField;
	//现只用来判断单币别
	private Set<Long> currencyIds = new HashSet<>();
	//单据id
	private Set<Long> billIdSet;
	//业务侧核心表recordId
	private Set<Long> recordIds;
	//logic match process
	@JsonIgnore
	private List<BizResultModel> reconResult;
	//场景方案id、业务应用编码：一个方案配一个
    private String appId;
    //是否忽略没有筛选到的数据
    private boolean ignoreEmpty;
	@JsonIgnore
	private List<BizDataSourceConfig> sourceConfigs = Collections.synchronizedList(new ArrayList<>(6));
	//维度类型、维度值id
	private Map<String, Set<Object>> assIdSetMap = new HashMap<>(6);
	//辅助账表中的维度
	private Map<String, Set<Object>> bizAssistIdSetMap = new HashMap<>(6);

	@JsonIgnore
	private TaskInfo taskInfo;

	public String getEntityKey()
	{
		return entityKey;
	}

	public void setEntityKey(String entityKey)
	{
		this.entityKey = entityKey;
	}

	public long getAcctOrgID()
	{
		return acctOrgID;
	}

	public void setAcctOrgID(long acctOrgID)
	{
		this.acctOrgID = acctOrgID;
	}

	public long getAcctBookTypeID()
	{
		return acctBookTypeID;
	}

	public void setAcctBookTypeID(long acctBookTypeID)
	{
		this.acctBookTypeID = acctBookTypeID;
	}

	public String getBizOrgField()
	{
		return bizOrgField;
	}

	public void setBizOrgField(String bizOrgField)
	{
		this.bizOrgField = bizOrgField;
	}

	public String getAppNumber()
	{
		return appNumber;
	}

	public void setAppNumber(String appNumber)
	{
		this.appNumber = appNumber;
	}

	public long getPeriodid()
	{
		return periodid;
	}

	public void setPeriodid(long periodid)
	{
		this.periodid = periodid;
	}

	public List<BizDataSourceConfig> getSourceConfigs()
	{
		return sourceConfigs;
	}

	/**
	 * Appends to the list currently held, which after setSourceConfigs is the caller's own list.
	 */
	public void addSourceConfig(BizDataSourceConfig config)
	{
		this.sourceConfigs.add(config);
	}

	public void setSourceConfigs(List<BizDataSourceConfig> sourceConfigs)
	{
		this.sourceConfigs = sourceConfigs;
	}

	public boolean isInit()
	{
		return isInit;
	}

	public void setInit(boolean isInit)
	{
		this.isInit = isInit;
	}

	/**
	 * Never returns null: an unset or null dataType reads as DataTypeEnum.OnlyStatus, while the
	 * field itself stays null.
	 */
	public DataTypeEnum getDataType()
	{
		return dataType == null?DataTypeEnum.OnlyStatus:dataType;
	}

	public void setDataType(DataTypeEnum dataType)
	{
		this.dataType = dataType;
	}

	public Map<String, Set<Object>> getAssIdSetMap()
	{
		return assIdSetMap;
	}

	public void setAssIdSetMap(Map<String, Set<Object>> assIdSetMap)
	{
		this.assIdSetMap = assIdSetMap;
	}

    public Set<Long> getBillIdSet() {
        return billIdSet;
    }

    public void setBillIdSet(Set<Long> billIdSet) {
        this.billIdSet = billIdSet;
    }

    public Set<Long> getRecordIds() {
        return recordIds;
    }

    public void setRecordIds(Set<Long> recordIds) {
        this.recordIds = recordIds;
    }

	public List<BizResultModel> getReconResult() {
		return reconResult;
	}

    public void setReconResult(List<BizResultModel> reconResult) {
        this.reconResult = reconResult;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public boolean isIgnoreEmpty() {
        return ignoreEmpty;
    }

    public void setIgnoreEmpty(boolean ignoreEmpty) {
        this.ignoreEmpty = ignoreEmpty;
    }

	public String getCurrencyField() {
		return currencyField;
	}

	public void setCurrencyField(String currencyField) {
		this.currencyField = currencyField;
	}

	public Set<Long> getCurrencyIds() {
		return currencyIds;
	}

	public void setCurrencyIds(Set<Long> currencyIds) {
		this.currencyIds = currencyIds;
	}

	public Map<String, Set<Object>> getBizAssistIdSetMap() {
		return bizAssistIdSetMap;
	}

	public void setBizAssistIdSetMap(Map<String, Set<Object>> bizAssistIdSetMap) {
		this.bizAssistIdSetMap = bizAssistIdSetMap;
	}

	public TaskInfo getTaskInfo() {
		return taskInfo;
	}

	public void setTaskInfo(TaskInfo taskInfo) {
		this.taskInfo = taskInfo;
	}
}
