/*
 * Holds one business data source setup: the period and business date fields, the rule and task
 * entry ids, the amount type and expression, a bill filter, and maps from dimension keys to source
 * fields. The amount expression, the filter and both dimension maps each have a runtime handle or
 * handle map kept in transient fields, which Java serialization and Jackson both skip. The
 * selected source entity type is kept the same way, while the selected entity keys are serialized.
 * Setters store the given objects as they are, and getters return the live collections.
 */
package kd.fi.frm.common.model.bizdata;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.botp.CRCondition;
import kd.fi.frm.common.builder.getvaluehandle.AmountGetHandle;
import kd.fi.frm.common.builder.getvaluehandle.ConditionGetHandle;
import kd.fi.frm.common.builder.getvaluehandle.SourceFieldGetHandle;

/**
 * 业务类数据配置对象
 */
public class BizDataSourceConfig implements Serializable
{

	/**
	 * Java serialization checks this value when reading, so changing it makes streams written with
	 * the old value unreadable.
	 */
	private static final long serialVersionUID = -3346071456884473637L;
	private String periodField;
	private String bizDateField;
	/**
	 * Boxed and may stay null, so unboxing it into a long throws NullPointerException.
	 */
	private Long ruleEntryId;
	//key是目标分录id
	private Long taskEntryId;
	/**
	 * Starts null until setType is called.
	 */
	private BizDataTypeEnum type;
	private long amountTypeID;
	private String amountExp;
	/**
	 * Transient fields are skipped by Java serialization. Their initializers do not run on
	 * deserialization, so these handles and handle maps come back null and must be rebuilt before
	 * use.
	 */
	@JsonIgnore
	private transient AmountGetHandle amountGetHandle;
	//exp filter
	private volatile CRCondition billFilter;
	/**
	 * billFilter above is volatile, so its writes are seen across threads, but this handle is not.
	 * setBillFilter does not touch it, so a replaced condition leaves the old handle in place.
	 */
	@JsonIgnore
	private transient ConditionGetHandle billFilterGetHandle;
	//key是维度实体编码.mdc,value是来源字段;字段有可能是子单据的.服务端取数
	private Map<String, String> dimPropMap=new HashMap<>();
	/**
	 * Nothing here keeps this map in step with dimPropMap; callers fill both.
	 */
	@JsonIgnore
	private transient Map<String, SourceFieldGetHandle<Object>> dimPropGetHandle = new HashMap<>();
	//key是维度实体编码.id,value是来源字段;可能是后台编码字段，也可能是基础资料.id字段
	private Map<String, String> dimPropMasterIdMap = new HashMap<>();
	@JsonIgnore
	private transient Map<String, SourceFieldGetHandle<Object>> dimPropMasterIdGetHandle = new HashMap<>();
	/**
	 * Not serialized, unlike selectedEntityKeys below, so after a round trip the keys survive but
	 * this type is null.
	 */
	@JsonIgnore
	private transient EntityType selectedSourceEntity = null;
	/**
	 * As a set, a key added twice is kept once and shows once in getSelectedEntityKeysStr.
	 */
	private HashSet<String> selectedEntityKeys = new HashSet<>();
	public void setSelectedSourceEntity(EntityType selectedSourceEntity) {
		this.selectedSourceEntity = selectedSourceEntity;
	}
	//业务事项分录的业务数据分录
	private Map<String, String> ItemClassType = new HashMap<>(16);
	/**
	 * A set of maps, so two maps with equal contents count once. Mutating a map after adding it
	 * changes its hash.
	 */
	private Set<Map<String, Object>> assIdSetList = new HashSet<>();
	/**
	 * Starts at zero until setTaskSize is called.
	 */
	private int taskSize = 0;

	/**
	 * Returns the live set, so adding to it changes what getSelectedEntityKeysStr later returns.
	 */
	public HashSet<String> getSelectedEntityKeys() {
		return selectedEntityKeys;
	}

	public EntityType getSelectedSourceEntity() {
		return selectedSourceEntity;
	}

	/**
	 * The order follows HashSet iteration, which is unspecified, so {"a","b"} may give "a,b" or
	 * "b,a".
	 */
	public String getSelectedEntityKeysStr(){
		return StringUtils.join(selectedEntityKeys.toArray(), ",");
	}

	
	public long getAmountTypeID()
	{
		return amountTypeID;
	}

