/*
 * Holds one reconciliation result for a plan detail: the accounts, currency, rule entries and
 * assist filters it covers, the business data fetched for it, and its status and outcome. Assist
 * filters are merged through addAssist, addBizAssist and addBizAssistMap. getBizAssistMap turns
 * the stored business filters into a query filter by dropping entries that mean "all". Fetched
 * details are grouped first by data type and then by BizDataKey, and callers either replace the
 * list for a key or append to it. setCode keeps status in step with the outcome, moving it to "1"
 * on Pass.
 */
package kd.fi.frm.common.model.bizdata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;

/**
 * 业务取数结果模型
 */
public class BizResultModel implements Serializable {

	private static final long serialVersionUID = 2797656739274089175L;

	/**
	 * Stored by reference in setAccountIds, while getAccountIds hands out a copy.
	 */
	private Set<Long> accountIds;
	
	/**
	 * 默认为本位币id=0
	 */
	private Long currencyId  = 0L;
	
	//对账状态，0：未对账，1:对账，
	private String status = "0";
	
	//对账结果
	private ReconcilationResultEnum code;
	
	//取数结果数据,从其它业务取数返回的结果数据
	private Map<BizDataTypeEnum,Map<BizDataKey,List<BizDataDetail>>> resultDetail = new HashMap<>();
	
	//财务取数辅助信息<辅助资料实体标识,辅助资料id列表集合>
	private Map<String,Set<String>> assistMap = new HashMap<>();
	private String assistStr;
	
	//非财务取数的辅助信息<辅助资料实体标识,辅助资料id列表集合>
	private Map<String,Set<String>> bizAssistMap = new HashMap<>();
	private String bizAssistStr;
	
	//取数明细
	private Map<BizDataTypeEnum,BizResultDetailModel> detail = new EnumMap<>(BizDataTypeEnum.class);
	
	/**
	 * Joined by getRuleStr into one comma-terminated string.
	 */
	private List<Long> ruleEntryIds = new ArrayList<>();
	/**
	 * 行辅助资料ID
	 */
	private Long rowAssistId;
	/**
	 * 对账类型，用于标识是按行对，还是按主表对
	 */
	private AssistTypeEnum assistType;
	
	private long planDetailId;

	public BizResultModel() {
		
	}
	
	/**
	 * Copies the row or header assist type and the plan detail id. Neither field has a setter, so
	 * the no-argument constructor leaves assistType null and planDetailId 0.
	 */
	public BizResultModel(BizReconPlanDetailModel detailModel) {
		this.assistType = detailModel.getAssistType();
		this.planDetailId = detailModel.getId();
	}
	
	public Long getRowAssistId() {
		return rowAssistId;
	}

	public void setRowAssistId(Long rowAssistId) {
		this.rowAssistId = rowAssistId;
	}

	public Set<Long> getAccountIds() {
		// Returns a fresh set, empty when no accounts were set, so callers can change it without
		// touching this model.
		Set<Long> result = new HashSet<>();
		if(accountIds!=null){
			result.addAll(accountIds);
		}
		return result;
	}

