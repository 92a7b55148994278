/*
 * Shows the reconciliation detail rows of one task page by page, reading them from an Algo cached
 * data set whose id is kept in the application result cache under the task id. Paging requests go
 * through setPageRows and onFetchPageData, which clamp the page, fill the model's entry rows
 * through fillEntry and record start row, page size and total count in the entity state.
 * getEntryDataEntities builds the same kind of row for any index range without adding it to the
 * model. All three readers take the cached columns by position, so they depend on one fixed column
 * order, and each resolves account ids in one batch through the account cache.
 */
package kd.fi.frm.formplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.task.TaskInfo;

/**
 *  大数据量 gridcontrol
 */
public class ReconDetailBigDataGridControl extends EntryGrid {

	/**
	 * Both values key the task cache, and taskId also keys the result cache, so only the
	 * two-argument constructor gives the data methods a task to read.
	 */
	private String batchNo;
	private String taskId;

	public ReconDetailBigDataGridControl() {
		super();
	}

	public ReconDetailBigDataGridControl(String batchNo, String taskId) {
		super();
		this.batchNo = batchNo;
		this.taskId = taskId;
	}

    /**
     * Reloads the current page at the new size first, and only after onFetchPageData returns true
     * does it fire the pager event, store the size and rebind the grid.
     */
    @Override
    public void setPageRows(int rows) {
        AbstractGrid.GridState state = this.getEntryState();
        if (state != null && this.onFetchPageData(state.getCurrentPageIndex(), rows)) {
            firePagerClick(state.getCurrentPageIndex(), rows);
            state.setPageRows(rows);
			// Rebinding after the state update lets the grid show the rows that onFetchPageData
			// just put in the model.
			this.bindData(null);
        }
    }

	/**
	 * Returns detached row objects for the cached rows from startIndex up to but not including
	 * endIndex. For example 20 and 30 read 10 rows, while a range past the end gives an empty
	 * array.
	 */
	protected DynamicObject[] getEntryDataEntities(int startIndex, int endIndex) {
		/// 获取查询结果
		String cacheId = AppCacheHelper.getResultCache("ai_gldata3_resultCache_" + taskId);
		// 获取任务信息
		String taskCache = AppCacheHelper.getTaskCache(batchNo, taskId);
		TaskInfo taskInfo = SerializationUtils.deSerializeFromBase64(taskCache);
		String err[] = taskInfo.getError();
		// An id stored as the text "null" counts as missing, the same as an empty one, and then
		// the task's error text in err[1] is shown if the task has one.
		if ("null".equals(cacheId) || StringUtils.isEmpty(cacheId)) {
			if (null != err) {
				this.getView().showErrMessage("", err[1]);
			}
			return new DynamicObject[0];
		}

		CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
		// getList takes a start row and a row count, so the count is the width of the requested
		// range.
		List<Row> resultList = cacheDataSet.getList(startIndex, endIndex - startIndex);
		if (resultList.size() == 0) {
			return new DynamicObject[0];
		}
		// Account ids are gathered first so that all accounts on the page load in one cache call.
		// Each acctnum value must be numeric text, or Long.parseLong throws.
		Set<Long> acctIds = new HashSet<>(resultList.size());
		String acctId = null;
		for (Row row : resultList) {
			acctId = row.getString("acctnum");
			if (StringUtils.isNotEmpty(acctId)) {
				acctIds.add(Long.parseLong(acctId));
			}
		}
		// The returned map is keyed by account id, and rows look their account up in it by the
		// parsed number.
		Map<Object, DynamicObject> acctMaps = BusinessDataServiceHelper.loadFromCache(
				"bd_accountview", new QFilter("id", "in", acctIds).toArray());
		List<DynamicObject> datas = new ArrayList<>(resultList.size());
		DynamicObjectCollection rows = this.getModel()
				.getEntryEntity(this.getKey());
		DynamicObjectType rowType = rows.getDynamicObjectType();
		// Each value is read by position in the cached row, so the assignments below must keep the
		// data set's column order. The account is at position 10 and is followed by the voucher
		// columns.
		for (Row item : resultList) {
			int index = 0;
			DynamicObject row = rowType.createInstance();
			// 业务单据唯一条目ID
			row.set("id", item.get(index++));
			// 业务单据分录ID
			row.set("entryid", item.get(index++));
			// 核算组织
			row.set("billorg", item.get(index++));
			// 业务单据标志
			row.set("billentity", item.get(index++));
			// 业务单据名称
			row.set("entryname", item.get(index++));
			// 业务单据编号
			row.set("billno", item.get(index++));
			// 业务单据ID
			row.set("billid", item.get(index++));
			// 业务单据辅助核算项
			row.set("billassist", item.get(index++));
			// 业务单据金额
			row.set("billamount", item.get(index++));
			// 业务单据方向
			row.set("bizdc", item.get(index++));
			// 科目
			String acctNum = item.getString(index++);
			DynamicObject acctObj = null;
			// A row keeps an account only when it has a voucher id, so rows without a voucher show
			// an empty account even when an account number is cached.
			if (item.getString("vchid") != null && StringUtils.isNotEmpty(acctNum)) {
				acctObj = acctMaps.get(Long.parseLong(acctNum));
			}
			row.set("acctnum", acctObj);
			// 凭证id
			row.set("vchid", item.get(index++));
			// 凭证号
			row.set("vchno", item.get(index++));
			// 凭证来源
			row.set("sourcetype", item.get(index++));
			// 凭证方向
			row.set("dc", item.get(index++));
			// 原币金额
			row.set("bizamt", item.get(index++));
			// 本位币
			row.set("currency", this.getModel().getValue("basecurrency"));
			// 本位币金额
			row.set("glamt", item.get(index++));
			// 差异金额
			row.set("diff", item.get(index++));
			// createInstance builds a row of the grid's type that is not added to the model, so
			// the model's entry rows stay as they are.
			datas.add(row);
		}
		return datas.toArray(new DynamicObject[0]);
	}

