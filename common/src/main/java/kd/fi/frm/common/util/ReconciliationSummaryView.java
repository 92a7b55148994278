/*
 * Converts a reconciliation task and its results into rows for two fixed layouts. The header is a
 * single row of progress, error and plan settings taken from the task. The body has one row per
 * non-null result: identifying and assist fields first, then a business amount, general-ledger
 * amount and difference for each data type. Each data type's column triple is placed by the type's
 * numeric value rather than by map order.
 */
package kd.fi.frm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizResultDetailModel;
import kd.fi.frm.common.model.bizdata.BizResultModel;
import kd.fi.frm.common.task.TaskInfo;

public class ReconciliationSummaryView extends AbstarctReconciliationView {

    /**
     * Must equal the length of headFieldNames (7), since the header value array is sized by it.
     */
    private static final int HEADERFIELDSIZE = 7;
    /**
     * Must equal the length of fieldNames (25), since each body value array is sized by it.
     */
    private static final int FIELDSIZE = 25;
    // 金额列起始位置，每种数据类型占业务、总账、差额三列
    private static final int FIXFIELDINDEX = 10;
    /**
     * A data type with value v fills columns 10+3v to 12+3v. Value 0 gives init_app, init_gl and
     * init_diff (10 to 12), and value 1 gives the openingbalance columns (13 to 15). Value 4 gives
     * the closingbalance columns (22 to 24), so only values 0 through 4 fit the 25 slots.
     */
    private static final int FIXFIELDINDEXSPAN = 3;
    // 对账任务进度信息
    private static final String[] headFieldNames =
        {"percent", "error", "execplan", "datarule", "reconamounttype", "balancebasis", "bizOrgIds"};
    /**
     * Types match headFieldNames by position.
     */
    private static final DataType[] headDataTypes = {DataType.IntegerType, DataType.StringType, DataType.LongType, DataType.LongType,
        DataType.IntegerType, DataType.IntegerType, DataType.StringType};

    // 对账结果概要分析信息
    private static final String[] fieldNames =
        {"status", "ruleid", "assisttype", "plandetailid", "account", "currency", "assist", "bizassist", "assit_app", "assist_gl",
            "init_app", "init_gl", "init_diff", "openingbalance_app", "openingbalance_gl", "openingbalance_diff", "debitamount_app",
            "debitamount_gl", "debitamount_diff", "creditamount_app", "creditamount_gl", "creditamount_diff", "closingbalance_app",
            "closingbalance_gl", "closingbalance_diff"};
    /**
     * Types match fieldNames by position; every column from index 10 onward holds a BigDecimal
     * amount.
     */
    private static final DataType[] dataTypes = {DataType.StringType, DataType.StringType, DataType.IntegerType, DataType.LongType,
        DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType,
        DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType,
        DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType,
        DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType};

    /**
     * 进度RowMeta
     */
    @Override
    public RowMeta getReconHeaderRowMeta() {
        return RowMetaFactory.createRowMeta(headFieldNames, headDataTypes);
    }

    /**
     * 对账周期概要分析RowMeta
     */
    @Override
    public RowMeta getReconBodyRowMeta() {
        return RowMetaFactory.createRowMeta(fieldNames, dataTypes);
    }

    /**
     * 进度结果1Row
     */
    @Override
    public List<Row> viewModelConvertToHeaderRow(String appId, List<BizResultModel> reconResult, TaskInfo taskInfo) {
        // A null result list yields no header row, even though the header itself is built only
        // from taskInfo.
        if (reconResult == null) {
            return new ArrayList<>(0);
        }
        RowMeta rowMeta = this.getReconHeaderRowMeta();
        List<Row> cacheRows = new ArrayList<>(1);
        Object[] values = new Object[HEADERFIELDSIZE];
        values[0] = taskInfo.getPercent();
        // The error is an array, and only its second element is shown; no error gives an empty
        // string.
        values[1] = (taskInfo.getError() == null) ? "" : (taskInfo.getError())[1];
        values[2] = taskInfo.getPlanId();
        values[3] = taskInfo.getDataRuleId();
        values[4] = taskInfo.getReconAmountType();
        values[5] = taskInfo.getBalanceBasis();
        Set<Long> bizOrgIds = taskInfo.getBizOrgIds();
        StringBuilder stringBuilder = new StringBuilder();
        if (bizOrgIds != null && bizOrgIds.size() > 0) {
            for (Long bizOrgId : bizOrgIds) {
                stringBuilder.append(bizOrgId).append(',');
            }
        }
        // The loop leaves a trailing comma that is cut off here, so ids {5, 7} become "5,7". With
        // no ids the builder is empty and the column is "".
        if (stringBuilder.length() == 0) {
            values[6] = stringBuilder.toString();
        } else {
            values[6] = stringBuilder.substring(0, stringBuilder.length() - 1);
        }
        cacheRows.add(RowFactory.createRow(rowMeta, values));
        return cacheRows;
    }

