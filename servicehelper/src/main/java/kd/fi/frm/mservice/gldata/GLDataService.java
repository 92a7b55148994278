/*
 * Reads general-ledger figures for one organisation, book type, period and account table.
 * leafAccounts expands plan accounts to detail accounts, and flexFields chooses which dimension
 * fields to group or filter by. balances then sums gl_balance rows by dimension combination, while
 * voucherEntries returns gl_voucher entry rows. Both queries share baseFilters, so they apply the
 * same org, book, account and optional currency conditions. amountOf picks which summed balance
 * figure to compare with a given business data type.
 */
package kd.fi.frm.mservice.gldata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.gldata.GLDataKey;
import kd.fi.frm.common.model.gldata.GLDataValue;
import kd.fi.frm.common.util.ReconciliationUtil;

/**
 * 总账取数：科目余额（gl_balance）与凭证分录（gl_voucher.entries），维度取自核算维度组合 assgrp 的弹性域字段
 */
public class GLDataService {
    /**
     * Fixed at construction and used in every query filter.
     */
    private final ReconciliationParamModel paramModel;
    private final long orgId;
    private final long bookTypeId;
    private final long periodId;
    private final long accountTableId;

    public GLDataService(ReconciliationParamModel paramModel, long orgId, long bookTypeId, long periodId, long accountTableId) {
        this.paramModel = paramModel;
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
        this.periodId = periodId;
        this.accountTableId = accountTableId;
    }

    /** 方案科目在当前科目表下的明细科目（含各版本） */
    public Set<Long> leafAccounts(Set<Long> accountIds) {
        Set<Long> acctIds = new HashSet<>();
        // A null or empty input returns an empty set without calling the helper. Callers treat an
        // empty result as "no accounts to query".
        if (accountIds != null && !accountIds.isEmpty()) {
            // acctIds is passed in as the set to be filled, and it is the set that gets returned.
            ReconciliationUtil.getDetailAccountId(orgId, accountTableId, periodId, accountIds, acctIds, new HashSet<>());
        }
        return acctIds;
    }

    /** 取数明细的核算维度弹性域字段中科目挂有的部分，科目模型不分维度 */
    public static List<String> flexFields(BizReconPlanDetailModel detail, Set<Long> acctIds) {
        List<String> flexes = new ArrayList<>();
        // An account-level assist type, or no accounts, yields no flex fields. Rows then group
        // into one key with no dimensions.
        if (detail.getAssistType() != AssistTypeEnum.Acct && !acctIds.isEmpty()) {
            Set<String> accountFlexes = new HashSet<>();
            ReconciliationUtil.getAssistantName(acctIds).values().forEach(m -> accountFlexes.addAll(m.keySet()));
            // Iterating the detail's list keeps its order. A field is kept only if at least one of
            // the accounts carries it.
            for (String flex : detail.getAssistFlexIdList()) {
                if (accountFlexes.contains(flex)) {
                    flexes.add(flex);
                }
            }
        }
        return flexes;
    }

    /** 期初、借方、贷方、期末本位币余额，按维度组合汇总 */
    public Map<GLDataKey, GLDataValue> balances(BizReconPlanDetailModel detail) {
        // A LinkedHashMap keeps keys in the order first seen in the query result.
        Map<GLDataKey, GLDataValue> result = new LinkedHashMap<>();
        Set<Long> acctIds = leafAccounts(detail.getAccountIds());
        if (acctIds.isEmpty()) {
            return result;
        }
        List<String> flexes = flexFields(detail, acctIds);
        // An empty prefix filters gl_balance's own account and currency fields.
        List<QFilter> filters = baseFilters("", acctIds);
        filters.add(new QFilter("period", "=", periodId));
        addRangeFilters(filters, detail.getAssistValueRange(), flexes);
        StringBuilder select = new StringBuilder("beginlocal,debitlocal,creditlocal,endlocal");
        for (String flex : flexes) {
            select.append(",assgrp.").append(flex);
        }
        paramModel.log(String.format("query gl_balance select %s where %s", select, filters));
        // Several balance rows can map to one key, for example different accounts with the same
        // dimension values. Their four amounts are summed, and null amounts count as zero.
        for (DynamicObject row : QueryServiceHelper.query("gl_balance", select.toString(), filters.toArray(new QFilter[0]))) {
            GLDataKey key = key(row, flexes, detail);
            if (key == null) {
                continue;
            }
            GLDataValue value = result.computeIfAbsent(key, k -> new GLDataValue());
            value.setBeginlocal(add(value.getBeginlocal(), row.getBigDecimal("beginlocal")));
            value.setDebitlocal(add(value.getDebitlocal(), row.getBigDecimal("debitlocal")));
            value.setCreditlocal(add(value.getCreditlocal(), row.getBigDecimal("creditlocal")));
            value.setEndlocal(add(value.getEndlocal(), row.getBigDecimal("endlocal")));
        }
        return result;
    }