	/**
	 * 获取当前表格页的数据
	 * @param pageIndex
	 * @param pageRows
	 * @return 
	 */
	protected boolean onFetchPageData(int pageIndex, int pageRows) {
		// The bill object is read up front because its entity state receives the paging figures at
		// the end of this method.
		DynamicObject billObj = this.getModel().getDataEntity(true);
		if (this.getModel().getDataChanged()) {
		}

		/// 获取查询结果
		String cacheId = AppCacheHelper.getResultCache("ai_gldata3_resultCache_" + taskId);
		// 获取任务信息
		String taskCache = AppCacheHelper.getTaskCache(batchNo, taskId);
		TaskInfo taskInfo = SerializationUtils.deSerializeFromBase64(taskCache);
		String err[] = taskInfo.getError();
		if ("null".equals(cacheId) || StringUtils.isEmpty(cacheId)) {
			if (null != err) {
				this.getView().showErrMessage("", err[1]); 
			}
			// Returning true when no result is cached still lets setPageRows store the size and
			// rebind, which shows an empty grid.
			return true;
		}

		CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
		DynamicObjectCollection rows = this.getModel()
				.getEntryEntity(this.getKey());
		// Clearing first keeps rows from an earlier page out of the grid, even if the fill below
		// adds none.
		rows.clear();
		int totalRowCount = cacheDataSet.getRowCount();
		// Example: 25 rows at 10 per page give 3 pages. A request for page 5 is moved to page 3,
		// which starts at row 20. No rows still give one empty page.
		int totalPageCount = Math.max(1, (int) Math.ceil(totalRowCount / (float) pageRows));
		if (pageIndex > totalPageCount) {
			pageIndex = totalPageCount;
		}
		// Page indexes start at 1, so page 1 starts at row 0 and page 3 at 10 rows per page starts
		// at row 20.
		int startRowIndex = (pageIndex - 1) * pageRows;
		this.getEntryState().setCurrentPageIndex(pageIndex);
		this.getEntryState().setPageRows(pageRows);

		// The last page may return fewer rows than pageRows, for example 5 of 10 when 25 rows are
		// cached.
		List<Row> resultList = cacheDataSet.getList(startRowIndex, pageRows);
		this.fillEntry(resultList);

		// These three values tell the grid where the page starts, how big it is and how many rows
		// there are in all, which it needs to draw the pager.
		billObj.getDataEntityState().setEntryStartRowIndex(this.getKey(), startRowIndex);
		billObj.getDataEntityState().setEntryPageSize(this.getKey(), pageRows);
		billObj.getDataEntityState().setEntryRowCount(this.getKey(), totalRowCount);

		return true;
	}

	/**
	 * 填充单据体
	 * @param resultList API查询结果集
	 */
	private void fillEntry(List<Row> resultList) {
		// A null list leaves the entry rows unchanged, while an empty list clears them.
		if (resultList == null) {
			return;
		}
		Set<Long> acctIds = new HashSet<>(resultList.size());
		String acctId = null;
		for (Row row : resultList) {
			acctId = row.getString("acctnum");
			if (StringUtils.isNotEmpty(acctId)) {
				acctIds.add(Long.parseLong(acctId));
			}
		}
		Map<Object, DynamicObject> acctMaps = BusinessDataServiceHelper.loadFromCache(
				"bd_accountview", new QFilter("id", "in", acctIds).toArray());
		DynamicObjectCollection rows = this.getModel()
				.getEntryEntity(this.getKey());
		rows.clear();
		for (Row item : resultList) {
			int index = 0;
			// addNew appends each row to the model's entry collection, which is how the page
			// becomes visible, unlike the detached rows in getEntryDataEntities.
			DynamicObject row = rows.addNew();
			// 业务单据唯一条目ID
			row.set("id", item.get(index++));
			// 业务单据分录ID
			row.set("entryid", item.get(index++));
			// 核算组织
			row.set("billorg", item.get(index++));
			// 业务单据标志
			row.set("billentity", item.get(index++));
			// 业务单据名称
			row.set("entryname", item.get(index++));
			// 业务单据编号
			row.set("billno", item.get(index++));
			// 业务单据id
			row.set("billid", item.get(index++));
			// 业务单据辅助核算项
			row.set("billassist", item.get(index++));
			// 业务单据原币金额
			row.set("billamount", item.get(index++));
			// 业务单据方向
			row.set("bizdc", item.get(index++));
			// 科目
			String acctNum = item.getString(index++);
			DynamicObject acctObj = null;
			// Same rule as in getEntryDataEntities: the account is filled only for rows whose
			// voucher id column is not null.
			if (item.getString("vchid") != null && StringUtils.isNotEmpty(acctNum)) {
				acctObj = acctMaps.get(Long.parseLong(acctNum));
			}
			row.set("acctnum", acctObj);
			// 凭证id
			row.set("vchid", item.get(index++));
			// 凭证号
			row.set("vchno", item.get(index++));
			// 凭证来源
			row.set("sourcetype", item.get(index++));
			// 凭证方向
			row.set("dc", item.get(index++));
			// 原币金额
			row.set("bizamt", item.get(index++));
			// 本位币
			row.set("currency", this.getModel().getValue("basecurrency"));
			// 本位币金额
			row.set("glamt", item.get(index++));
			// 差异金额
			row.set("diff", item.get(index++));
		}
	}

}
