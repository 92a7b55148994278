/*
 * Identifies one group of general-ledger data by its dimension values and currency, with an assist
 * id and account ids carried alongside. Equality and hash use only dimDataMap and currencyId, so
 * keys that differ only in assistID or accountIds are equal in maps and sets. getFlexDimDataMap
 * regroups the dimension values by the entity each dimension key maps to.
 */
package kd.fi.frm.common.model.gldata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.fi.frm.common.util.ReconciliationUtil;

public class GLDataKey {
	private long assistID;
	private Long currencyId;
	private Set<Long> accountIds;

	public Map<String, Object> getDimDataMap() {
		return dimDataMap;
	}

	public Long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}

	public long getAssistID() {
		return assistID;
	}

	public void setAssistID(long assistID) {
		this.assistID = assistID;
	}

	/**
	 * 按维度映射出的实体标识归集维度值
	 */
	public Map<String, Set<String>> getFlexDimDataMap() {
		// Dimension keys with no entity mapping are skipped. Example: dims {d1:100, d2:200}, both
		// mapped to entity E, give {E:{"100","200"}}, each value kept as its toString.
		Map<String, String> flexMap = ReconciliationUtil.getFlexMap(this.dimDataMap.keySet(),null);
		Map<String, Set<String>> result = new HashMap<>();
		Set<String> ids = null;
		String entity = null;
		for(Map.Entry<String, Object> entry : this.dimDataMap.entrySet()){
			entity = flexMap.get(entry.getKey());
			if(entity!=null){
				ids = result.get(entity);
				if(ids == null){
					ids = new HashSet<String>();
					result.put(entity, ids);
				}
				ids.add(entry.getValue().toString());
			}
			
		}
		return result;
	}

	public void setDimDataMap(Map<String, Object> dimDataMap) {
		this.dimDataMap = dimDataMap;
	}

	/**
	 * Part of equals and hashCode, so it must not change while the key sits in a hash-based
	 * collection.
	 */
	private Map<String, Object> dimDataMap = new HashMap<>();

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dimDataMap == null) ? 0 : dimDataMap.hashCode());
		result = prime * result  + ((currencyId == null) ? 0 : currencyId.hashCode());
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
		GLDataKey other = (GLDataKey) obj;
		if (dimDataMap == null) {
			if (other.dimDataMap != null)
				return false;
		} else if (!dimDataMap.equals(other.dimDataMap))
			return false;
		if(!Objects.equals(currencyId, other.currencyId)) {
			return false;
		}
			
		return true;
	}

	public Set<Long> getAccountIds() {
		return accountIds;
	}

	public void setAccountIds(Set<Long> accountIds) {
		this.accountIds = accountIds;
	}
}
