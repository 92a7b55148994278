/*
 * Compares, for each detail of a reconciliation plan, business amounts summed by BizDataService
 * with ledger balances from GLDataService, and caches the outcome as row data sets keyed by task
 * id. doExecute walks the plan details in order, timing each through TaskDao, and reconcile builds
 * the rows of one detail. row creates a row on first use of a dimension combination, and addExport
 * collects per-bill amounts when export detail is requested. Subclasses narrow the run by
 * overriding dataTypes, which fixes the amount columns every row gets. Pass or fail is decided
 * only after the loop, then writeResult fills the body cache and, when the view has one, the
 * header cache.
 */
package kd.fi.frm.mservice.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.BalanceBasisEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataKey;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataResult;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizResultDetailModel;
import kd.fi.frm.common.model.bizdata.BizResultModel;
import kd.fi.frm.common.model.gldata.GLDataKey;
import kd.fi.frm.common.model.gldata.GLDataValue;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.util.AbstarctReconciliationView;
import kd.fi.frm.common.util.MapUtil;
import kd.fi.frm.common.util.ReconciliationAmountTypeUtil;
import kd.fi.frm.common.util.ReconciliationSummaryExportDetailView;
import kd.fi.frm.common.util.ReconciliationViewFactory;
import kd.fi.frm.mservice.bizdata.BizBillDetail;
import kd.fi.frm.mservice.bizdata.BizDataService;
import kd.fi.frm.mservice.gldata.GLDataService;

/**
 * 期末对账：按方案明细取业务金额与总账余额，按平衡依据比较，结果写入汇总表缓存。
 * 科目模型每个明细一行；核算维度与基础资料模型按总账核算维度组合分行。
 */
public class ReconciliationPeriodCloseService extends AbstractReconciliationService {

    public ReconciliationPeriodCloseService(ReconciliationParamModel paramModel) {
        super(paramModel);
    }

    /**
     * The plan's reconciliation amount type picks the amount columns; business sums of any other
     * type are dropped in reconcile.
     */
    protected Set<Integer> dataTypes() {
        return BizDataTypeEnum.getClosePeriodTypesByReconAmountType(planModel.getReconAmountType());
    }