	public void setAmountTypeID(long amountTypeID)
	{
		this.amountTypeID = amountTypeID;
	}

	/**
	 * Reads the volatile field, so a setBillFilter call made in another thread is seen here.
	 */
	public CRCondition getBillFilter()
	{
		return billFilter;
	}

	public void setBillFilter(CRCondition billFilter)
	{
		this.billFilter = billFilter;
	}

	public String getAmountExp()
	{
		return amountExp;
	}

	public void setAmountExp(String amountExp)
	{
		this.amountExp = amountExp;
	}

	public Map<String, String> getDimPropMap()
	{
		return dimPropMap;
	}

	public void setDimPropMap(Map<String, String> dimPropMap)
	{
		this.dimPropMap = dimPropMap;
	}

	public ConditionGetHandle getBillFilterGetHandle()
	{
		return billFilterGetHandle;
	}

	public void setBillFilterGetHandle(ConditionGetHandle billFilterGetHandle)
	{
		this.billFilterGetHandle = billFilterGetHandle;
	}

	public AmountGetHandle getAmountGetHandle()
	{
		return amountGetHandle;
	}

	public void setAmountGetHandle(AmountGetHandle amountGetHandle)
	{
		this.amountGetHandle = amountGetHandle;
	}

	public BizDataTypeEnum getType()
	{
		return type;
	}

	public void setType(BizDataTypeEnum type)
	{
		this.type = type;
	}


	/**
	 * After Java deserialization this returns null, because the transient map's initializer does
	 * not run.
	 */
	public Map<String, SourceFieldGetHandle<Object>> getDimPropGetHandle()
	{
		return dimPropGetHandle;
	}

	public void setDimPropGetHandle(Map<String, SourceFieldGetHandle<Object>> dimPropGetHandle)
	{
		this.dimPropGetHandle = dimPropGetHandle;
	}

    public String getPeriodField() {
        return periodField;
    }

    public void setPeriodField(String periodField) {
        this.periodField = periodField;
    }

    public String getBizDateField()
    {
        return bizDateField;
    }

    public void setBizDateField(String bizDateField)
    {
        this.bizDateField = bizDateField;
    }

    public Set<Map<String, Object>> getAssIdSetList()
    {
        return assIdSetList;
    }

    public void setAssIdSetList(Set<Map<String, Object>> assIdSetList)
    {
        this.assIdSetList = assIdSetList;
    }

	/**
	 * May return null when no rule entry id was set.
	 */
	public Long getRuleEntryId() {
		return ruleEntryId;
	}

	public void setRuleEntryId(Long ruleEntryId) {
		this.ruleEntryId = ruleEntryId;
	}

	public Map<String, String> getDimPropMasterIdMap() {
		return dimPropMasterIdMap;
	}

	public void setDimPropMasterIdMap(Map<String, String> dimPropMasterIdMap) {
		this.dimPropMasterIdMap = dimPropMasterIdMap;
	}

	/**
	 * Like getDimPropGetHandle, this is null after Java deserialization until the setter is called
	 * again.
	 */
	public Map<String, SourceFieldGetHandle<Object>> getDimPropMasterIdGetHandle() {
		return dimPropMasterIdGetHandle;
	}

	public void setDimPropMasterIdGetHandle(Map<String, SourceFieldGetHandle<Object>> dimPropMasterIdGetHandle) {
		this.dimPropMasterIdGetHandle = dimPropMasterIdGetHandle;
	}

	public Map<String, String> getItemClassType() {
		return ItemClassType;
	}

	/**
	 * This assigns the given map as is, and later changes through either reference are shared.
	 */
	public void setItemClassType(Map<String, String> itemClassType) {
		ItemClassType = itemClassType;
	}

	/**
	 * Returns zero when setTaskSize was never called.
	 */
	public int getTaskSize() {
		return taskSize;
	}

	public void setTaskSize(int taskSize) {
		this.taskSize = taskSize;
	}

	public Long getTaskEntryId() {
		return taskEntryId;
	}

	public void setTaskEntryId(Long taskEntryId) {
		this.taskEntryId = taskEntryId;
	}
}