	public void setAccountIds(Set<Long> accountIds) {
		this.accountIds = accountIds;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Map<String, Set<String>> getAssistMap() {
		return assistMap;
	}
	
	public void addAssist(Map<String, Set<String>> assistMap) {
		// Merges into sets owned by this model's map, so the caller's sets are not shared.
		add(this.assistMap,assistMap);
	}
	/**
	 * 当传入的辅助资料只有一项且值为"0"或"null"时，按空集合处理，
	 * 后续不再根据该辅助资料过滤数据，从而实现不根据某一个维度进行核对
	 */
	public void addBizAssist(Map<String, Set<String>> bizAssistMap) {
		// Example: {k:{"0"}} becomes an empty map, so nothing is merged. {k:{"0","5"}}, or any map
		// with two keys, is merged as given.
		if(bizAssistMap.size() == 1) {
			Set<String> idSet =  bizAssistMap.values().iterator().next();
			if(idSet.size() == 1) {
				for(String onlyValue : idSet) {
					if("null".equals(onlyValue) || "0".equals(onlyValue)) {
						//用新的空集合
						bizAssistMap = new HashMap<>(1);
					}
				}
			}
		}
		add(this.bizAssistMap,bizAssistMap);
	}

	public void setAssistMap(Map<String, Set<String>> assistMap) {
		this.assistMap = assistMap;
	}

	public Map<String, Set<String>> getBizAssistMap() {
		if(bizAssistMap == null){
			//如果没有过滤条件，则查询所有
			return new HashMap<>(1);
		}
		Map<String, Set<String>> newMap = new HashMap<>(bizAssistMap.size());
		for(Map.Entry<String, Set<String>> entry : bizAssistMap.entrySet()){
			//如果赋值0，则查询所有
			if(entry.getValue().size() == 1 && "0".equals(entry.getValue().iterator().next())){
				continue;
			}
			newMap.put(entry.getKey(), entry.getValue());
		}
		return newMap;
	}
	
	//为了描述，以查询为参照
	public Map<String, Set<String>> getBizAssistMap4Desc() {
		// Returns the stored map itself, including the "0" entries that getBizAssistMap drops.
		return bizAssistMap;
	}
	
	/**
	 * For each key, reuses the target's set or creates one, then adds all ids. A key with a null
	 * value still gets an empty set in the target.
	 */
	private void add(Map<String, Set<String>> targetMap,Map<String, Set<String>> dataMap) {
		Set<String> assists = new HashSet<>();
		for(Map.Entry<String, Set<String>> entry : dataMap.entrySet()){
			assists = targetMap.get(entry.getKey());
			if(assists==null){
				assists = new HashSet<>();
				targetMap.put(entry.getKey(), assists);
			}
			if(entry.getValue()!=null) {
				assists.addAll(entry.getValue());
			}
			
		}
	}

	public void setBizAssistMap(Map<String, Set<String>> bizAssistMap) {
		this.bizAssistMap = bizAssistMap;
	}
	
	/**
	 * Unlike addBizAssist, this skips the "0"/"null" check. For a key not yet present it stores
	 * the caller's set itself, so later merges under that key also change the caller's set.
	 */
	public void addBizAssistMap(Map<String, Set<String>> assistMap) {
		Set<String> oldIds = null;
		Set<String> newIds = null;
		for(Map.Entry<String, Set<String>> entry: assistMap.entrySet()){
			String key = entry.getKey();
			oldIds = this.bizAssistMap.get(key);
			newIds = entry.getValue();
			if(oldIds == null) {
				oldIds = newIds;
			} else {
				oldIds.addAll(newIds);
			}
			this.bizAssistMap.put(key, oldIds);
		}
	}

	public Map<BizDataTypeEnum, BizResultDetailModel> getDetail() {
		return detail;
	}
	
	public void setDetail(Map<BizDataTypeEnum, BizResultDetailModel> detail) {
		this.detail = detail;
	}

	public String getAssistStr() {
		return assistStr;
	}

	public void setAssistStr(String assistStr) {
		this.assistStr = assistStr;
	}

	public String getBizAssistStr() {
		return bizAssistStr;
	}

	public void setBizAssistStr(String bizAssistStr) {
		this.bizAssistStr = bizAssistStr;
	}

	public Map<BizDataTypeEnum, Map<BizDataKey, List<BizDataDetail>>> getResultDetail() {
		return resultDetail;
	}

	public void setResultDetail(Map<BizDataTypeEnum, Map<BizDataKey, List<BizDataDetail>>> resultDetail) {
		this.resultDetail = resultDetail;
	}
	
	/**
	 * Replaces any list already stored under the same BizDataKey, since putAll overwrites per key;
	 * addResultDetailList appends instead.
	 */
	public void addResultDetail(BizDataTypeEnum type,Map<BizDataKey, List<BizDataDetail>> resultDetail){
		Map<BizDataKey, List<BizDataDetail>> map = this.resultDetail.get(type);
		if(map == null){
			map = new HashMap<>();
			this.resultDetail.put(type, map);
		}
		
		map.putAll(resultDetail);
	}
	
	public void addResultDetailList(BizDataKey bizDataKey,List<BizDataDetail> resultDetail){
		// A null list adds nothing and creates no empty buckets.
		if(resultDetail == null){
			return;
		}
		// The outer bucket is chosen by the key's own type, so the key alone decides where the
		// list lands.
		Map<BizDataKey, List<BizDataDetail>> map = this.resultDetail.get(bizDataKey.getType());
		if(map == null){
			map = new HashMap<>();
			this.resultDetail.put(bizDataKey.getType(), map);
		}
		List<BizDataDetail> list = map.get(bizDataKey);
		if(list == null){
			list = new ArrayList<>();
			map.put(bizDataKey, list);
		}
		list.addAll(resultDetail);
	}

	public ReconcilationResultEnum getCode() {
		return code;
	}

	public void setCode(ReconcilationResultEnum code) {
		this.code = code;
		// Only Pass changes status; other codes leave it as it was. A model that once passed
		// therefore keeps "1" after a later non-Pass code.
		if(ReconcilationResultEnum.Pass == code){
			this.status = "1";
		}
	}

	public List<Long> getRuleEntryIds() {
		return ruleEntryIds;
	}
	
	public String getRuleStr() {

		StringBuilder sb = new StringBuilder();
		// Each id is followed by a comma: [5, 7] gives "5,7," and an empty list gives "".
		for (Long id : this.ruleEntryIds) {
			sb.append(id).append(',');
		}
		return sb.toString();
	}

	public void setRuleEntryIds(List<Long> ruleEntryIds) {
		this.ruleEntryIds = ruleEntryIds;
	}

	public AssistTypeEnum getAssistType() {
		return assistType;
	}

	public long getPlanDetailId() {
		return planDetailId;
	}

	public Long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}
}
