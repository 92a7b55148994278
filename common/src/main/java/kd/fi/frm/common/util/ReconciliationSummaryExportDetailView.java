/*
 * Turns a preset map of value arrays into rows in a nine-column detail layout, replacing the
 * parent's summary layout. The columns are entity name, bill id, entry id, bill number and five
 * amounts. setDataMap must be called before viewModelConvertToBodyRow. That method ignores its
 * arguments and emits one row per map entry, in the map's iteration order.
 */
package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.dataset.RowFactory;
import kd.fi.frm.common.model.bizdata.BizResultModel;
import kd.fi.frm.common.task.TaskInfo;

/**
 * 仅导出账表明细
 * 
 */
public class ReconciliationSummaryExportDetailView extends ReconciliationSummaryView {
    /**
     * Each value array must line up with the nine columns of getReconBodyRowMeta, position by
     * position. The map keys are never read when building rows.
     */
    private Map<String, Object[]> dataMap;

    public ReconciliationSummaryExportDetailView() {
    }

    @Override
    public RowMeta getReconBodyRowMeta() {
        String fieldnames = "entityName,billId,entryId,billNo,init,periodStart,debit,credit,close";
        String[] fieldNames = fieldnames.split(",");
        // One type per field name, in the same order: two strings around two longs, then five
        // BigDecimal amounts.
        DataType[] dataTypes = new DataType[] { DataType.StringType, DataType.LongType, DataType.LongType, DataType.StringType,
            DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType };
        return RowMetaFactory.createRowMeta(fieldNames, dataTypes);
    }

    @Override
    public List<Row> viewModelConvertToBodyRow(String appId, List<BizResultModel> reconResult, TaskInfo taskInfo) {
        String fieldnames = "entityName,billId,entryId,billNo,init,periodStart,debit,credit,close";
        String[] fieldNames = fieldnames.split(",");
        DataType[] dataTypes = new DataType[] { DataType.StringType, DataType.LongType, DataType.LongType, DataType.StringType,
            DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType };
        RowMeta rowMeta = RowMetaFactory.createRowMeta(fieldNames, dataTypes);
        // appId, reconResult and taskInfo are not read here, so the output depends only on the map
        // passed to setDataMap.
        List<Row> cacheRows = new ArrayList<>(dataMap.size());
        Object[] value = null;
        for (Map.Entry<String, Object[]> entry : dataMap.entrySet()) {
            value = entry.getValue();
            cacheRows.add(RowFactory.createRow(rowMeta, value));
        }
        return cacheRows;
    }

    public void setDataMap(Map<String, Object[]> dataMap) {
        this.dataMap = dataMap;
    }
}