    /**
     * 构造对账结果分行信息List<Row>，用来缓存有结果的记录
     */
    @Override
    public List<Row> viewModelConvertToBodyRow(String appId, List<BizResultModel> reconResult, TaskInfo taskInfo) {
        if (reconResult == null) {
            return new ArrayList<>(0);
        }
        RowMeta rowMeta = this.getReconBodyRowMeta();
        List<Row> cacheRows = new ArrayList<>(1);
        int rowSize = reconResult.size();
        Object[] values = null;
        BizResultModel rowData = null;
        BizResultDetailModel eachAmount = null;
        // Null results are skipped, so the returned list can be shorter than reconResult.
        for (int j = 0; j < rowSize; j++) {// 遍历结果
            rowData = reconResult.get(j);
            if (rowData == null) {
                continue;
            }
            values = new Object[FIELDSIZE];
            values[0] = rowData.getStatus();// status
            values[1] = rowData.getRuleStr();// ruleid
            // With no assist type, both assisttype and plandetailid stay null.
            if (rowData.getAssistType() != null) {
                values[2] = rowData.getAssistType().getValue();// assisttype
                values[3] = rowData.getPlanDetailId();// plandetailid
            }

            Set<Long> accounts = rowData.getAccountIds();
            // A null or empty account set leaves the account column null; otherwise ids are joined
            // with commas.
            if (!CollectionUtils.isEmpty(accounts)) {
                values[4] = StringUtils.join(accounts.toArray(new Long[0]), ",");// account
            }
            values[5] = rowData.getCurrencyId();// currency

            Map<String, Set<String>> glAssist = rowData.getAssistMap();
            if (!CollectionUtils.isEmpty(glAssist)) {
                // Both assist maps are stored as JSON strings, and left null when empty.
                values[6] = SerializationUtils.toJsonString(glAssist);// assist
            }
            Map<String, Set<String>> bizAssist = rowData.getBizAssistMap4Desc();
            if (!CollectionUtils.isEmpty(bizAssist)) {
                values[7] = SerializationUtils.toJsonString(bizAssist);// bizassist
            }
            values[8] = rowData.getBizAssistStr();
            values[9] = rowData.getAssistStr();

            BigDecimal bizAmount = BigDecimal.ZERO, glAmount = BigDecimal.ZERO;
            BizDataTypeEnum dataType = null;
            Map<BizDataTypeEnum, BizResultDetailModel> detail = rowData.getDetail();
            int index = 0;
            // Each detail entry fills only its own three columns, so data types missing from the
            // map leave their amounts null rather than zero.
            for (Map.Entry<BizDataTypeEnum, BizResultDetailModel> detailEntry : detail.entrySet()) {
                eachAmount = detailEntry.getValue();
                bizAmount = eachAmount.getBizAmount();
                glAmount = eachAmount.getGlAmount();
                dataType = detailEntry.getKey();
                index = FIXFIELDINDEX + dataType.getValue() * FIXFIELDINDEXSPAN;
                values[index] = bizAmount;
                values[index + 1] = glAmount;
                // The difference is business minus general ledger, so business 100 and ledger 80
                // give 20.
                values[index + 2] = bizAmount.subtract(glAmount);
            }
            cacheRows.add(RowFactory.createRow(rowMeta, values));
        }
        return cacheRows;
    }

}
