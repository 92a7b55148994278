/*
 * Runs a reconciliation detail result page. It starts a background task and polls its progress.
 * When the task finishes, it loads the result rows from a cached dataset into the entry grid
 * together with debit, credit and difference totals. asynQuery creates the task through TaskDao
 * and stores its "batchno" and "id" in the page cache. onProgress, itemClick, onGetControl and
 * pageRelease read them back to find the task state and the app cache entries
 * "ai_gldata3_resultCache_" and "ai_gldata3_amountCache_" plus the task id. Toolbar actions either
 * restart the task with different flags (refresh, export, analyze through closedCallBack) or work
 * on the cached rows (vieworiginal, relation). Other page cache flags, "isRelation" and
 * PAGE_CACHE_EXPORT, carry choices from one click to the next run or to the next finished progress
 * tick.
 */
package kd.fi.frm.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.algo.dataset.cache.CachedDataSetBuilder;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.ext.fi.util.FIMetaDataUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.formop.ExportEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.constant.ReconciliationFormConstant;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.DetailAmountModel;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.mq.ReconciliationPublish;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.FrmCommonUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.common.util.ShowConfirmUtil;
import kd.fi.frm.common.util.ThrowableHelper;
import kd.fi.frm.mservice.gldata.ReconDetailRelationRepair;

/**
 * @Description 对账结果-明细表
 */
