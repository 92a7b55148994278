/*
 * Holds one fetched bill or entry row with its amount and single-valued dimensions. It turns that
 * row into the grouping key used to total amounts, or into the per-dimension sets that key
 * expects. inRange tests the row against a dimension range.
 */
package kd.fi.frm.mservice.bizdata;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.frm.common.model.bizdata.BizDataDetail;
import kd.fi.frm.common.model.bizdata.BizDataKey;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;

/**
 * 一行业务单据（分录）的取数结果
 */
public class BizBillDetail extends BizDataDetail {
    private static final long serialVersionUID = 1L;

    public String entity;
    public long billId;
    public long entryId;
    public String billNo;
    public long bizOrgId;
    public Long currencyId;
    public BizDataTypeEnum type;
    public long amountTypeId;
    public Long ruleEntryId;
    public BigDecimal amount = BigDecimal.ZERO;
    // 维度实体 -> 维度值id
    public Map<String, String> dims = new HashMap<>();

    /**
     * The same set map from dimSets is passed as both the dimension data and the master-id data of
     * the key.
     */
    public BizDataKey toKey() {
        BizDataKey key = new BizDataKey();
        key.setBizOrgID(bizOrgId);
        key.setEntityKey(entity);
        key.setAmountTypeID(amountTypeId);
        key.setType(type);
        key.setCurrencyId(currencyId);
        key.addRuleEntryId(ruleEntryId);
        Map<String, Set<String>> dimMap = dimSets();
        key.setDimDataMap(dimMap);
        key.setDimMasterIdDataMap(dimMap);
        return key;
    }

    /** 维度实体 -> 维度值id 的集合 */
    public Map<String, Set<String>> dimSets() {
        Map<String, Set<String>> dimMap = new HashMap<>(dims.size());
        for (Map.Entry<String, String> dim : dims.entrySet()) {
            Set<String> ids = new HashSet<>(1);
            ids.add(dim.getValue());
            dimMap.put(dim.getKey(), ids);
        }
        return dimMap;
    }

    /** 维度是否落在给定范围内（实体 -> 维度值id），范围中未出现的实体不限制 */
    public boolean inRange(Map<String, ? extends Set<?>> range) {
        // Ids are compared as strings, so a range holding 402L matches a stored "402". Example:
        // dims {bd_customer=402} passes against {bd_customer=[401, 402]} and fails against [401].
        // A range entry for a dimension the row lacks, or with a null or empty set, is skipped.
        if (range == null) {
            return true;
        }
        for (Map.Entry<String, ? extends Set<?>> e : range.entrySet()) {
            String value = dims.get(e.getKey());
            if (value == null || e.getValue() == null || e.getValue().isEmpty()) {
                continue;
            }
            boolean found = false;
            for (Object id : e.getValue()) {
                found |= value.equals(String.valueOf(id));
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
}