    /**
     * 与业务数据类型对比的总账金额：初始化与期初取期初余额，期末取期末余额；
     * 业务借方对总账贷方、业务贷方对总账借方（见 ReconAmountTypeEnum）
     */
    public static BigDecimal amountOf(GLDataValue value, BizDataTypeEnum type) {
        BigDecimal amount;
        // A Debit type with creditlocal 300 returns 300. Any type other than Debit, Credit or
        // Close falls to the default and uses the opening balance.
        switch (type) {
            case Debit:
                amount = value.getCreditlocal();
                break;
            case Credit:
                amount = value.getDebitlocal();
                break;
            case Close:
                amount = value.getEndlocal();
                break;
            default:
                amount = value.getBeginlocal();
                break;
        }
        // A missing figure compares as zero instead of null.
        return amount == null ? BigDecimal.ZERO : amount;
    }

    /**
     * 本期凭证在明细科目上的分录；assistMap 为维度实体 -> 维度值id，voucherIds 非空时只取这些凭证
     */
    public List<DynamicObject> voucherEntries(Set<Long> acctIds, List<String> flexes, Map<String, Set<Long>> assistMap, Set<Long> voucherIds) {
        List<QFilter> filters = baseFilters("entries.", acctIds);
        filters.add(new QFilter("period", "=", periodId));
        // A null voucherIds means no restriction on voucher id.
        if (voucherIds != null) {
            filters.add(new QFilter("id", "in", voucherIds));
        }
        Map<String, Set<Long>> range = new HashMap<>();
        if (assistMap != null && !flexes.isEmpty()) {
            // flexMap maps each flex field to the dimension-entity key used in assistMap. A flex
            // field whose entity has no entry in assistMap gets no range filter.
            Map<String, String> flexMap = ReconciliationUtil.getFlexMap(new HashSet<>(flexes), new HashSet<>(flexes));
            for (String flex : flexes) {
                Set<Long> ids = assistMap.get(flexMap.get(flex));
                if (ids != null) {
                    range.put(flex, ids);
                }
            }
        }
        // Voucher header fields are selected together with entry fields, so each returned object
        // is one entry row that carries its voucher's header.
        StringBuilder select = new StringBuilder("id,billno,vouchertype,sourcetype,entries.id,entries.account,entries.debitlocal,entries.creditlocal");
        for (String flex : flexes) {
            select.append(",entries.assgrp.").append(flex);
            Set<Long> ids = range.get(flex);
            // Only non-empty id sets become filters. An empty set leaves that dimension
            // unrestricted.
            if (ids != null && !ids.isEmpty()) {
                filters.add(new QFilter("entries.assgrp." + flex, "in", ids));
            }
        }
        paramModel.log(String.format("query gl_voucher select %s where %s", select, filters));
        return new ArrayList<>(QueryServiceHelper.query("gl_voucher", select.toString(), filters.toArray(new QFilter[0])));
    }

    /** entryPrefix：余额为空，凭证为 "entries." */
    private List<QFilter> baseFilters(String entryPrefix, Set<Long> acctIds) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("booktype", "=", bookTypeId));
        filters.add(new QFilter(entryPrefix + "account", "in", acctIds));
        // The currency condition is added only when the model is not in local-currency mode and a
        // non-zero currency is set. Otherwise every currency is included.
        if (!paramModel.isLocalCurrency() && paramModel.getCurrency() != null && paramModel.getCurrency() != 0L) {
            filters.add(new QFilter(entryPrefix + "currency", "=", paramModel.getCurrency()));
        }
        return filters;
    }

    private static void addRangeFilters(List<QFilter> filters, Map<String, Set<Long>> range, List<String> flexes) {
        for (String flex : flexes) {
            // A null range map, or a flex field with no ids, adds no filter for that field.
            Set<Long> ids = range == null ? null : range.get(flex);
            if (ids != null && !ids.isEmpty()) {
                filters.add(new QFilter("assgrp." + flex, "in", ids));
            }
        }
    }

    /** 维度组合键；忽略空值的明细跳过维度为空的余额 */
    private static GLDataKey key(DynamicObject row, List<String> flexes, BizReconPlanDetailModel detail) {
        Map<String, Object> dims = new HashMap<>(flexes.size());
        for (String flex : flexes) {
            Object value = row.get("assgrp." + flex);
            // Null or "0" marks an empty dimension. With ignoreEmpty set, the whole row is
            // dropped. Otherwise only that dimension is left out: flexes [f1,f2] with f1=5 and
            // f2=0 give the key {f1:5}.
            if (value == null || "0".equals(String.valueOf(value))) {
                if (detail.isIgnoreEmpty()) {
                    return null;
                }
                continue;
            }
            dims.put(flex, value);
        }
        GLDataKey key = new GLDataKey();
        key.setDimDataMap(dims);
        // The key carries the detail's account ids, not the row's own account, so rows from
        // different accounts with equal dimensions merge.
        key.setAccountIds(detail.getAccountIds());
        return key;
    }

    private static BigDecimal add(BigDecimal a, BigDecimal b) {
        // Null on either side counts as zero: null + 10 gives 10.
        return (a == null ? BigDecimal.ZERO : a).add(b == null ? BigDecimal.ZERO : b);
    }
}
