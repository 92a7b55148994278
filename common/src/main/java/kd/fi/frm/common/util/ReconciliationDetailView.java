/*
 * Turns reconciliation detail models into rows of an 18-column body layout for the algo row
 * framework. The body metadata comes from two parallel arrays of names and types. convertToRows
 * fills each row's values in that same positional order, and it uses a voucher type name map so
 * the voucher number column can hold a display number.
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.frm.common.model.bizdata.BizResultModel;
import kd.fi.frm.common.model2.GLDataParam3Model;
import kd.fi.frm.common.task.TaskInfo;

public class ReconciliationDetailView extends AbstarctReconciliationView {

	/**
	 * Column names in row order. Each index must line up with the type at the same index in
	 * dataTypes and with the value order in convertToRows, so a new column needs a matching entry
	 * in all three places.
	 */
	private static final String[] fieldNames = new String[] { "id", "entryid", "billorg", "billentity", "entryname", "billno", "billid", "billassist", "billamount", "bizdc", "acctnum", "vchid", "vchno", "sourcetype", "dc", "bizamt", "glamt", "diff" };

	/**
	 * Column types, parallel to fieldNames: the two ids and vchid are longs, the four amount
	 * columns (billamount, bizamt, glamt, diff) are BigDecimal, and the rest are strings.
	 */
	private static final DataType[] dataTypes = new DataType[] { DataType.LongType, DataType.LongType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.BigDecimalType, DataType.StringType, DataType.StringType, DataType.LongType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType };

	@Override
	public RowMeta getReconHeaderRowMeta() {
		return null;
	}

	@Override
	public RowMeta getReconBodyRowMeta() {
		// A new RowMeta is built from the static arrays on every call.
		return RowMetaFactory.createRowMeta(fieldNames, dataTypes);
	}

	@Override
	public List<Row> viewModelConvertToHeaderRow(String appId, List<BizResultModel> reconResult, TaskInfo taskInfo) {
		return null;
	}

	@Override
	public List<Row> viewModelConvertToBodyRow(String appId, List<BizResultModel> reconResult, TaskInfo taskInfo) {
		if (reconResult == null) {
			return new ArrayList<>(0);
		}
		return new ArrayList<>(1);
	}

	/**
	 * Builds one body row per model, in list order. A null or empty list returns an empty list.
	 * Voucher type names are read from the cache once, before the loop.
	 */
	public List<Row> convertToRows(List<GLDataParam3Model> totalResult) {
		if (CollectionUtils.isEmpty(totalResult)) {
			return new ArrayList<>(0);
		}
		RowMeta rowMeta = getReconBodyRowMeta();
		int rowSize = totalResult.size();

		List<Row> cacheRows = new ArrayList<>(rowSize);
		// No filter is passed, so every cached voucher type is returned, keyed by primary key,
		// with only id and name loaded.
		Map<Object, DynamicObject> voucherTypes = BusinessDataServiceHelper.loadFromCache("gl_vouchertype", "id,name", null);
		Map<String, String> voucherIdNameMap = new HashMap<>(voucherTypes.size());
		for (Map.Entry<Object, DynamicObject> entry : voucherTypes.entrySet()) {
			// Keys are turned into strings so the model can look names up by a string voucher type
			// id; the name is the value for the current locale.
			voucherIdNameMap.put(String.valueOf(entry.getKey()), entry.getValue().getLocaleString("name").getLocaleValue());
		}
		for (GLDataParam3Model dataParam3Model : totalResult) {
			Object[] values = new Object[fieldNames.length];
			// i advances once per column, so after the last assignment it equals
			// fieldNames.length, which is 18.
			int i = 0;

			values[i++] = dataParam3Model.getId();
			values[i++] = dataParam3Model.getEntryId();
			values[i++] = dataParam3Model.getBillOrg();
			values[i++] = dataParam3Model.getBillEntity();
			values[i++] = dataParam3Model.getEntryName();
			values[i++] = dataParam3Model.getBillNo();
			values[i++] = dataParam3Model.getBillId();
			values[i++] = dataParam3Model.getBillAssist();
			values[i++] = dataParam3Model.getBillAmount();
			values[i++] = dataParam3Model.getBizDc();
			values[i++] = dataParam3Model.getAcctNum();
			values[i++] = dataParam3Model.getVchId();
			// The vchno column holds a display number that the model derives from its voucher type
			// id and the id-to-name map.
			values[i++] = dataParam3Model.vchShowNoByVoucherType(dataParam3Model.getVoucherType(), voucherIdNameMap);
			values[i++] = dataParam3Model.getSourceType();
			values[i++] = dataParam3Model.getDc();
			values[i++] = dataParam3Model.getBizAmt();
			values[i++] = dataParam3Model.getGlamt();
			values[i++] = dataParam3Model.getDiff();

			cacheRows.add(RowFactory.createRow(rowMeta, values));
		}
		return cacheRows;
	}

}
