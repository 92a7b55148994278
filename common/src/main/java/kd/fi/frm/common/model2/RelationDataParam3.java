/*
 * Serializable filter and context for loading relation reconciliation data: period, org, book
 * type, account table, chosen accounts and currency, plus maps from an assist key to the set of
 * selected ids. Getters for the account set and business assist map never return null, returning a
 * fresh empty container instead, while assistMap and assistValueRange are returned as stored.
 * getBizAssistMapAsObject produces a copy widened to Object values, and a static getter reads the
 * detail row limit from a system property.
 */
package kd.fi.frm.common.model2;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RelationDataParam3 implements Serializable {

	private static final long serialVersionUID = -981961901146041895L;
	
	private long id;
    private long periodid; // 启用期间
    private long acctOrgID; // 账簿对应的会计主体
    private long acctBookTypeID; // 账簿类型表id
    private Set<Long> accountIds; // 操作的科目ID
    private Long currency; // 选择的币别id
    private String appId; // 当前使用的业务应用标识
    private Long accountTableId; //科目表ID
    private Map<String, Set<Long>> bizAssistMap = new HashMap<>(); //业务数据关联选择的核算维度及取值
    private Map<String,Set<Long>> assistMap=new HashMap<>(); //科目核算维度配置信息
    private boolean showAll = false; // 是否加载所有对账数据，含正常对账数据，导出用，默认false
    private boolean export = false;  //是否是导出的情况，有可能展示详情和导出同一个面板，做用于导出步骤过滤
    private boolean relation = false;  //是否是关联对账暂存过滤条件
    private Map<String, Set<Long>> assistValueRange =  new HashMap<>();  //核算维度取值范围

    private boolean exportDetail; //是否导出创建明细对账处理页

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

    public Set<Long> getAccountIds() {
        // A null or empty field both yield a new empty set, so elements added to the returned set
        // are not kept unless the caller passes it back through setAccountIds.
        if(accountIds == null || accountIds.isEmpty()) {
            return new HashSet<>(16);
        }
        return accountIds;
    }

    public void setAccountIds(Set<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public Map<String,Set<Long>> getBizAssistMap() {
        // Only null is replaced here; an empty stored map is returned itself.
        if(bizAssistMap == null) {
            return new HashMap<String, Set<Long>>(1);
        }
        return bizAssistMap;
    }

    public Map<String, Set<Object>> getBizAssistMapAsObject() {
        if(bizAssistMap == null) {
            return new HashMap<String, Set<Object>>(1);
        }

        Map<String,Set<Object>> objectMap = new HashMap<String, Set<Object>>(bizAssistMap.size());
        // Entries whose set is null are dropped entirely rather than mapped to an empty set.
        for(Map.Entry<String,Set<Long>> entry : bizAssistMap.entrySet()) {
            if(entry.getValue() != null) {
                Set<Long> ids = entry.getValue();
                Set<Object> objectIds = new HashSet<>(ids.size());
                for(Object id : ids){
                    // Each element is converted through its string form, skipping nulls and the
                    // text "null": {"k": [5, null]} becomes {"k": [5]}; an element whose text is
                    // not a valid long throws NumberFormatException.
                    if(id != null && !"null".equals(id.toString())){
                        objectIds.add(Long.valueOf(id.toString()));
                    }
                }
                objectMap.put(entry.getKey(), objectIds);
            }
        }
        return objectMap;
    }

    public void setBizAssistMap(Map<String,Set<Long>> bizAssistMap) {
        this.bizAssistMap = bizAssistMap;
    }

    public Map<String,Set<Long>> getAssistMap() {
        return assistMap;
    }

    public void setAssistMap(Map<String,Set<Long>> assistMap) {
        this.assistMap = assistMap;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(Long accountTableId) {
        this.accountTableId = accountTableId;
    }
    
    
    public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public boolean isShowAll() {
        return showAll;
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }
    
    
    public static int getDetailLimit() {
    	// Read on every call, defaulting to 1000 when the property is unset; a non-numeric value
    	// throws NumberFormatException.
    	return Integer.parseInt(System.getProperty("prop.fi.ai.recon.detaillimit", "1000"));
    }
    
    

    public boolean isExport() {
        return export;
    }

    public void setExport(boolean export) {
        this.export = export;
    }
    
    public boolean isRelation() {
		return relation;
	}
	
	public void setRelation(boolean relation) {
		this.relation = relation;
	}
	
	public Map<String, Set<Long>> getAssistValueRange() {
        return assistValueRange;
    }

    public void setAssistValueRange(Map<String, Set<Long>> assistValueRange) {
        this.assistValueRange = assistValueRange;
    }
    
    public boolean hasAssistValueRange() {
    	// True when at least one assist key has a non-empty range; an empty map or one holding
    	// only empty sets gives false, and the map and its sets must be non-null.
    	return assistValueRange.values().stream().anyMatch(v -> !v.isEmpty());
    }

    public void setExportDetail(boolean exportDetail) {
        this.exportDetail = exportDetail;
    }

    public boolean isExportDetail() {
        return exportDetail;
    }

}
