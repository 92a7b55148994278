/*
 * Fetches business bill rows for reconciliation. The constructor settles the org set and period;
 * query runs one database query per source config, and sum groups the details into totals per
 * business data key while keeping the rows under each key. For each config, the private query
 * builds the select list, adds an entry id when a field lives in an entry, builds the filters and
 * computes each row's amount with the config's formula. preview runs the same path on the first
 * config only and fills a preview handler. The period record and earlier period ids are loaded
 * lazily and cached per instance.
 */
package kd.fi.frm.mservice.bizdata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.builder.SingleTaskContext;
import kd.fi.frm.common.builder.getvaluehandle.AmountGetHandle;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataKey;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataResult;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.util.TraceOQLUtil;

/**
 * 业务数据取数：按取数规则的业务对象、过滤条件、组织、期间（或业务日期）与币别查询单据，
 * 以取数规则的金额公式计算每行金额。
 * 期间口径：借方/贷方取本期；期初、初始化取本期之前；期末取截至本期末。
 */
public class BizDataService {
    private final BizDataParam param;
    private final ReconciliationParamModel paramModel;
    private final Set<Long> bizOrgIds;
    private final long periodId;
    private DynamicObject period;
    private Set<Long> priorPeriodIds;

    public BizDataService(BizDataParam param, ReconciliationParamModel paramModel, Set<Long> bizOrgIds, Long periodId) {
        this.param = param;
        this.paramModel = paramModel;
        // Org fallback: the given set is used first, then the model's business orgs copied into a
        // new set, then the accounting org when it is non-zero. The set may still end up empty, in
        // which case buildFilters adds no org filter.
        Set<Long> orgs = bizOrgIds;
        if (orgs == null || orgs.isEmpty()) {
            orgs = new HashSet<>(paramModel.getBizOrgIds());
            if (orgs.isEmpty() && param.getAcctOrgID() != 0L) {
                orgs.add(param.getAcctOrgID());
            }
        }
        this.bizOrgIds = orgs;
        this.periodId = periodId == null ? param.getPeriodid() : periodId;
    }

    /** 按业务数据键汇总金额，并保留单据明细 */
    public BizDataResult sum() {
        BizDataResult result = new BizDataResult();
        for (BizBillDetail detail : query()) {
            BizDataKey key = detail.toKey();
            // Details with equal keys add up: two rows for one customer with 100 and 50 give 150,
            // and both rows stay in the detail list under that key.
            result.getResultSum().merge(key, detail.amount, BigDecimal::add);
            result.getResultDetail().computeIfAbsent(key, k -> new ArrayList<>()).add(detail);
        }
        return result;
    }

    /** 全部取数配置的单据明细 */
    public List<BizBillDetail> query() {
        List<BizBillDetail> result = new ArrayList<>();
        // Outside analyze mode, or with no analyze rule ids, every config is queried; otherwise
        // only configs whose rule entry id is listed are queried.
        Set<Long> analyzeRules = paramModel.isAnalyzeMode() ? paramModel.getAnalyzeRuleIds() : null;
        for (BizDataSourceConfig cfg : new ArrayList<>(param.getSourceConfigs())) {
            if (analyzeRules != null && !analyzeRules.isEmpty() && !analyzeRules.contains(cfg.getRuleEntryId())) {
                continue;
            }
            result.addAll(query(cfg, null, null, -1));
        }
        return result;
    }

    /**
     * 预览：取第一个取数配置，列为单据编号、组织、维度及金额
     */
    public void preview(BizDataServicePreviewHandler handler) {
        // Only the first config is previewed, and an empty config list makes get(0) throw.
        BizDataSourceConfig cfg = param.getSourceConfigs().get(0);
        Integer top = handler.getQueryTop();
        List<QFilter> used = new ArrayList<>();
        // A null top means no row limit and is passed on as -1. The filters actually used are
        // collected so the handler can keep them.
        List<BizBillDetail> details = query(cfg, handler, used, top == null ? -1 : top);
        handler.setOriginalFilter(used.toArray(new QFilter[0]));
        handler.addColumn("billno", "单据编号");
        handler.addColumn("org", "组织");
        for (String dim : cfg.getDimPropMap().keySet()) {
            handler.addColumn(dim, dim);
        }
        handler.addColumn("amount", handler.getAmountExpr() == null ? "金额" : handler.getAmountExpr());
        int seq = 0;
        for (BizBillDetail d : details) {
            List<Object> row = new ArrayList<>();
            // Each row starts with a bill_entry id key and a 1-based sequence, followed by the
            // declared columns. Dimension values follow the same keySet order as the dimension
            // columns.
            row.add(d.billId + "_" + d.entryId);
            row.add(++seq);
            row.add(d.billNo);
            row.add(d.bizOrgId);
            for (String dim : cfg.getDimPropMap().keySet()) {
                row.add(d.dims.get(dim));
            }
            row.add(d.amount);
            handler.getDataLst().add(row);
        }
    }

