/*
 * Picks a relation service by source entity and runs it. Cash and bank journals go to CASService,
 * ar/ap journals to ArapService, and anything else to DaptrackerService. It then drops every row
 * whose voucherid is part of an effective reverse-relation pair among the vouchers of the
 * accounting org and period. In analyze mode with a positive analyze voucher id, it further keeps
 * only that voucher. The reverse-relation set is cached locally per period and org, so the queries
 * run once per key.
 */
package kd.fi.frm.common.relation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.fi.frm.common.cache.gl.CacheKey;
import kd.fi.frm.common.cache.gl.CacheModule;
import kd.fi.frm.common.cache.gl.LocalCacheHelper;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.util.FrmQueryServiceHelper;

public class RelationServiceAdaptor {

    public static DataSet getRelation(ReconciliationParamModel paramModel, RelationParam param) {
        FrmLogger frmLogger = paramModel.getFrmLogger();

        IRelationService service = null;

        String entity = param.getSourceEntity();
        // Names are compared case-insensitively. A null entity matches neither check and falls
        // through to DaptrackerService.
        if (isCAS(entity)) {
            service = new CASService(frmLogger);
        } else if (isArap(entity)) {
            service = new ArapService(frmLogger);
        } else {// 其它模块
            service = new DaptrackerService(frmLogger);
        }

        DataSet ds = service.getRelation(param);

        // One map supplies both filter variables, var and var2.
        Map<String, Object> filterParams = new HashMap<>(2);

        // 反关联凭证
        Set<Long> reverseVoucherIds = getReverRelation(frmLogger, param.getPeriodId(), param.getAcctOrgId());
        if (paramModel.isAnalyzeMode() && !reverseVoucherIds.isEmpty()) {
            paramModel.log("reverRelation: " + reverseVoucherIds);
        }
        filterParams.put("var", reverseVoucherIds);

        // Rows linked to either side of a reverse pair are removed.
        DataSet relationDs = ds.filter("(voucherid not in var)", filterParams);
        // An analyze voucher id of 0 or less leaves the rows unfiltered.
        if (paramModel.isAnalyzeMode() && paramModel.getAnalyzeVoucherId() > 0) {
            filterParams.put("var2", paramModel.getAnalyzeVoucherId());
            relationDs = relationDs.filter("(voucherid = var2)", filterParams);
        }
        return relationDs;
    }

    // 是否应收应付
    public static boolean isArap(String entity) {
        return "ar_journal".equalsIgnoreCase(entity)
                || "ap_journal".equalsIgnoreCase(entity);
    }

    // 是否现金日记账
    public static boolean isCAS(String entity) {
        return "cas_bankjournal".equalsIgnoreCase(entity)
                || "cas_cashjournal".equalsIgnoreCase(entity);
    }

    /**
     * 获取反写凭证
     */
    public static Set<Long> getReverRelation(FrmLogger frmLogger, Long periodId, Long orgId) {
        // For example, period 3 and org 10 give "3_10". A null id becomes the text "null" in the
        // key.
        String cacheKey = periodId + "_" + orgId;
        CacheKey key = CacheKey.getCacheKey(CacheModule.aiReconBaseData, cacheKey);
        Set<Long> relationVchIds = LocalCacheHelper.get(key, Set.class);
        if (relationVchIds == null) {
            relationVchIds = new HashSet<>(20);
            // 反写关系
            QFilter effectiveFilter = new QFilter("iseffective", "=", true);
            // Every effective pair is loaded here, and the joins below limit them to this org and
            // period.
            try (DataSet relationDataSet = FrmQueryServiceHelper.queryDataSet(frmLogger, "gl_reverserelation", "gl_reverserelation", "srcentity,targentity", new QFilter[]{effectiveFilter}, null)) {
                QFilter orgFilter = new QFilter("org", "=", orgId);
                QFilter periodIdFilter = new QFilter("period.id", "=", periodId);
                QFilter statusFilter = new QFilter("billstatus", "in", new String[]{"B", "C"});
                DataSet vchDataSet = FrmQueryServiceHelper.queryDataSet(frmLogger, "gl_voucher" + System.currentTimeMillis(), "gl_voucher", "id", new QFilter[]{orgFilter, periodIdFilter, statusFilter}, null);

                // The join uses a copy so that vchDataSet can still feed the second join.
                JoinDataSet srcIds = relationDataSet.join(vchDataSet.copy(), JoinType.INNER).on("srcentity", "id").select(new String[]{"targentity", "srcentity"});
                // A pair is kept only if both srcentity and targentity are vouchers of the period.
                // For example, pair (100, 200) adds both 100 and 200.
                JoinDataSet destIds = srcIds.finish().join(vchDataSet, JoinType.INNER).on("targentity", "id").select(new String[]{"targentity", "srcentity"});

                DataSet ds = destIds.finish();
                Row row = null;
                while (ds.hasNext()) {
                    row = ds.next();
                    relationVchIds.add(row.getLong("targentity"));
                    relationVchIds.add(row.getLong("srcentity"));
                }
                // The two sets are closed here, while relationDataSet is closed by the try block.
                ds.close();
                vchDataSet.close();
            }
            // An empty set is cached as well, so a later call with the same key returns it without
            // querying again.
            LocalCacheHelper.put(key, relationVchIds);
        }
        return relationVchIds;
    }

}
