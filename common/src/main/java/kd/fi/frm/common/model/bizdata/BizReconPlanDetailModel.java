/*
 * Holds the settings of one business-data reconciliation plan detail: ledger accounts, how assist
 * dimensions are combined, amount types, general-ledger and business-data assist dimension values,
 * value ranges, currencies and material-category levels. Defaults apply in two getters,
 * addBizAssistMap merges dimension values, and getBizDimKeys hands bizAssistMap to
 * ReconciliationUtil to build key combinations. Collection getters return the stored instance
 * (getAccountIds only once ids are set), and setters store the caller's collection rather than a
 * copy. As a result, changes a caller makes to either side show up in this model.
 */
package kd.fi.frm.common.model.bizdata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.util.ReconciliationUtil;

/**
 * 业务数据对账方案 详情 实体类
 **/
public class BizReconPlanDetailModel implements Serializable {
    private static final long serialVersionUID = -3821359396707920091L;

    private Long id;

    /** 会计科目 */
    private Set<Long> accountIds;

    /** 是否分录绑定了会计科目 */
    private Boolean hasAccount;

    /** 拼装方式 */
    private AssistTypeEnum assistType;

    /** 金额类型 */
    private List<Long> amountTypeList = new ArrayList<>(4);

    /** 总账分录辅助维度Map */
    private Map<String, Set<String>> assistMap = new HashMap<>();

    /** 业务数据总账各辅助维度 */
    private Map<String, Set<String>> bizAssistMap = new HashMap<>();

    /** 会计科目辅助核算类型 */
    private List<String> assistAcctTypeList = new ArrayList<>(4);

    /** 业务核算维度标识 */
    private List<String> assistFlexIdList = new ArrayList<>(4);

    /** 业务核算维度取值为空时，是否忽略 */
    private Set<String> ignoreEmptyFlexs = new HashSet<>(4);

    /** 是否忽略核算维度辅助核算维度为空的总账分录 */
    private boolean ignoreEmpty;

    /** 对账范围 */
    private Map<String, Set<Long>> assistValueRange = new HashMap<>();

    /** 总账 借贷币别范围 */
    private Set<Long> currencyIds = new HashSet<>();

    /** 业务数据辅助维度 匹配总账分录辅助维度 */
    private Map<String, String> bizAssist = new HashMap<>();

    /** 引入业务数据的模型任务 分录主键 */
    private Long taskEntryId;

    /** 序号-物料类别; 查本级和下级 */
    private Map<Integer, String> indexMaterialCategoryMap = new HashMap<>();

    /** 物料类别-级数 */
    private Map<String, Integer> materialCategoryMap = new HashMap<>();

    /** 是否按物料类别 */
    private boolean materialCategory;