    private List<BizBillDetail> query(BizDataSourceConfig cfg, BizDataServicePreviewHandler preview, List<QFilter> used, int top) {
        String entity = param.getEntityKey();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        SingleTaskContext ctx = new SingleTaskContext();
        ctx.setSrcEntityType(type);
        AmountGetHandle amountHandle = new AmountGetHandle(ctx, cfg.getAmountExp());
        // The amount handle and source entity are stored on the config itself, so each query
        // changes the config.
        cfg.setAmountGetHandle(amountHandle);
        cfg.setSelectedSourceEntity(type);

        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        // billno is selected only when the entity has that property; otherwise details carry a
        // null bill number.
        String billNoField = type.findProperty("billno") != null ? "billno" : null;
        if (billNoField != null) {
            fields.add(billNoField);
        }
        String orgField = param.getBizOrgField();
        addField(fields, orgField);
        addField(fields, param.getCurrencyField());
        for (String dimField : cfg.getDimPropMap().values()) {
            addField(fields, dimField);
        }
        for (IVariableMode var : amountHandle.getVars()) {
            // Only formula variables whose first key item is a property of the entity are
            // selected.
            if (type.findProperty(var.getKeyItems()[0].trim()) != null) {
                addField(fields, var.getVar());
            }
        }
        String entry = null;
        // A dotted field whose first segment is an entry property makes the query entry-level, and
        // if several do, the last one found wins. Selecting that entry's id fills entryId; with no
        // such field, entryId stays 0.
        for (String field : fields) {
            IDataEntityProperty property = field.contains(".") ? type.findProperty(field.substring(0, field.indexOf('.'))) : null;
            if (property instanceof EntryProp) {
                entry = property.getName();
            }
        }
        if (entry != null) {
            fields.add(entry + ".id");
        }

        List<QFilter> filters = buildFilters(cfg, type, preview);
        if (used != null) {
            used.addAll(filters);
        }
        QFilter[] filterArr = filters.toArray(new QFilter[0]);
        String select = String.join(",", fields);
        TraceOQLUtil.trace(entity, cfg, select, filterArr, null, top);
        paramModel.log(String.format("query %s select %s where %s", entity, select, filters));
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, select, filterArr);

