/*
 * Base for reconciliation report views. Subclasses supply the header and body row layouts and turn
 * business result models into header and body rows. cacheRowList then stores such rows in a cached
 * data set and returns its id, so the rows can be read back later by that id.
 */
package kd.fi.frm.common.util;

import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.cache.CachedDataSetBuilder;
import kd.bos.util.ConfigurationUtil;
import kd.fi.frm.common.model.bizdata.BizResultModel;
import kd.fi.frm.common.task.TaskInfo;

public abstract class AbstarctReconciliationView implements ReconciliationView {
    //缓存分录数量
    private static final int PAGESIZE = 100000;

    /**
     * 报表的表头表结构
     */
    @Override
    public abstract RowMeta getReconHeaderRowMeta();

    /**
     * 报表的体表结构
     */
    @Override
    public abstract RowMeta getReconBodyRowMeta();

    /**
     * 报表对账结果viewModel转换为每一行数据明细，用于报表显示。
     *
     * @param bizResults 业务data明细
     */
    public abstract List<Row> viewModelConvertToHeaderRow(String batchNo, List<BizResultModel> bizResults, TaskInfo taskInfo);

    /**
     * 报表对账结果viewModel转换为每一行数据明细，用于报表显示。
     *
     * @param bizResults 业务data明细
     */
    public abstract List<Row> viewModelConvertToBodyRow(String batchNo, List<BizResultModel> bizResults, TaskInfo taskInfo);

    public String cacheRowList(List<Row> rows, RowMeta rowMeta, String type) {
        CacheHint cacheHint = new CacheHint();
        // Page size comes from the bos.billlist.pagesize setting, falling back to 100000 rows.
        cacheHint.setPageSize(ConfigurationUtil.getInteger("bos.billlist.pagesize", PAGESIZE));
        // Two hours, 7200 seconds, used as the cache timeout.
        int timeout = 2 * 60 * 60;
        cacheHint.setTimeout(timeout, TimeUnit.SECONDS);
        // The cache name joins the concrete subclass name and the type, e.g. a subclass View with
        // type header gives View.cacheAlgo.rows.header.
        CachedDataSetBuilder cacheBuilder = new CachedDataSetBuilder(rowMeta,
                cacheHint, this.getClass().getSimpleName() + ".cacheAlgo.rows" + "." + type);
        cacheBuilder.append(rows.iterator());
        CachedDataSet cds = cacheBuilder.build();
        return cds.getCacheId();
    }
}