    public Set<String> getGlDimKeys(){
        Set<String> keySet = new HashSet<>();
        Integer[] lenArr = new Integer[this.assistMap.size()];//核算维度数组

        int i =0;

        for(Map.Entry<String,Set<String>> entry : this.assistMap.entrySet()){
            lenArr[i++] = entry.getValue().size();
        }

        int len = 1;
        //交叉积需要迭代的长度
        for(int h=0;h<lenArr.length;h++){
            len *= lenArr[h];
        }

        String[][][][] assist = new String[len][len][len][len];// 核算维度id

        int n;
        len = 1;
        for(int j=0,k,m; j<lenArr.length; j++) {
            for(n=lenArr.length-1; n>j; n--){
                len *= lenArr[n];
            }
            for(k=0; k<lenArr[j]; k++) {
                for(m=0; m<len; m++){
                    assist[k][j][j][j] = "1";
                }
            }
        }

        return keySet;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Derives business-data dimension key combinations from bizAssistMap through
     * ReconciliationUtil, so the result reflects every merge made by addBizAssistMap before the
     * call.
     */
    public List<List<String>> getBizDimKeys() {
        return ReconciliationUtil.getBizDimKeys(this.bizAssistMap);
    }

    /**
     * An unset flag reads as TRUE, so a detail counts as bound to accounts unless false was set
     * explicitly.
     */
    public Boolean getHasAccount() {
        return hasAccount == null ? Boolean.TRUE : hasAccount;
    }

    public void setHasAccount(Boolean hasAccount) {
        this.hasAccount = hasAccount;
    }

    public AssistTypeEnum getAssistType() {
        return assistType;
    }

    public void setAssistType(AssistTypeEnum assistType) {
        this.assistType = assistType;
    }
    
    public List<Long> getAmountTypeList() {
		return amountTypeList;
	}

	/**
	 * Null is stored as given; unlike getAccountIds, the collection getters have no fallback, so
	 * callers would then get null.
	 */
	public void setAmountTypeList(List<Long> amountTypeList) {
		this.amountTypeList = amountTypeList;
	}

	public Map<String, Set<String>> getAssistMap() {
        return assistMap;
    }

    public void setAssistMap(Map<String, Set<String>> assistMap) {
        this.assistMap = assistMap;
    }

    public Map<String, Set<String>> getBizAssistMap() {
        return bizAssistMap;
    }

    public void setBizAssistMap(Map<String, Set<String>> bizAssistMap) {
        this.bizAssistMap = bizAssistMap;
    }

    /**
     * Merges per dimension key: for a key already present the new ids are added into the stored
     * set; otherwise the incoming set itself is stored, so a later merge on that key writes into
     * the caller's set. E.g. stored {a=[1]} merged with {a=[2], b=[3]} gives {a=[1,2], b=[3]}. A
     * bizAssistMap set to null through setBizAssistMap makes this throw NullPointerException.
     */
    public void addBizAssistMap(Map<String, Set<String>> assistMap) {
        Set<String> oldIds = null;
        Set<String> newIds = null;
        for (Map.Entry<String, Set<String>> entry : assistMap.entrySet()) {
            oldIds = this.bizAssistMap.get(entry.getKey());
            newIds = entry.getValue();
            if (oldIds == null) {
                oldIds = newIds;
            } else {
                oldIds.addAll(newIds);
            }
            // For an existing key this re-puts the same set and changes nothing; it matters only
            // when the key was new.
            this.bizAssistMap.put(entry.getKey(), oldIds);
        }
    }

    public List<String> getAssistAcctTypeList() {
        return assistAcctTypeList;
    }

    public void setAssistAcctTypeList(List<String> assistAcctTypeList) {
        this.assistAcctTypeList = assistAcctTypeList;
    }

    /**
     * When no ids were set, a fresh empty set is returned and not stored, so adding to it does not
     * change this model.
     */
    public Set<Long> getAccountIds() {
        return accountIds == null ? new HashSet<>() : accountIds;
    }

    /**
     * Null is accepted and read back as an empty set by getAccountIds.
     */
    public void setAccountIds(Set<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public List<String> getAssistFlexIdList() {
        return assistFlexIdList;
    }

    public void setAssistFlexIdList(List<String> assistFlexIdList) {
        this.assistFlexIdList = assistFlexIdList;
    }

    public Set<String> getIgnoreEmptyFlexs() {
        return ignoreEmptyFlexs;
    }

    public void setIgnoreEmptyFlexs(Set<String> ignoreEmptyFlexs) {
        this.ignoreEmptyFlexs = ignoreEmptyFlexs;
    }

    public boolean isIgnoreEmpty() {
        return ignoreEmpty;
    }

    public void setIgnoreEmpty(boolean ignoreEmpty) {
        this.ignoreEmpty = ignoreEmpty;
    }

    public Map<String, Set<Long>> getAssistValueRange() {
        return assistValueRange;
    }

    public void setAssistValueRange(Map<String, Set<Long>> assistValueRange) {
        this.assistValueRange = assistValueRange;
    }

    public Set<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(Set<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    public Map<String, String> getBizAssist() {
        return bizAssist;
    }

    public void setBizAssist(Map<String, String> bizAssist) {
        this.bizAssist = bizAssist;
    }

    public Long getTaskEntryId() {
        return taskEntryId;
    }

    public void setTaskEntryId(Long taskEntryId) {
        this.taskEntryId = taskEntryId;
    }

    public Map<Integer, String> getIndexMaterialCategoryMap() {
        return indexMaterialCategoryMap;
    }

    public void setIndexMaterialCategoryMap(Map<Integer, String> indexMaterialCategoryMap) {
        this.indexMaterialCategoryMap = indexMaterialCategoryMap;
    }

    public Map<String, Integer> getMaterialCategoryMap() {
        return materialCategoryMap;
    }

    public void setMaterialCategoryMap(Map<String, Integer> materialCategoryMap) {
        this.materialCategoryMap = materialCategoryMap;
    }

    public boolean isMaterialCategory() {
        return materialCategory;
    }

    public void setMaterialCategory(boolean materialCategory) {
        this.materialCategory = materialCategory;
    }
}