        List<BizBillDetail> details = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // The top limit is applied while reading, after the full query has run. Rows dropped
            // below do not count toward it.
            if (top >= 0 && details.size() >= top) {
                break;
            }
            BigDecimal amount = amountHandle.GetVchFldValue(null, row, null);
            // Rows with a null amount are dropped. Zero amounts are dropped too, except in
            // preview, so a preview can show zero-amount lines.
            if (amount == null || (amount.signum() == 0 && preview == null)) {
                continue;
            }
            BizBillDetail d = new BizBillDetail();
            d.entity = entity;
            d.billId = toLong(row.get("id"));
            d.entryId = entry == null ? 0L : toLong(row.get(entry + ".id"));
            d.billNo = billNoField == null ? null : row.getString(billNoField);
            // With no org field, every row is booked to the accounting org.
            d.bizOrgId = StringUtils.isEmpty(orgField) ? param.getAcctOrgID() : toLong(row.get(orgField));
            // The currency stays null in local-currency mode or when no currency field is set, so
            // those keys carry a null currency.
            if (!paramModel.isLocalCurrency() && StringUtils.isNotEmpty(param.getCurrencyField())) {
                d.currencyId = toLong(row.get(param.getCurrencyField()));
            }
            d.type = cfg.getType();
            d.amountTypeId = cfg.getAmountTypeID();
            d.ruleEntryId = cfg.getRuleEntryId();
            d.amount = amount;
            for (Map.Entry<String, String> dim : cfg.getDimPropMap().entrySet()) {
                // Dimension values are stored as the string of their long id, and a null or empty
                // value becomes "0".
                d.dims.put(dim.getKey(), String.valueOf(toLong(row.get(dim.getValue()))));
            }
            details.add(d);
        }
        paramModel.log(String.format("%s rows of %s, rule entry %s", details.size(), entity, cfg.getRuleEntryId()));
        return details;
    }

    private List<QFilter> buildFilters(BizDataSourceConfig cfg, MainEntityType type, BizDataServicePreviewHandler preview) {
        List<QFilter> filters = new ArrayList<>();
        if (StringUtils.isNotEmpty(param.getBizOrgField()) && !bizOrgIds.isEmpty()) {
            filters.add(new QFilter(param.getBizOrgField(), "in", bizOrgIds));
        }
        QFilter periodFilter = periodFilter(cfg);
        if (periodFilter != null) {
            filters.add(periodFilter);
        }
        CRCondition billFilter = cfg.getBillFilter();
        if (billFilter != null) {
            String exp = billFilter.buildFullFormula(type);
            if (StringUtils.isNotBlank(exp)) {
                filters.add(QFilter.of(exp));
            }
        }
        String currencyField = param.getCurrencyField();
        if (StringUtils.isNotEmpty(currencyField)) {
            // A null or zero model currency adds no equality filter; the parameter's currency list
            // is applied independently.
            if (!paramModel.isLocalCurrency() && paramModel.getCurrency() != null && paramModel.getCurrency() != 0L) {
                filters.add(new QFilter(currencyField, "=", paramModel.getCurrency()));
            }
            if (param.getCurrencyIds() != null && !param.getCurrencyIds().isEmpty()) {
                filters.add(new QFilter(currencyField, "in", param.getCurrencyIds()));
            }
        }
        // Dimension limits come from the parameter's assist and business-assist maps. In preview,
        // the handler's assist map and difference filter are added as well.
        addDimFilters(filters, cfg, param.getAssIdSetMap());
        addDimFilters(filters, cfg, param.getBizAssistIdSetMap());
        if (preview != null) {
            addDimFilters(filters, cfg, preview.getBizAssistMap());
            if (preview.getDiffFilter() != null) {
                filters.add(preview.getDiffFilter());
            }
        }
        // A non-null but empty bill id set still adds an in filter.
        if (param.getBillIdSet() != null) {
            filters.add(new QFilter("id", "in", param.getBillIdSet()));
        }
        // In analyze mode, a positive bill id narrows the query to that single bill.
        if (paramModel.isAnalyzeMode() && paramModel.getAnalyzeBillId() > 0L) {
            filters.add(new QFilter("id", "=", paramModel.getAnalyzeBillId()));
        }
        return filters;
    }

    /** JSON 解析出的维度集合可能是 List，按 Collection 读取 */
    private void addDimFilters(List<QFilter> filters, BizDataSourceConfig cfg, Map<String, ?> dimMap) {
        if (dimMap == null) {
            return;
        }
        // Dimensions absent from the config's dimension map, non-collection values and empty
        // collections are skipped. Each id goes through String.valueOf and Long.parseLong, so 402
        // and "402" both become 402L, and a non-numeric id throws NumberFormatException.
        for (Map.Entry<String, ?> e : dimMap.entrySet()) {
            String field = cfg.getDimPropMap().get(e.getKey());
            if (field == null || !(e.getValue() instanceof Collection) || ((Collection<?>) e.getValue()).isEmpty()) {
                continue;
            }
            Set<Long> ids = new HashSet<>();
            for (Object id : (Collection<?>) e.getValue()) {
                ids.add(Long.parseLong(String.valueOf(id)));
            }
            filters.add(new QFilter(field, "in", ids));
        }
    }

    /**
     * With a period field, PeriodStart and Init take all earlier periods, Close takes earlier
     * periods plus this one, and every other type takes this period only.
     */
    private QFilter periodFilter(BizDataSourceConfig cfg) {
        BizDataTypeEnum dataType = cfg.getType();
        boolean before = dataType == BizDataTypeEnum.PeriodStart || dataType == BizDataTypeEnum.Init;
        boolean upToEnd = dataType == BizDataTypeEnum.Close;
        if (StringUtils.isNotEmpty(cfg.getPeriodField())) {
            if (!before && !upToEnd) {
                return new QFilter(cfg.getPeriodField(), "=", periodId);
            }
            // The prior set is copied so that adding the current period leaves the cached set
            // unchanged.
            Set<Long> ids = new HashSet<>(priorPeriodIds());
            if (upToEnd) {
                ids.add(periodId);
            }
            return new QFilter(cfg.getPeriodField(), "in", ids);
        }
        if (StringUtils.isNotEmpty(cfg.getBizDateField())) {
            // With a business date field, the upper bound is the day after enddate and is
            // exclusive, so the whole last day counts. PeriodStart and Init use date < begindate,
            // Close uses date < end, and the rest use begindate <= date < end.
            Date begin = period().getDate("begindate");
            Calendar end = Calendar.getInstance();
            end.setTime(period().getDate("enddate"));
            end.add(Calendar.DAY_OF_MONTH, 1);
            if (before) {
                return new QFilter(cfg.getBizDateField(), "<", begin);
            }
            QFilter filter = new QFilter(cfg.getBizDateField(), "<", end.getTime());
            return upToEnd ? filter : filter.and(new QFilter(cfg.getBizDateField(), ">=", begin));
        }
        return null;
    }

    private DynamicObject period() {
        if (period == null) {
            period = QueryServiceHelper.queryOne("bd_period", "id,begindate,enddate", new QFilter("id", "=", periodId).toArray());
        }
        return period;
    }

    /**
     * Holds 0L plus every bd_period whose end date precedes the current period's begin date, so
     * records whose period field is 0 also count as earlier.
     */
    private Set<Long> priorPeriodIds() {
        if (priorPeriodIds == null) {
            priorPeriodIds = new HashSet<>();
            priorPeriodIds.add(0L);
            for (DynamicObject p : QueryServiceHelper.query("bd_period", "id", new QFilter("enddate", "<", period().getDate("begindate")).toArray())) {
                priorPeriodIds.add(p.getLong("id"));
            }
        }
        return priorPeriodIds;
    }

    private static void addField(Set<String> fields, String field) {
        if (StringUtils.isNotEmpty(field)) {
            fields.add(field);
        }
    }

    /**
     * A DynamicObject is reduced to its primary key, and null or an empty string gives 0. Numbers
     * use longValue; anything else is parsed as a decimal string and throws NumberFormatException
     * if it is not numeric.
     */
    static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }
}