    @Override
    protected void doExecute() {
        Set<Integer> types = dataTypes();
        GLDataService glService = new GLDataService(paramModel, orgId, bookTypeId, periodId, planModel.getAccoutTableId());
        // Null means no export; a LinkedHashMap keeps bills in the order first met.
        Map<String, Object[]> exportMap = paramModel.isExportDetail() ? new LinkedHashMap<>() : null;
        List<BizResultModel> results = new ArrayList<>();
        List<BizReconPlanDetailModel> details = planModel.getDetail();
        // A plan without a balance basis is checked on all amounts.
        BalanceBasisEnum basis = planModel.getBalanceBasis() == null ? BalanceBasisEnum.ALL : planModel.getBalanceBasis();
        // 任务分录：方案明细及其取数规则，供任务监控查看各自耗时
        TaskDao.updateTask(taskInfo.getId(), orgId, planModel, paramModel, dataRule);
        for (int i = 0; i < details.size(); i++) {
            if (isStopped()) {
                // 仅状态对账已未对平时（CheckSttopUtil）不再取后续明细，结果照写
                if (TaskDao.isTaskOver(taskInfo)) {
                    paramModel.log("task stopped");
                    // Returning here skips writeResult, so a task already over gets no result
                    // cache at all.
                    return;
                }
                break;
            }
            TaskDao.startExecutePlanEntry(taskInfo.getId(), details.get(i).getId());
            List<BizResultModel> rows = reconcile(details.get(i), types, glService, exportMap);
            TaskDao.finishExecutePlanEntry(taskInfo.getId(), details.get(i).getId());
            results.addAll(rows);
            // In status-only mode the cached task status turns to fail as soon as one detail shows
            // a difference, before the run ends; here and below a true from amountEqualCheck
            // counts as a difference.
            if (paramModel.getDataType() == DataTypeEnum.OnlyStatus
                    && rows.stream().anyMatch(r -> ReconciliationAmountTypeUtil.amountEqualCheck(paramModel.isInit(), r.getDetail(), basis))) {
                AppCacheHelper.updateTaskStatus(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()), ReconcilationResultEnum.fail, "0", null, null, null);
            }
            progress(i + 1, details.size());
        }
        // Starts true, so a run whose details yield no rows ends as Pass; a single differing row
        // fails the whole task.
        boolean pass = true;
        for (BizResultModel result : results) {
            boolean differ = ReconciliationAmountTypeUtil.amountEqualCheck(paramModel.isInit(), result.getDetail(), basis);
            result.setCode(differ ? ReconcilationResultEnum.fail : ReconcilationResultEnum.Pass);
            pass &= !differ;
        }
        taskInfo.setCode(pass ? ReconcilationResultEnum.Pass : ReconcilationResultEnum.fail);
        taskInfo.setStatus(pass ? "1" : "0");
        // The export rows go under their own cache key, so they do not replace the summary body
        // that writeResult writes.
        if (exportMap != null) {
            ReconciliationSummaryExportDetailView view = new ReconciliationSummaryExportDetailView();
            view.setDataMap(exportMap);
            AppCacheHelper.putResultCache("fi_ai_rec_body_syncresult_exportDetail_" + taskInfo.getId(),
                    cacheRows(view, view.viewModelConvertToBodyRow(appId, results, taskInfo), "exportDetail"));
        }
        writeResult(results);
    }

    /**
     * Rows are keyed by their dimension map, compared by content, so a ledger balance and a
     * business sum with the same entities and ids meet on one row. For the Acct assist type every
     * key is the empty map, giving one row per detail; otherwise rows follow the ledger's flex
     * dimension combinations. Ledger amounts are added first, then each business data param is
     * summed and merged in; a row met on one side only keeps the other side's starting amount.
     */
    private List<BizResultModel> reconcile(BizReconPlanDetailModel detail, Set<Integer> types, GLDataService glService, Map<String, Object[]> exportMap) {
        Map<Map<String, Set<String>>, BizResultModel> rows = new LinkedHashMap<>();
        boolean byDim = detail.getAssistType() != AssistTypeEnum.Acct;
        Set<String> dimEntities = new HashSet<>(detail.getAssistAcctTypeList());
        for (Map.Entry<GLDataKey, GLDataValue> gl : glService.balances(detail).entrySet()) {
            BizResultModel row = row(rows, detail, byDim ? gl.getKey().getFlexDimDataMap() : new HashMap<>(), types);
            for (Map.Entry<BizDataTypeEnum, BizResultDetailModel> amount : row.getDetail().entrySet()) {
                // Each balance adds its amount for every column type, so several balances with
                // equal dimensions accumulate on one row.
                amount.getValue().setGlAmount(amount.getValue().getGlAmount().add(GLDataService.amountOf(gl.getValue(), amount.getKey())));
            }
        }
        Map<String, Set<Object>> exportRange = MapUtil.str2SetMap(paramModel.getExportBizAssist());
        for (BizDataParam param : bizDataParams(detail)) {
            // Rule entries are marked started and finished around the sum so each rule's duration
            // is recorded on its task entry.
            param.getSourceConfigs().forEach(c -> TaskDao.startExecuteRuleEntry(taskInfo.getId(), c.getRuleEntryId(), c.getTaskEntryId()));
            BizDataResult bizData = new BizDataService(param, paramModel, bizOrgIds, periodId).sum();
            param.getSourceConfigs().forEach(c -> TaskDao.finishExecuteRuleEntry(taskInfo.getId(), c.getRuleEntryId(), c.getTaskEntryId(), null));
            for (Map.Entry<BizDataKey, BigDecimal> biz : bizData.getResultSum().entrySet()) {
                BizDataKey key = biz.getKey();
                // Skipping other types keeps the detail lookup below non-null, since row puts an
                // entry only for each type in types.
                if (!types.contains(key.getType().getValue())) {
                    continue;
                }
                Map<String, Set<String>> dims = new HashMap<>();
                if (byDim) {
                    key.getDimDataMap().forEach((entity, ids) -> {
                        // A business dimension is kept only if the plan detail lists its entity
                        // and its ids do not include "0"; dropped dimensions move the sum to a
                        // coarser row, e.g. a key whose only entity holds {"0"} lands on the row
                        // keyed by the empty map.
                        if (dimEntities.contains(entity) && !ids.contains("0")) {
                            dims.put(entity, ids);
                        }
                    });
                }
                BizResultModel row = row(rows, detail, dims, types);
                BizResultDetailModel amount = row.getDetail().get(key.getType());
                amount.setBizAmount(amount.getBizAmount().add(biz.getValue()));
                // Ids are added without duplicates and sorted after all params, giving a stable
                // order whatever order the data came in.
                for (Long ruleEntryId : key.getRuleEntryIds()) {
                    if (!row.getRuleEntryIds().contains(ruleEntryId)) {
                        row.getRuleEntryIds().add(ruleEntryId);
                    }
                }
                if (exportMap != null) {
                    addExport(exportMap, bizData.getResultDetail().get(key), exportRange);
                }
            }
        }
        for (BizResultModel row : rows.values()) {
            row.setAssistStr(describe(row.getAssistMap()));
            row.setBizAssistStr(describe(row.getBizAssistMap4Desc()));
            Collections.sort(row.getRuleEntryIds());
        }
        return new ArrayList<>(rows.values());
    }

    /**
     * Creates a row on first use of dims, with the detail's accounts, the currency and one fresh
     * amount detail per type; later calls with an equal map return that same row. A null or zero
     * currency parameter leaves the row without currency, and with empty dims the business assist
     * falls back to the detail's own biz assist map.
     */
    private BizResultModel row(Map<Map<String, Set<String>>, BizResultModel> rows, BizReconPlanDetailModel detail, Map<String, Set<String>> dims, Set<Integer> types) {
        return rows.computeIfAbsent(dims, k -> {
            BizResultModel row = new BizResultModel(detail);
            row.setAccountIds(detail.getAccountIds());
            Long currency = paramModel.getCurrency();
            row.setCurrencyId(currency == null || currency == 0L ? null : currency);
            row.addAssist(k);
            row.addBizAssist(k.isEmpty() ? detail.getBizAssistMap() : k);
            for (Integer type : types) {
                row.getDetail().put(BizDataTypeEnum.getEnum(type), new BizResultDetailModel());
            }
            return row;
        });
    }

    /**
     * Merges bill lines into one array per entity, bill id and entry id, skipping lines outside
     * range; each element must be a BizBillDetail. Slots 0 to 3 hold entity, bill id, entry id and
     * bill number, slots 4 to 8 the amount of type value 0 to 4, so type value 2 lands in slot 6
     * and a value above 4 overflows the array. The first line of a type fills its slot from null;
     * later ones are added.
     */
    private static void addExport(Map<String, Object[]> exportMap, List<?> details, Map<String, Set<Object>> range) {
        for (Object obj : details) {
            BizBillDetail d = (BizBillDetail) obj;
            if (!d.inRange(range)) {
                continue;
            }
            Object[] values = exportMap.computeIfAbsent(d.entity + "_" + d.billId + "_" + d.entryId,
                    k -> new Object[] {d.entity, d.billId, d.entryId, d.billNo, null, null, null, null, null});
            int index = 4 + d.type.getValue();
            values[index] = values[index] == null ? d.amount : ((BigDecimal) values[index]).add(d.amount);
        }
    }

    /**
     * Null results give an empty body. The view class follows the data type, and the header cache
     * is written only when that view defines header row meta.
     */
    @Override
    protected void writeResult(List<?> results) {
        @SuppressWarnings("unchecked")
        List<BizResultModel> rows = results == null ? new ArrayList<>(0) : (List<BizResultModel>) results;
        taskInfo.setPercent(100);
        String taskId = String.valueOf(taskInfo.getId());
        AbstarctReconciliationView view = ReconciliationViewFactory.getReconciliationView(paramModel.getDataType());
        AppCacheHelper.putResultCache("fi_ai_rec_body_syncresult_" + taskId, cacheRows(view, view.viewModelConvertToBodyRow(appId, rows, taskInfo), "body"));
        if (view.getReconHeaderRowMeta() != null) {
            AppCacheHelper.putResultCache("fi_ai_rec_header_syncresult_" + taskId,
                    view.cacheRowList(view.viewModelConvertToHeaderRow(appId, rows, taskInfo), view.getReconHeaderRowMeta(), "header"));
        }
    }
}