public class ReconciliactionAssistDetailResultPlugin extends AbstractFormPlugin
    implements CellClickListener, ProgresssListener, ReconciliationFormConstant {

    private static final Log logger = LogFactory.getLog(ReconciliactionAssistDetailResultPlugin.class);

    private static DynamicObject currency = null;

    // 业务台账汇总金额
    private BigDecimal bizDebitAmount = BigDecimal.ZERO;
    private BigDecimal bizCreditAmount = BigDecimal.ZERO;

    // 总账明细账汇总金额
    private BigDecimal glDebitAmount = BigDecimal.ZERO;
    private BigDecimal glCreditAmount = BigDecimal.ZERO;

    // 差异汇总金额
    private BigDecimal balanceDebitAmount = BigDecimal.ZERO;
    private BigDecimal balanceCreditAmount = BigDecimal.ZERO;

    private static final String KEY_PROGRESSBARAP1 = "rst_d_progressbarap";

    /**
     * Page cache flag set to "1" when an export run starts. onProgress checks it to choose export
     * over grid filling and removes it once that run finishes, so the next finished run fills the
     * grid again.
     */
    private static final String PAGE_CACHE_EXPORT = "pageCacheExport";

    @Override
    public void initialize() {
        super.initialize();
        // Declares "entryentity" as a custom control so that onGetControl below can supply the
        // grid used for it.
        this.getView().addCustomControls(new String[] {"entryentity"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[] {"toolbarap"});
        this.addClickListeners(new String[] {"showsumlink"});
        // While the bar is started, it keeps calling onProgress, which is the only place that
        // notices task completion. Every restart path therefore calls bar.start() again.
        ProgressBar bar = this.getControl(KEY_PROGRESSBARAP1);
        bar.addProgressListener(this);
        EntryGrid entryentity = this.getControl("entryentity");
        entryentity.addCellClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // Show-all rerun: clears the grid, swaps the link for the "execsum" text and disables
        // refresh until showDataGridView enables it again. It then starts a task with showAll set
        // to true and export set to false.
        if ("showsumlink".equalsIgnoreCase(key)) {
           
            this.getModel().deleteEntryData("entryentity");
            this.getView().setVisible(false, new String[] {"showsumlink"});
            this.getView().setVisible(true, new String[] {"execsum"});
            this.getView().setVisible(false, new String[] {"sumdescflex"});
            this.getView().setEnable(false, new String[] {"refresh"});
            ((ProgressBar)this.getControl(KEY_PROGRESSBARAP1)).setPercent(0, "0%");
            this.getPageCache().put("isFist", "1");
            ProgressBar bar = this.getControl(KEY_PROGRESSBARAP1);
            bar.start();
            
            // The parameters are the JSON of a ReconciliationParamModel passed to the form as
            // custom param "model". Each handler re-reads them instead of keeping them in a field.
            String param = (String)this.getView().getFormShowParameter().getCustomParam("model");
            
            // 强制重新执行
            asynQuery(true, false, param);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getPageCache().put("pageCacheShiftMBtn", "vieworiginal,analyze,exportdetail");
        // The first load shows the progress panel instead of the grid and immediately starts a
        // normal run, with neither show-all nor export.
        this.showProgressView();
        ProgressBar bar = this.getControl(KEY_PROGRESSBARAP1);
        bar.start();
        String param = (String)this.getView().getFormShowParameter().getCustomParam("model");
        this.asynQuery(false, false, param);
    }

    /**
     * Deserializes the parameters, builds the GL query parameters with the given flags and
     * registers a new task. Its batch number and id then replace the previous ones in the page
     * cache, so later lookups only reach the newest task's results.
     */
    private void asynQuery(boolean showAll, boolean export, String param) {
        ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param,
            ReconciliationParamModel.class);
        // fillEntry copies this base currency into every row, and the export path reads it back
        // from the model.
        this.getModel().setValue("basecurrency", paramModel.getCurrency());
        // 按明细账查询的参数
        RelationDataParam3 glParam = this.getGLParam(param);
        glParam.setShowAll(showAll);
        glParam.setExport(export);
        
        Object isRelation = this.getPageCache().get("isRelation");
        // Relation matching is on only when the page cache holds "1", which happens after the
        // "relation" item is clicked. A refresh resets it to "0".
        glParam.setRelation(isRelation != null && "1".equals(isRelation.toString()));
        
        // Only the first org id and the first app id of the parameter sets are used. An empty set
        // makes next() throw.
        long orgId = paramModel.getOrgIds().iterator().next();
        String appId = paramModel.getAppIds().iterator().next();
        DynamicObject task = TaskDao.buildTask(orgId, appId, paramModel);
        // The supplier hands TaskDao.addNew the published message, which carries both the full
        // parameter model and the GL parameters built above.
        TaskDao.addNew(task, () -> {
            ReconciliationPublish publish = new ReconciliationPublish();
            publish.setParamModel(paramModel);
            publish.setGlParam(glParam);
            return publish;
        });
        this.getPageCache().put("batchno", task.getString("batchno"));
        this.getPageCache().put("id", task.getString("id"));
        // The same ids are also put in the result cache under keys made of this page's id plus
        // "batchno" or "id", next to the page cache copies.
        AppCacheHelper.putResultCache(this.getPageCache().getPageId() + "batchno", task.getString("batchno"));
        AppCacheHelper.putResultCache(this.getPageCache().getPageId() + "id", task.getString("id"));
        
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        String param = (String)this.getView().getFormShowParameter().getCustomParam("model");
        ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param,
            ReconciliationParamModel.class);

        // cacheResultId is the id of the cached dataset that holds the current task's result rows.
        // It is empty when no result has been stored for this task.
        String taskId = this.getPageCache().get("id");
        String cacheResultId = AppCacheHelper.getResultCache("ai_gldata3_resultCache_" + taskId);

        if ("refresh".equals(key)) {
            
            DynamicObjectCollection existTasks = TaskDao.getExistTasks(paramModel);
            // The action proceeds only when TaskDao reports no existing tasks for the same
            // parameters, or when running as a unit test. Otherwise a confirmation is shown, and
            // its "stopTask" answer is handled in confirmCallBack.
            if (existTasks == null || existTasks.size() <= 0 || ShowConfirmUtil.isUnitTest()) {
                // Refresh clears the relation flag, so the new run does not use relation matching
                // set by an earlier "relation" click.
                this.getPageCache().put("isRelation", "0");
                // 刷新,默认需要运行对账
                this.getModel().deleteEntryData("entryentity");
                this.showProgressView();
                this.getView().setVisible(false, new String[] {"showsumlink"});
                this.getView().setVisible(false, new String[] {"execsum"});
                this.getView().setEnable(false, new String[] {"refresh"});
                ((ProgressBar)this.getControl(KEY_PROGRESSBARAP1)).setPercent(0, "0%");
                this.getPageCache().put("isFist", "1");
                ProgressBar bar = this.getControl(KEY_PROGRESSBARAP1);
                bar.start();
                // 按明细账查询的参数
                this.asynQuery(false, false, param);
            } else {
                ShowConfirmUtil.showTaskConfirm(getView(), getPageCache(), existTasks);
            }

        } else if ("vieworiginal".equals(key)) {
            // 查看原始数据
            if (StringUtils.isEmpty(cacheResultId)) {
                // 缓存数据丢失，请重新对账！
                return;
            }
            EntryGrid entryGrid = this.getControl("entryentity");
            // Only the first selected row is used. Its grid index is passed as the row position in
            // the cached dataset, so this relies on the grid listing rows in dataset order.
            int[] rows = entryGrid.getSelectRows();
            if (rows.length == 0) {
                return;
            }

            CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheResultId);
            List<Row> resultList = cacheDataSet.getList(rows[0], 1);
            if (resultList == null || resultList.size() <= 0) {
                return;
            }

            PersistedArrayRow row = (PersistedArrayRow)resultList.get(0);
            // Shows the raw row as text: the column metadata on one line and the values on the
            // next.
            this.getView().showMessage(row.getRowMeta().toString() + "\r\n" + row.toString());
        } else if ("export".equals(key) || "exportdetail".equalsIgnoreCase(key)) {
            
            DynamicObjectCollection existTasks = TaskDao.getExistTasks(paramModel);
            if (existTasks == null || existTasks.size() <= 0 || ShowConfirmUtil.isUnitTest()) {
                // 导出
                this.getPageCache().put(PAGE_CACHE_EXPORT, "1");
                ((ProgressBar)this.getControl(KEY_PROGRESSBARAP1)).setPercent(0, "0%");
                this.getPageCache().put("isFist", "1");
                ProgressBar bar = this.getControl(KEY_PROGRESSBARAP1);
                bar.start();
                // 按明细账查询的参数
                if ("exportdetail".equalsIgnoreCase(key)) {
                    // The detail flag is set only on this local copy and re-serialized for this
                    // run. The form's stored "model" param stays unchanged.
                    paramModel.setExportDetail(true);
                    param = SerializationUtils.toJsonString(paramModel);
                }
                this.asynQuery(true, true, param);
            } else {
                ShowConfirmUtil.showTaskConfirm(getView(), getPageCache(), existTasks);
            }
        } else if ("analyze".equals(key)) {
            DynamicObjectCollection existTasks = TaskDao.getExistTasks(paramModel);
            if (existTasks == null || existTasks.size() <= 0 || ShowConfirmUtil.isUnitTest()) {
                // Opens the analyze dialog as a 400 by 400 modal. Its result comes back to
                // closedCallBack under action id "frm_analyze", which starts an analyze run.
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("frm_analyze");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                StyleCss styleCss = new StyleCss();
                styleCss.setWidth("400");
                styleCss.setHeight("400");
                parameter.getOpenStyle().setInlineStyleCss(styleCss);
                parameter.setCloseCallBack(new CloseCallBack(this, "frm_analyze"));
                this.getView().showForm(parameter);
            } else {
                ShowConfirmUtil.showTaskConfirm(getView(), getPageCache(), existTasks);
            } 
        } else if ("relation".equals(key)) {
            
            // Sets the relation flag before the checks below, so it also applies to later runs
            // even when this click returns early.
            this.getPageCache().put("isRelation", "1");
            
            String batchNo = this.getPageCache().get("batchno");
            String taskCache = AppCacheHelper.getTaskCache(batchNo, taskId);
            TaskInfo taskInfo = SerializationUtils.deSerializeFromBase64(taskCache);
            String[] errMsg = taskInfo.getError();
            // The result id may be stored as the literal text "null", which counts as missing.
            // When there is no usable id, this branch and the next both return, with or without an
            // error recorded on the task.
            if (("null".equals(cacheResultId) || StringUtils.isEmpty(cacheResultId)) && errMsg == null) {
                return;
            }

            if ("null".equals(cacheResultId) || StringUtils.isEmpty(cacheResultId)) {
                // 缓存数据丢失，请重新进入对账差异明细表！
                return;
            }

            CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheResultId);
            // Loads every cached row into memory, because the repair step and the filtering below
            // need the whole list.
            List<Row> resultList = cacheDataSet.getList(0, cacheDataSet.getRowCount());
             
            String amountModelStr = AppCacheHelper.getResultCache("ai_gldata3_amountCache_" + taskId);
            DetailAmountModel amountModel = SerializationUtils.deSerializeFromBase64(amountModelStr);
            
            // The repair step returns the ids of rows to drop. The six totals are read from the
            // amount model after this call, so they show its state after the repair.
            Set<Long> ignoreIdSet = ReconDetailRelationRepair.execute(resultList, amountModel);
            // 汇总金额
            this.getModel().setValue("labbizdebit", amountModel.getBizDebitAmount());
            this.getModel().setValue("labbizcredit", amountModel.getBizCreditAmount());
            this.getModel().setValue("labgldebit", amountModel.getGlDebitAmount());
            this.getModel().setValue("labglcredit", amountModel.getGlCreditAmount());
            this.getModel().setValue("balancedebit", amountModel.getBalanceDebitAmount());
            this.getModel().setValue("balancecredit", amountModel.getBalanceCreditAmount());
            // 在缓存中移除错误数据
            if(ignoreIdSet.isEmpty()) {
            	return;
            }
            // Rows are matched to the returned ids through the "id" column.
            Iterator<Row> rowIterator = resultList.iterator();
            while(rowIterator.hasNext()) {
            	Row row = rowIterator.next();
            	if(ignoreIdSet.contains(row.getLong("id"))) {
            		rowIterator.remove();
            	}
            }
            // 重新缓存

            CacheHint cacheHint = new CacheHint();
            // The new cache uses the configured page size "bos.billlist.pagesize", defaulting to
            // 100000, and the same timeout in seconds as page cache keys.
            cacheHint.setPageSize(ConfigurationUtil.getInteger("bos.billlist.pagesize", 100000));
            int timeout = CacheKeyUtil.getPageCacheKeyTimeout();
            cacheHint.setTimeout(timeout, TimeUnit.SECONDS);

            // Rebuilds a cached dataset with the original row metadata from the remaining rows.
            // Its id then replaces the old one under the same key, so vieworiginal, later relation
            // clicks and export all see the filtered rows.
            CachedDataSetBuilder cacheBuilder = new CachedDataSetBuilder(cacheDataSet.getRowMeta(), cacheHint,
                this.getClass().getSimpleName() + ".cacheAlgo.rows.body");
            cacheBuilder.append(resultList.iterator());
            CachedDataSet cds = cacheBuilder.build();
            AppCacheHelper.putResultCache("ai_gldata3_resultCache_" + taskId, cds.getCacheId());  
            AppCacheHelper.putResultCache("ai_gldata3_amountCache_" + taskId, SerializationUtils.serializeToBase64(amountModel));
            DynamicObject billObj = this.getModel().getDataEntity(true);
            // Paging state is reset to start at row 0, with a page size of 1000 and a row count
            // equal to the remaining rows, before the entry is cleared and refilled.
            billObj.getDataEntityState().setEntryStartRowIndex("entryentity", 0);
            billObj.getDataEntityState().setEntryPageSize("entryentity", 1000);
            billObj.getDataEntityState().setEntryRowCount("entryentity", resultList.size());
            this.getModel().deleteEntryData("entryentity");
            // With no rows left, an empty batch is created inside beginInit and endInit and the
            // grid is refreshed, so it shows as empty instead of keeping stale rows. Otherwise all
            // remaining rows are filled, not just one page.
            if(resultList.isEmpty()) {
            	AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
           	    model.beginInit();
           	    TableValueSetter vs = new TableValueSetter(new String[0]);
           	    model.batchCreateNewEntryRow("entryentity", vs);
           	    model.endInit();
           	    getView().updateView("entryentity");
            } else {
            	
            	fillEntry(resultList);
            	
            }	
             		

        }

    }

    /**
     * 分析模式点击确定，予处理返回数据
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("frm_analyze".equalsIgnoreCase(actionId)) {
            // No return data means the dialog closed without confirming, so nothing is rerun.
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            // 之前的查询条件
            String param = (String)this.getView().getFormShowParameter().getCustomParam("model");
            ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param,
                ReconciliationParamModel.class);
            @SuppressWarnings("unchecked")
            Map<String, String> ret = (Map<String, String>)SerializationUtils.fromJsonString(returnData.toString(), Map.class);
            String billIdStr = ret.get("billid");
            // A missing or empty id stays 0. For example, "" gives 0 and "123" gives 123, while
            // non-numeric text throws NumberFormatException.
            long analyzeBillId = 0;
            if (billIdStr != null && billIdStr.length() > 0) {
                analyzeBillId = Long.parseLong(billIdStr);
            }
            String voucherIdStr = ret.get("voucherid");
            long analyzeVoucherId = 0;
            if (voucherIdStr != null && voucherIdStr.length() > 0) {
                analyzeVoucherId = Long.parseLong(voucherIdStr);
            }
            String ruleIds = ret.get("ruleids");
            if (ruleIds != null && ruleIds.length() > 0) {
                // 分析模式
                Set<Long> analyzeRuleIds = Stream.of(ruleIds.split(",")).map(v -> Long.parseLong(v))
                    .collect(Collectors.toSet());
                paramModel.setAnalyzeRuleIds(analyzeRuleIds);
            }
            
            // A missing value parses as false. Only "true", in any letter case, gives true.
            boolean printDataSet = Boolean.parseBoolean(ret.get("printDataSet"));

            // Analyze settings go only into this re-serialized copy used for this run. The form's
            // "model" param keeps the original, so a later refresh runs without analyze mode.
            paramModel.setAnalyzeMode();
            paramModel.setPrintDataSet(printDataSet);
 
            // 设置分析单据和分析凭证Id
            paramModel.setAnalyzeBillId(analyzeBillId);
            paramModel.setAnalyzeVoucherId(analyzeVoucherId);
            param = SerializationUtils.toJsonString(paramModel);

            // Same reset as refresh, except that the relation flag is left as it is.
            this.getModel().deleteEntryData("entryentity");
            this.showProgressView();
            this.getView().setVisible(false, new String[] {"showsumlink"});
            this.getView().setVisible(false, new String[] {"execsum"});
            this.getView().setEnable(false, new String[] {"refresh"});
            ((ProgressBar)this.getControl(KEY_PROGRESSBARAP1)).setPercent(0, "0%");
            this.getPageCache().put("isFist", "1");

            ProgressBar bar = this.getControl(KEY_PROGRESSBARAP1);
            bar.start();

            this.asynQuery(false, false, param);

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof ExportEntry) {
            ExportEntry opt = (ExportEntry)args.getSource();
            String optKey = opt.getOperateKey();
            // Entry export is cancelled with a tip when the model's entry holds no rows. That
            // happens before any run finishes, or after a relation repair that removes every row.
            if ("exportentry".equals(optKey)) {

                // 如果没有要导出的数据,提示信息
                DynamicObjectCollection dyEntries = this.getModel().getEntryEntity("entryentity");
                if (dyEntries == null || dyEntries.isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("没有要引出的数据", "ReconciliactionAssistDetailResultPlugin_0", "fi-ai-formplugin"));
                    args.setCancel(true);
                    return;
                }

            }
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvt) {
        // Called repeatedly by the started bar. It returns quietly until asynQuery has stored the
        // batch and task ids and the task has written its state to the app cache.
        try {
            String batchNo = this.getPageCache().get("batchno");
            String taskId = this.getPageCache().get("id");
            if (batchNo == null || taskId == null) {
                return;
            }
            String taskCache = AppCacheHelper.getTaskCache(batchNo, taskId);
            if (StringUtils.isEmpty(taskCache)) {
                return;
            }
            
            TaskInfo taskInfo = SerializationUtils.deSerializeFromBase64(taskCache);
 
            TaskStatusEnum taskStatus = taskInfo.getTaskStatus();
            // An error status or error code throws with the second element of the task's error
            // array. The catch block below then stops the bar and shows the message. When the
            // error array is null, handling continues with the percent.
            if(TaskStatusEnum.ERROR == taskStatus || ReconcilationResultEnum.error == taskInfo.getCode()) {
            	
            	String[] error = taskInfo.getError();
            	if(error != null) {
            		throw new Exception(error[1]);
            	}
            }
            // Below 100 percent, the bar shows the task's percent, for example 45 with the text
            // "45%". A null percent moves the bar to 0. The summary area stays hidden until
            // completion.
            Integer progress = taskInfo.getPercent();
            if(progress == null || progress < 100) {
            	
            	StringBuilder sbInfo =new StringBuilder();
            	sbInfo.append(progress).append('%');
            	((ProgressBar)this.getControl(KEY_PROGRESSBARAP1)).setPercent(progress == null ? 0 : progress, sbInfo.toString());
                this.getView().setVisible(false, new String[] {"sumflex"});
                return;
            } else if(TaskStatusEnum.FINISHED != taskStatus) {
            	return;
            }
            
            ProgressBar bar = this.getControl(KEY_PROGRESSBARAP1);
            bar.stop();
            progressEvt.setProgress(100);

            if (this.getPageCache().get(PAGE_CACHE_EXPORT) != null) {
                // The flag is removed before exporting, so the next finished run goes back to
                // filling the grid.
                this.getPageCache().remove(PAGE_CACHE_EXPORT);
                String cacheId = AppCacheHelper.getResultCache("ai_gldata3_resultCache_" + taskId);
                if (StringUtils.isEmpty(cacheId)) {
                    // 缓存数据丢失，请重新进入对账差异明细表！
                    this.getView().showMessage(
                        ResManager.loadKDString("缓存数据丢失，请重新进入对账差异明细表！", "ReconciliactionAssistDetailResultPlugin_2",
                            "fi-ai-formplugin"));
                    return;
                }
                CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
                List<Row> resultList = cacheDataSet.getList(0, cacheDataSet.getRowCount());
                
                DynamicObject baseCurrency = (DynamicObject)this.getModel().getValue("basecurrency");
                ReconciliationAssistDetailExportUtil exportUtil = new ReconciliationAssistDetailExportUtil();
                
                DataEntityPropertyCollection propertyCol = this.getModel()
                .getEntryEntity("entryentity")
                .getDynamicObjectType().getProperties();
                
                String param = (String)this.getView().getFormShowParameter().getCustomParam("model");
                ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param,
                    ReconciliationParamModel.class);
                Set<Long> acctIds = paramModel.getAccountIds();
                
                Map<String, String> acctNameMap = null; 
                // With account ids chosen, detail accounts under the first org are resolved into
                // master ids. These are mapped back to account ids and looked up in
                // bd_accountview, giving a map from id to "number,name", for example "1001,Cash".
                // Without account ids, the map passed to the export stays null.
                if(acctIds.size() > 0) {
                	Set<Long> acctMasterSet = new HashSet<Long>(12);
                	Long[] orgIds = new Long[0];
                	ReconciliationUtil.getDetailAccountId(paramModel.getOrgIds().toArray(orgIds)[0], paramModel.getAccountTable(), paramModel.getPeriodId(), acctIds, new HashSet<Long>(12), acctMasterSet);
                    Set<Long> accountIdSet = ReconciliationUtil.getAccountIdByMasterId(acctMasterSet);
                    acctNameMap = new HashMap<String, String>(accountIdSet.size());
	                QFilter accountIdFilter = new QFilter("id", "in", accountIdSet);
	                DataSet accountDataSet = QueryServiceHelper
	                    .queryDataSet(ReconciliationUtil.class.getName(), "bd_accountview", "id,number,name", new QFilter[] {accountIdFilter}, null);
	                Row row;
	                while (accountDataSet.hasNext()) {
	                    row = accountDataSet.next();
	                    acctNameMap.put(row.getString("id"), row.getString("number") + "," + row.getString("name"));
	                }
	                // The query dataset is closed after it has been read through.
	                accountDataSet.close();
                }
                exportUtil.export(resultList, propertyCol, baseCurrency, getView(), acctNameMap);
            } else {

                // The grid is made visible before the cache checks, so the refresh button is
                // enabled again even when no rows are loaded.
                this.showDataGridView();

                Object objBizRestParam = this.getView().getFormShowParameter().getCustomParam(
                    "ai_gldata3_bizrst_tip");
                if (objBizRestParam == null) {
                    objBizRestParam = "";
                }
                // Skips reloading when the model value "bizdesc" already contains the biz tip
                // text. With no tip param the text is "", and indexOf("") returns 0, so any
                // non-null value skips. A failure reading the value is ignored and loading
                // continues.
                try {
                    Object bizDesc = this.getModel().getValue("bizdesc");
                    if (bizDesc != null && bizDesc.toString().indexOf(objBizRestParam.toString()) > -1) {
                        return;
                    }
                } catch (Exception e) {
                    // ignore
                }

                DynamicObject billObj = this.getModel().getDataEntity(true);

                IAppCache cache = AppCache.get("frm");
                String frmLoggerCacheKey = "frmLogger" + this.getPageCache().get("id");
                // An analyze log stored for this task is removed as it is read, so it is
                // downloaded as "analyze.log" only once.
                String frmLogMsg = cache.get(frmLoggerCacheKey, String.class);
                if (frmLogMsg != null) {
                    cache.remove(frmLoggerCacheKey);
                    FrmCommonUtil.downloadLog(this.getView(), "analyze.log", frmLogMsg);
                }

                String cacheId = cache.get("ai_gldata3_resultCache_" + taskId, String.class);
                // An empty id only shows the message here. The checks below then decide whether to
                // return quietly or to show the task's error text.
                if (StringUtils.isEmpty(cacheId)) {
                    // 缓存数据丢失，请重新进入对账差异明细表！
                    this.getView().showMessage(
                        ResManager.loadKDString("缓存数据丢失，请重新进入对账差异明细表！", "ReconciliactionAssistDetailResultPlugin_2",
                            "fi-ai-formplugin"));

                }
                String[] errMsg = taskInfo.getError(); 
                if (("null".equals(cacheId) || StringUtils.isEmpty(cacheId)) && null == errMsg) {
                    return;
                }
				if ("null".equals(cacheId) || StringUtils.isEmpty(cacheId)) {
					getView().showErrMessage("", errMsg[1]);
					return;
				}

                EntryGrid grid = this.getView().getControl("entryentity");
                // Only the first grid page of rows is filled, but the entry row count is set to
                // the full dataset size so the grid's paging reflects every cached row.
                int pageRows = grid.getPageRow();
                billObj.getDataEntityState().setEntryStartRowIndex("entryentity", 0);

                CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
                List<Row> resultList = cacheDataSet.getList(0, pageRows);
                fillEntry(resultList);

                billObj.getDataEntityState().setEntryRowCount("entryentity", cacheDataSet.getRowCount());
                billObj.getDataEntityState().setEntryStartRowIndex("entryentity", 0);
                billObj.getDataEntityState().setEntryPageSize("entryentity", pageRows);
                this.getView().updateView("entryentity");

                this.fillRecDetailSummary(taskId);
            }

        } catch (Exception e) {
            // Every failure, including the task error thrown above, ends polling the same way: the
            // bar is stopped, the grid is shown and the stack text appears in a message.
            logger.error("明细表对账报错", e);
            // 关闭进度条
            ProgressBar bar = this.getControl(KEY_PROGRESSBARAP1);
            bar.stop();
            progressEvt.setProgress(100);
            this.showDataGridView();
            this.getView()
                .showMessage(ResManager.loadKDString("界面处理异常，请联系管理员！", "ReconciliactionAssistDetailResultPlugin_1",
                        "fi-ai-formplugin", new Object[0]), ThrowableHelper.toString(e), MessageTypes.Default);
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        // 移除当前缓存
        AppCacheHelper.removeResultCache("ai_gldata3_resultCache_" + this.getPageCache().get("id"));
        AppCacheHelper.removeResultCache("ai_gldata3_amountCache_" + this.getPageCache().get("id"));
    }

    /**
     * Builds the GL query parameters from a fresh copy of the serialized model. Only the first app
     * id and the first org id are used.
     */
    private RelationDataParam3 getGLParam(String param) {
        ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param,
            ReconciliationParamModel.class);
        paramModel.setDataType(DataTypeEnum.Detail);
        String appId = paramModel.getAppIds().toArray(new String[0])[0];
        Long orgId = paramModel.getOrgIds().toArray(new Long[0])[0];
        Long bookTypeId = paramModel.getBookTypeId();
        Long periodId = paramModel.getPeriodId();
        Set<Long> accountIds = paramModel.getAccountIds();
        Long currencyId = paramModel.getCurrency();
        Long planDetailId = paramModel.getPlanDetailId();
        currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency",
            new QFilter[] {new QFilter("id", "=", currencyId)});

        RelationDataParam3 glParam = new RelationDataParam3();
        glParam.setId(planDetailId);
        glParam.setAccountIds(accountIds);
        glParam.setAcctBookTypeID(bookTypeId);
        glParam.setAcctOrgID(orgId);
        glParam.setAppId(appId);
        glParam.setPeriodid(periodId);
        glParam.setCurrency(paramModel.getCurrency());

        // "assist" is JSON mapping each key to a list of id strings. For example, {"k":["1","2"]}
        // becomes k mapped to {1, 2}.
        String assist = paramModel.getAssist();
        if (StringUtils.isNotEmpty(assist)) {
            @SuppressWarnings("unchecked")
            Map<String, List<String>> map = (Map<String, List<String>>)SerializationUtils.fromJsonString(assist, Map.class);
            Map<String, Set<Long>> assistMap = new HashMap<String, Set<Long>>(map.size());
            for (Map.Entry<String, List<String>> assistEntry : map.entrySet()) {
                Set<Long> assistIdSet = new HashSet<Long>(assistEntry.getValue().size());
                for (String idStr : assistEntry.getValue()) {
                    assistIdSet.add(Long.parseLong(idStr));
                }
                assistMap.put(assistEntry.getKey(), assistIdSet);
            }
            glParam.setAssistMap(assistMap);
        }

        String bizAssist = paramModel.getBizAssist();

        Map<String, Set<Long>> bizAssistMap = new HashMap<>(6);
        Map<String, JSONArray> assistJsonMap = new HashMap<>(6);
        // Biz assist values come from "bizAssist" when present and fall back to "assist". When
        // both are empty, an empty map is set. String.valueOf lets numeric and text ids both
        // parse, so [5,"6"] becomes {5, 6}.
        if (!StringUtils.isEmpty(bizAssist)) {
            assistJsonMap = JSONObject.parseObject(bizAssist, Map.class);
        } else if (!StringUtils.isEmpty(assist)) {
            assistJsonMap = JSONObject.parseObject(assist, Map.class);
        }
        for (Map.Entry<String, JSONArray> entry : assistJsonMap.entrySet()) {
            String key = entry.getKey();
            JSONArray value = entry.getValue();
            Set<Long> assistIds = new HashSet<>(value.size());
            for (Object assistObj : value) {
                assistIds.add(Long.parseLong(String.valueOf(assistObj)));
            }
            bizAssistMap.put(key, assistIds);
        }
        glParam.setBizAssistMap(bizAssistMap);
        glParam.setAccountTableId(paramModel.getAccountTable());
        return glParam;
    }

    /**
     * Failures of the view refresh are only logged at info level, so switching back to the grid
     * never throws.
     */
    private void showDataGridView() {
        this.getView().setEnable(Boolean.TRUE, new String[] {"refresh"});
        this.getView().setVisible(Boolean.TRUE, new String[] {"entryentity"});
        this.getView().setVisible(Boolean.FALSE,
            new String[] {KEY_PROGRESSBARAP1, "progresslabel", "flexpanelap2"});
        try {
            this.getView().updateView("entryentity");
        } catch (Throwable e) {
            logger.info(this.getClass().getName() + "_refresh_error_" + ThrowableHelper.toString(e));
        }
    }

    /**
     * Inverse of showDataGridView: shows the progress controls and hides the grid and the summary
     * description. The refresh button is left for callers to handle.
     */
    private void showProgressView() {
        this.getView().setVisible(Boolean.TRUE,
            new String[] {KEY_PROGRESSBARAP1, "progresslabel", "flexpanelap2"});
        this.getView().setVisible(Boolean.FALSE, new String[] {"entryentity", "sumdescflex"});
    }

    /**
     * Appends one entry row per result row by column position inside beginInit and endInit. The
     * dataset columns must come in this order: id, entryid, billorg, billentity, entryname,
     * billno, billid, billassist, billamount, bizdc, acctnum, vchid, vchno, sourcetype, dc,
     * bizamt, glamt, diff. A null list does nothing.
     */
    private void fillEntry(List<Row> resultList) {
        if (resultList == null) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        Object baseCurrency = this.getModel().getValue("basecurrency");
        for (int i = 0; i < resultList.size(); i++) {

            int index = 0;

            Row item = resultList.get(i);
            vs.set("id", item.get(index++), i);
            vs.set("entryid", item.get(index++), i);
            vs.set("billorg", item.get(index++), i);
            vs.set("billentity", item.get(index++), i);
            vs.set("entryname", item.get(index++), i);
            vs.set("billno", item.get(index++), i);
            vs.set("billid", item.get(index++), i);
            vs.set("billassist", item.get(index++), i);
            vs.set("billamount", item.get(index++), i);
            vs.set("bizdc", item.get(index++), i);


            // The account number column is read as a string, while the other columns are copied as
            // stored.
            vs.set("acctnum", item.getString(index++), i);

            vs.set("vchid", item.get(index++), i);
            vs.set("vchno", item.get(index++), i);
            vs.set("sourcetype", item.get(index++), i);

            vs.set("dc", item.get(index++), i);
            vs.set("bizamt", item.get(index++), i);
            // Currency comes from the header's base currency, not from the row, so no dataset
            // column is used for it.
            vs.set("currency", baseCurrency, i);
            vs.set("glamt", item.get(index++), i);
            vs.set("diff", item.get(index++), i);

        }
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
    }

    /**
     * Puts the tip params, followed by a full-width colon, into the two description labels. It
     * then loads the six totals from the amount cache for the given task.
     */
    private void fillRecDetailSummary(String taskId) {
        IFormView view = this.getView();
        Object objBizRestParam = view.getFormShowParameter().getCustomParam("ai_gldata3_bizrst_tip");
        if (objBizRestParam != null) {
            Label lbBizDesc = view.getControl("bizdesc");
            lbBizDesc.setText(objBizRestParam.toString() + "：");
        }
        Object objGlRestParam = view.getFormShowParameter().getCustomParam("ai_gldata3_glrst_tip");
        if (objGlRestParam != null) {
            Label lbGlDesc = view.getControl("gldesc");
            lbGlDesc.setText(objGlRestParam.toString() + "：");
        }
        
        String amountModelStr = AppCacheHelper.getResultCache("ai_gldata3_amountCache_" + taskId);
        DetailAmountModel amountModel = SerializationUtils.deSerializeFromBase64(amountModelStr);

        // 汇总金额
        this.getModel().setValue("labbizdebit", amountModel.getBizDebitAmount());
        this.getModel().setValue("labbizcredit", amountModel.getBizCreditAmount());
        this.getModel().setValue("labgldebit", amountModel.getGlDebitAmount());
        this.getModel().setValue("labglcredit", amountModel.getGlCreditAmount());
        this.getModel().setValue("balancedebit", amountModel.getBalanceDebitAmount());
        this.getModel().setValue("balancecredit", amountModel.getBalanceCreditAmount());

        // When the result does not cover all data, the show-all link and its panel appear and the
        // summary areas are hidden. Clicking the link reruns with showAll set to true.
        view.setVisible(amountModel.isNotAllData(), new String[] {"showsumlink", "execsumflex"});
        view.setVisible(!amountModel.isNotAllData(), new String[] {"sumflex", "sumdescflex"});
    }

    @Override
    public void cellClick(CellClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        if ("entryentity".equals(entryGrid.getEntryKey())) {
            String evtKey = evt.getFieldKey();
            IDataModel model = this.getModel();
            // The target row is the model's current row of the entry, not a row index taken from
            // the click event.
            int rowIndex = model.getEntryCurrentRowIndex("entryentity");

            if ("billno".equals(evtKey)) {
                // 单据关联

                Object objEntryName = model.getValue("entryname", rowIndex);
                if (objEntryName == null || StringUtils.isEmpty(objEntryName.toString())) {
                    return;
                }

                Object objBillId = model.getValue("billid", rowIndex);
                if (objBillId == null || StringUtils.isEmpty(objBillId.toString())) {
                    return;
                }
                // A bill number opens the bill whose form id is the row's entry name. Clicks on
                // rows with an empty entry name or bill id do nothing.
                this.openFormByPKId(objBillId, objEntryName.toString());
            } else if ("vchno".equals(evtKey)) {
                // 凭证号关联

                Object objVchId = model.getValue("vchid", rowIndex);
                if (objVchId == null || StringUtils.isEmpty(objVchId.toString())) {
                    return;
                }
                // A voucher number opens the gl_voucher record with the row's voucher id.
                this.openFormByPKId(objVchId, "gl_voucher");
            } 
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {
    }

    /**
     * Opens the record read-only in the "_submaintab_" target, using the show type FIMetaDataUtil
     * gives for the entity.
     */
    private void openFormByPKId(Object pkId, String entity) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(entity);
        parameter.setPkId(pkId);
        parameter.getOpenStyle().setShowType(FIMetaDataUtil.getShowType(entity));
        parameter.getOpenStyle().setTargetKey("_submaintab_");
        parameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(parameter);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {

        if ("entryentity".equals(e.getKey())) {

            // Replaces the grid with ReconDetailBigDataGridControl, built with the batch and task
            // ids that are in the page cache when the control is created. The grid uses split
            // paging and sends cell clicks to this plugin.
            ReconDetailBigDataGridControl entryGrid = new ReconDetailBigDataGridControl(this.getPageCache().get("batchno"), this.getPageCache().get("id"));
            entryGrid.setView(this.getView());
            entryGrid.setKey("entryentity");
            entryGrid.setEntryKey("entryentity");
            entryGrid.addCellClickListener(this);
            entryGrid.setSplitPage(true);

            // 保留原表格的列配置
            Control oldGrid = e.getControl();
            if (oldGrid == null) {
                oldGrid = findControl("entryentity");
            }

            if (oldGrid instanceof EntryGrid) {
                entryGrid.getItems().addAll(((EntryGrid)oldGrid).getItems());
            }

            e.setControl(entryGrid);
        }
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Handles the answer to the existing-task confirmation shown by the toolbar actions,
        // passing the "existTaskIds" page cache entry along.
        if("stopTask".equals(messageBoxClosedEvent.getCallBackId())) {
            // 停止任务
            ShowConfirmUtil.taskConfirm(messageBoxClosedEvent, getPageCache().get("existTaskIds"), getView());
        }
    }

    private Control findControl(String key) {
        // Searches the whole control tree from the form root.
        FormRoot root = (FormRoot)this.getView().getRootControl();
        return findControl(key, root.getItems());
    }

    /**
     * Depth first in list order: the first control with a matching key wins, whether it sits at
     * this level or inside an earlier container. Returns null when no control matches.
     */
    private Control findControl(String key, List<Control> items) {
        for (Control ctl : items) {
            if (key.equals(ctl.getKey())) {
                return ctl;
            }
            if (ctl instanceof Container) {
                Control subCtl = findControl(key, ((Container)ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }
        return null;
    }

}
