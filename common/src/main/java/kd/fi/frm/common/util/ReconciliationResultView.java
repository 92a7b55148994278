/*
 * Turns a reconciliation task's progress into a single body row of seven columns for the algo row
 * framework. The status, error and code columns each hold a JSON object keyed by the task's app
 * id.
 */
package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.bizdata.BizResultModel;
import kd.fi.frm.common.task.TaskInfo;

public class ReconciliationResultView extends AbstarctReconciliationView {

	/**
	 * Sizes the value array, so it must equal the length of fieldNames and dataTypes.
	 */
	private static final int fieldSize = 7;

	private static final String[] fieldNames = new String[] { "seq", "orgid", "orgname", "percent", "status", "error", "code" };

	private static final DataType[] dataTypes = new DataType[] { DataType.IntegerType, DataType.LongType, DataType.StringType, DataType.IntegerType, DataType.StringType, DataType.StringType, DataType.StringType };

	@Override
	public RowMeta getReconHeaderRowMeta() {
		return null;
	}

	@Override
	public RowMeta getReconBodyRowMeta() {
		return RowMetaFactory.createRowMeta(fieldNames, dataTypes);
	}

	@Override
	public List<Row> viewModelConvertToHeaderRow(String appId, List<BizResultModel> reconResult, TaskInfo taskInfo) {
		return null;
	}

	@Override
	public List<Row> viewModelConvertToBodyRow(String appId, List<BizResultModel> reconResult, TaskInfo taskInfo) {

		// Only a null list is checked. Its contents are never read, and a non-null list yields
		// exactly one row built from taskInfo, which must not be null.
		if (reconResult == null) {
			return new ArrayList<>(0);
		}

		RowMeta rowMeta = getReconBodyRowMeta();
		List<Row> cacheRows = new ArrayList<>(1);

		Object[] values = new Object[fieldSize];
		// seq is fixed at 0 because only one row is produced.
		values[0] = 0;
		values[1] = taskInfo.getOrgId();
		values[2] = taskInfo.getOrgName();
		values[3] = taskInfo.getPercent();
		Map<String, String> statusMap = new HashMap<>(1);
		statusMap.put(taskInfo.getAppId(), taskInfo.getStatus());
		// For example, app id A with status S serializes to {"A":"S"}; the error array and the
		// result code are wrapped the same way.
		values[4] = SerializationUtils.toJsonString(statusMap);
		Map<String, String[]> errorMap = new HashMap<>(1);
		errorMap.put(taskInfo.getAppId(), taskInfo.getError());
		values[5] = SerializationUtils.toJsonString(errorMap);
		Map<String, ReconcilationResultEnum> codeMap = new HashMap<>(1);
		codeMap.put(taskInfo.getAppId(), taskInfo.getCode());
		values[6] = SerializationUtils.toJsonString(codeMap);

		cacheRows.add(RowFactory.createRow(rowMeta, values));
		return cacheRows;
	}


}
