/*
 * Identifies one bucket of business data by org, amount type, entity, currency, data type and
 * dimension values, so that rows with equal keys fall into the same map entry, as in
 * BizDataResult. equals and hashCode use only amountTypeID, bizOrgID, dimDataMap, entityKey, type
 * and currencyId; sourceEntityKey, catNames, dimMasterIdDataMap and ruleEntryIds do not affect
 * identity. These fields are mutable, so changing one after the key is put in a hash map leaves
 * the entry under its old hash, where lookups no longer find it.
 */
package kd.fi.frm.common.model.bizdata;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.frm.common.util.ReconciliationUtil;

/**
 * 业务类数据集对象
 */
public class BizDataKey implements Serializable
{

	private static final long serialVersionUID = -7733490271458600704L;
	private long bizOrgID;
	private String entityKey;
	private String sourceEntityKey;
	//单据的币别，非结果表币别
	private Long currencyId;
	private String catNames;
	//业务数据实体维度,String:维度类别、Set<String>：维度们
	private Map<String, Set<String>> dimDataMap=new HashMap<>();
	/**
	 * Keyed by dimension entity number, with master ids held as text. getDimKeys and
	 * getDimMasterIdLongMap read it, but it takes no part in equality.
	 */
	private Map<String, Set<String>> dimMasterIdDataMap=new HashMap<>();
	private long amountTypeID;
	private BizDataTypeEnum type;
	private Set<Long> ruleEntryIds = new HashSet<>();

	public BizDataKey()
	{
		super();
	}
	/**
	 * Derives the dimension key groups from dimMasterIdDataMap, not from dimDataMap.
	 */
	public List<List <String>> getDimKeys()
	{
		return ReconciliationUtil.getBizDimKeys(dimMasterIdDataMap);
	}


	/**
	 * Joins every key of every group, in order, with ';' between each pair and none before the
	 * first. Groups [a, b] and [c] give "a;b;c", and no keys give an empty string.
	 */
	public String getDimKeysString()
	{
		StringBuilder sb = new StringBuilder();
		for (List<String> keyGroup : getDimKeys())
		{
			for (String key : keyGroup)
			{
				if(sb.length()>0)
				{
					sb.append(';');
				}
				sb.append(key);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns sourceEntityKey when it is non-empty, so a null or "" source key falls back to
	 * entityKey.
	 */
	public String getDapEntityKey(){
        if(StringUtils.isNotEmpty(sourceEntityKey)){
            return sourceEntityKey;
        }
        return entityKey;
    }


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each long is folded into an int by XORing its upper and lower 32 bits, the same way
		// Long.hashCode does.
		result = prime * result + (int) (amountTypeID ^ (amountTypeID >>> 32));
		result = prime * result + (int) (bizOrgID ^ (bizOrgID >>> 32));
		result = prime * result + ((dimDataMap == null) ? 0 : dimDataMap.hashCode());
		result = prime * result + ((entityKey == null) ? 0 : entityKey.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((currencyId == null) ? 0 : currencyId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BizDataKey other = (BizDataKey) obj;
		if (amountTypeID != other.amountTypeID)
			return false;
		if (bizOrgID != other.bizOrgID)
			return false;
		if (dimDataMap == null) {
			if (other.dimDataMap != null)
				return false;
		} else if (!dimDataMap.equals(other.dimDataMap))
			return false;
		if (entityKey == null) {
			if (other.entityKey != null)
				return false;
		} else if (!entityKey.equals(other.entityKey))
			return false;
		if (type != other.type)
			return false;
		if (!Objects.equals(currencyId, other.currencyId))
			return false;
        other.getRuleEntryIds().addAll(ruleEntryIds);
		return true;
	}

	public long getBizOrgID()
	{
		return bizOrgID;
	}

	public void setBizOrgID(long bizOrgID)
	{
		this.bizOrgID = bizOrgID;
	}

	public String getEntityKey()
	{
		return entityKey;
	}

	public void setEntityKey(String entityKey)
	{
		this.entityKey = entityKey;
	}

    public long getAmountTypeID()
	{
		return amountTypeID;
	}

	public void setAmountTypeID(long amountTypeID)
	{
		this.amountTypeID = amountTypeID;
	}

	public BizDataTypeEnum getType()
	{
		return type;
	}

	public void setType(BizDataTypeEnum type)
	{
		this.type = type;
	}

	public Map<String, Set<String>> getDimDataMap()
	{
		return dimDataMap;
	}

	public void setDimDataMap(Map<String, Set<String>> dimDataMap)
	{
		this.dimDataMap = dimDataMap;
	}

	@Override
	public String toString() {
		return SerializationUtils.toJsonString(this);
	}

	public String getCatNames()
	{
		return catNames;
	}

	public void setCatNames(String catNames)
	{
		this.catNames = catNames;
	}

	public Set<Long> getRuleEntryIds() {
		return ruleEntryIds;
	}

	public void setRuleEntryIds(Set<Long> ruleEntryIds) {
		this.ruleEntryIds = ruleEntryIds;
	}

	public void addRuleEntryId(Long id){
        this.ruleEntryIds.add(id);
    }

	//key是维度实体编码，都是基础数据
    public Map<String, Set<String>> getDimMasterIdDataMap() {
        return dimMasterIdDataMap;
    }

    public void setDimMasterIdDataMap(Map<String, Set<String>> dimMasterIdDataMap) {
        this.dimMasterIdDataMap = dimMasterIdDataMap;
    }

    /**
     * Parses each master id text with Long.parseLong into a new map and leaves dimMasterIdDataMap
     * unchanged. For example, "42" becomes 42L. A text that is not a decimal long throws
     * NumberFormatException, and an empty source gives an empty map.
     */
    public Map<String, Set<Long>> getDimMasterIdLongMap(){
		Map<String, Set<Long>> result = new HashMap<>(dimMasterIdDataMap.size());
    	if(dimMasterIdDataMap.size() == 0) {
			return result;
		}
		for (Map.Entry<String, Set<String>> entry : dimMasterIdDataMap.entrySet()) {
			Set<String> masterIdTexts = entry.getValue();
			Set<Long> masterIdSet = new HashSet<>(masterIdTexts.size());
			for (String masterIdText : masterIdTexts) {
				masterIdSet.add(Long.parseLong(masterIdText));
			}
			result.put(entry.getKey(), masterIdSet);
		}
		return result;
	}

	public Long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}

	public String getSourceEntityKey() {
		return sourceEntityKey;
	}

	public void setSourceEntityKey(String sourceEntityKey) {
		this.sourceEntityKey = sourceEntityKey;
	}
}
