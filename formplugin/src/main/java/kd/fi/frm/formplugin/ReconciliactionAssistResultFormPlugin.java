/*
 * Runs an assisted-accounting reconciliation for the org, app, book type and period passed in the
 * custom parameter "model", then shows the summary in the entryentity grid. afterCreateNewData
 * fills the header and caches the model. The first progress-bar tick submits the task through
 * asynQuery, and later ticks in onProgress poll the cached TaskInfo until the task finishes, stops
 * or fails. On finish, fillHeaderField reads the header dataset and fillEntry loads the body
 * datasets into the grid. All state shared between events lives in page cache keys such as "mark",
 * "isFist", "model", "id" and "batchno", so events must write them in that order. Toolbar items
 * re-run, export or analyse the result, and clicks on the status or difference cells open a detail
 * drill-down.
 */
package kd.fi.frm.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.fi.util.FIMetaDataUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.constant.ReconciliationFormConstant;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.DetailTypeEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.enums.ReconciliationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.mq.ReconciliationPublish;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.FrmCommonUtil;
import kd.fi.frm.common.util.ShowConfirmUtil;
import kd.fi.frm.formplugin.util.ExportDataSetUtil;
import kd.fi.frm.formplugin.util.ExportUtil;

/**
 * Description 对账汇总（带辅助核算） <br>
 */
public class ReconciliactionAssistResultFormPlugin extends AbstractFormPlugin implements CellClickListener, ProgresssListener, ReconciliationFormConstant, RowClickEventListener {

    private static final Log logger = LogFactory.getLog(ReconciliactionAssistResultFormPlugin.class);

    /**
     * Columns exported when the model is an opening (init) reconciliation; export() chooses
     * between this and the amount-type specific lists below.
     */
    private static final String[] initExportFields = new String[] { "status", "accountnumber", "account", "currency", "assist_gl", "assit_app", "init_app", "init_gl", "init_diff" };

    // 期初、借方、贷方、期末全部金额
    private static final String[] exportFields = new String[] { "status", "accountnumber", "account", "currency", "assist_gl", "assit_app", "openingbalance_app", "openingbalance_gl",
            "openingbalance_diff", "debitamount_app", "debitamount_gl", "debitamount_diff", "creditamount_app", "creditamount_gl", "creditamount_diff", "closingbalance_app",
            "closingbalance_gl", "closingbalance_diff" };

    // 期间取借方
    private static final String[] EXPORT_FIELDS_DEBIT = new String[] { "status", "accountnumber", "account", "currency", "assist_gl", "assit_app", "debitamount_app", "debitamount_gl",
            "debitamount_diff" };
    // 期间取贷方
    private static final String[] EXPORT_FIELDS_CREDIT = new String[] { "status", "accountnumber", "account", "currency", "assist_gl", "assit_app", "creditamount_app", "creditamount_gl",
            "creditamount_diff" };
    // 期间取借贷
    private static final String[] EXPORT_FIELDS_DEBIT_CREDIT = new String[] { "status", "accountnumber", "account", "currency", "assist_gl", "assit_app", "debitamount_app",
            "debitamount_gl", "debitamount_diff", "creditamount_app", "creditamount_gl", "creditamount_diff" };

    /**
     * Set to "1" by the exportDetail toolbar item; onProgress checks it once the task finishes and
     * exports the detail dataset, then removes the key so a later refresh does not export again.
     */
    public static final String PAGE_CACHE_EXPORT_DETAIL = "pageCacheExportDetail";
    /**
     * Presence of this key is the algox switch: the "algox" item adds or removes it on each click,
     * and asynQuery turns "1" into enableAlgox on the parameter model.
     */
    public static final String PAGE_CACHE_ENABLE_ALGOX = "pageCacheEnableAlgox";

    private final static String STATUS = "status";
    private final static String DEBIT_DIFF = "debitamount_diff";
    private final static String CREDIT_DIFF = "creditamount_diff";

    /**
     * Only these three columns react in cellClick; every other cell click returns at once.
     */
    private final static List<String> CLICK_CELLS = Arrays.asList(STATUS, DEBIT_DIFF, CREDIT_DIFF);
    
    @Override
    public void initialize() {

        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {

        // Toolbar clicks are routed to itemClick, which dispatches on the item key.
        this.addItemClickListeners("toolbarap");
        // The show parameter's model is parsed here only to decide whether cell drill-down is
        // wired up.
        String param = (String)this.getView().getFormShowParameter().getCustomParam("model");
        ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param, ReconciliationParamModel.class);

        EntryGrid entryentity = getControl("entryentity");
        entryentity.addRowClickListener(this);

        // 初始化对账取消明细查看
        if (!paramModel.isInit()) {
            // For opening reconciliations no cell listener is added, so status and difference
            // cells never open the detail form.
            entryentity.addCellClickListener(this);
        }

        // The progress bar's periodic events drive onProgress, which both submits the task and
        // polls its status.
        ProgressBar bar = getControl("rst_progressbarap");
        bar.addProgressListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("refresh".equals(key) || "exportDetail".equalsIgnoreCase(key)) {
            // 判断当前执行账套是否有正在跑的任务
            String param = this.getPageCache().get("model");
            ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param, ReconciliationParamModel.class);
            // If TaskDao reports existing tasks for this model, the user gets the stop-task
            // confirmation instead, and nothing is submitted; confirmCallBack handles the answer.
            DynamicObjectCollection existTasks = TaskDao.getExistTasks(paramModel);
            if (existTasks != null && existTasks.size() > 0 && !ShowConfirmUtil.isUnitTest()) {
                ShowConfirmUtil.showTaskConfirm(this.getView(), this.getPageCache(), existTasks);
                return;
            } else {
                // 清空缓存及清空界面，准备第一次加载
                if ("exportDetail".equalsIgnoreCase(key)) {
                    // Detail export keeps the current grid, flags the page and sets exportDetail
                    // on the model so the task builds a detail dataset that onProgress exports on
                    // finish.
                    this.getPageCache().put(PAGE_CACHE_EXPORT_DETAIL, "1");
                    paramModel.setExportDetail(Boolean.TRUE);
                    EntryGrid entryGrid = getControl("entryentity");
                    int[] rows = entryGrid.getSelectRows();
                    // Only the first selected row supplies bizassist, the app id and plandetailid;
                    // with no selection these stay unset on the model.
                    if (rows != null && rows.length > 0) {
                        DynamicObject dyObj = this.getModel().getEntryRowEntity("entryentity", rows[0]);
                        DynamicObject bizApp = (DynamicObject)this.getModel().getValue("bizapp");
                        paramModel.setExportBizAssist(dyObj.getString("bizassist"));
                        paramModel.setExportDetailApp(bizApp.getString("id"));
                        paramModel.setPlanDetailId(dyObj.getLong("plandetailid"));
                    }
                    // The altered model is serialized only into the local param passed to
                    // asynQuery; the cached "model" is left unchanged.
                    param = SerializationUtils.toJsonString(paramModel);
                } else {
                    // A refresh clears the grid, disables refresh until the task ends (onProgress
                    // re-enables it) and drops the cached body result key.
                    this.getModel().deleteEntryData("entryentity");
                    this.getView().setEnable(Boolean.FALSE, new String[]{"refresh"});
                    this.getPageCache().remove("fi_ai_rec_body_syncresult");
                }

                // "isFist" marks that this handler already submitted the task, so the "wait"
                // branch in onProgress switches to "running" without submitting a second time.
                this.getPageCache().put("isFist", "1");
                this.getPageCache().put("mark", "wait");
                // 隐藏表体，显示进度条和进度label
                this.getView().setVisible(Boolean.FALSE, new String[]{"entryentity"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"rst_progressbarap", "progresslabel"});
                // Resets the bar to zero and starts it so progress events resume polling the new
                // task.
                ProgressBar bar = getControl("rst_progressbarap");
                bar.setPercent(0);
                bar.start();
                // 调用异步进行对账
                asynQuery(param);
            }
        } else if ("export".equals(key)) {
            // Exports the selected rows, or all rows when none are selected, using the column set
            // that matches the amount type.
            export();
        } else if ("viewrule".equals(key)) {
            viewRule();
        } else if ("vieworiginal".equals(key)) {
            viewOriginal();
        } else if ("algox".equals(key)) {
            // Uses the view's page cache, the same store asynQuery reads for this key, so the
            // toggle affects the next submitted task.
            IPageCache pageCache = this.getView().getPageCache();
            String enableAlgox = pageCache.get(PAGE_CACHE_ENABLE_ALGOX);
            if (enableAlgox == null) {
                pageCache.put(PAGE_CACHE_ENABLE_ALGOX, "1");
                this.getView().showTipNotification("algox enable");
            } else {
                pageCache.remove(PAGE_CACHE_ENABLE_ALGOX);
                this.getView().showTipNotification("algox disable");
            }

        } else if ("snapshot".equals(key)) {
            this.snapshot();
        } else if ("analyze".equals(key)) {
            // Opens the difference-analysis dialog as a 400 by 400 modal; its choice comes back
            // through closedCallBack under the action id "frm_analyze".
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("frm_analyze");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("400");
            styleCss.setHeight("400");
            parameter.getOpenStyle().setInlineStyleCss(styleCss);
            parameter.setCloseCallBack(new CloseCallBack(this, "frm_analyze"));
            this.getView().showForm(parameter);
        }
    }

    /**
     * 差异分析列表框关闭事件 <br>
     * 
     * @see kd.bos.form.plugin.AbstractFormPlugin#closedCallBack(kd.bos.form.events.ClosedCallBackEvent)
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        // Re-runs the reconciliation in analyze mode with the plan detail and rules chosen in the
        // frm_analyze dialog.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("frm_analyze".equalsIgnoreCase(actionId)) {
            // A null return value means the dialog was closed without a choice, so nothing is
            // re-run.
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            // Starts from the cached model, so the analyze run keeps the original org, app, book
            // type and period.
            String param = this.getPageCache().get("model");
            ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param, ReconciliationParamModel.class);
            @SuppressWarnings("unchecked")
            Map<String, String> ret = (Map<String, String>)SerializationUtils.fromJsonString(returnData.toString(), Map.class);
            // 计划分录ID
            String planDetailIdStr = ret.get("plandetailid");
            long analyzePlanDetailId = 0;
            // A missing or empty plandetailid cancels the analysis; a non-numeric value makes
            // Long.parseLong throw.
            if (planDetailIdStr == null || planDetailIdStr.length() <= 0) {
                return;
            }
            analyzePlanDetailId = Long.parseLong(planDetailIdStr);
            paramModel.setPlanDetailId(analyzePlanDetailId);

            // 分析的规则
            String ruleIds = ret.get("ruleids");
            if (ruleIds != null && ruleIds.length() > 0) {
                // "ruleids" is a comma-separated id list, for example "3,5,3" becomes the set {3,
                // 5}; when it is absent or empty the model keeps its existing rule ids.
                Set<Long> analyzeRuleIds = Stream.of(ruleIds.split(",")).map(v -> {
                    return Long.parseLong(v);
                }).collect(Collectors.toSet());
                paramModel.setAnalyzeRuleIds(analyzeRuleIds);
            }

            // Boolean.parseBoolean gives true only for "true" in any case, so a missing
            // printDataSet entry means false.
            boolean printDataSet = Boolean.parseBoolean(ret.get("printDataSet"));
            paramModel.setPrintDataSet(printDataSet);
            // 差异分析模式
            paramModel.setAnalyzeMode();

            // The reset below mirrors the refresh branch of itemClick: grid cleared, refresh
            // disabled, body result key removed, bar at 0% and isFist/mark set before the task is
            // submitted.
            param = SerializationUtils.toJsonString(paramModel);
            this.getModel().deleteEntryData("entryentity");
            this.getView().setEnable(Boolean.FALSE, new String[] {"refresh"});
            this.getPageCache().remove("fi_ai_rec_body_syncresult");
            ProgressBar control = this.getControl("rst_progressbarap");
            // The two-argument form also sets the bar's text to "0%".
            control.setPercent(0, "0%");
            this.getPageCache().put("isFist", "1");
            this.getPageCache().put("mark", "wait");
            ProgressBar bar = getControl("rst_progressbarap");
            bar.start();
            // 调用异步进行对账
            asynQuery(param);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        // Records the item keys vieworiginal, algox and analyze under pageCacheShiftMBtn in the
        // page cache.
        this.getView().getPageCache().put("pageCacheShiftMBtn", "vieworiginal,algox,analyze");
        // View rule waits for a row click (entryRowClick) and export waits for a finished task
        // (onProgress FINISHED branch).
        this.getView().setEnable(Boolean.FALSE, new String[] {"viewrule", "export"});
        // 隐藏表体
        this.getView().setVisible(Boolean.FALSE, new String[] {"entryentity"});
        // An empty isFist means no task has been submitted from this page yet, so header fields
        // and the cached model are prepared first.
        String submittedFlag = this.getPageCache().get("isFist");
        if (StringUtils.isEmpty(submittedFlag)) {
            beforeAsynExecute();
        }
        // Makes the first progress tick take the "wait" branch, which submits the task if isFist
        // is still empty.
        this.getView().getPageCache().put("mark", "wait");
        Label progressLabel = this.getView().getControl("progresslabel");
        progressLabel
            .setText(ResManager.loadKDString("等待执行对账...", "ReconciliactionAssistResultFormPlugin_15", "fi-frm-formplugin", new Object[] {}));

        ProgressBar bar = getControl("rst_progressbarap");
        bar.start();

        String paramModelStr = (String)this.getView().getFormShowParameter().getCustomParam("model");
        // 如果有多核算主体的应用，则拆分成多个对账方案查看
        List appOrgList = (List)this.getView().getFormShowParameter().getCustomParam("appOrgList");
        if (!CollectionUtils.isEmpty(appOrgList)) {
            FormShowParameter showParameter = new FormShowParameter();

            showParameter.setFormId("frm_reconciliation_rst_fst");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(paramModelStr, ReconciliationParamModel.class);
            // Org and app sets are cleared so the new tab reconciles exactly the single pair taken
            // from the list head.
            paramModel.getOrgIds().clear();
            paramModel.getAppIds().clear();
            String appOrgStr = String.valueOf(appOrgList.get(0));
            paramModel.addOrg(Long.parseLong(appOrgStr.split(",")[0]));
            paramModel.addAppId(appOrgStr.split(",")[1]);
            showParameter.setCustomParam("model", SerializationUtils.toJsonString(paramModel));

            // Removes the head from the list object held in the custom parameters before passing
            // it to the new form.
            appOrgList.remove(0);
            showParameter.setCustomParam("appOrgList", appOrgList);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 选中一行时启用查看规则按钮，否则禁用 <br>
     * 
     * @see kd.bos.form.control.events.RowClickEventListener#entryRowClick(kd.bos.form.control.events.RowClickEvent)
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {

        // getRow() is -1 when no data row was hit, which disables the view-rule item again.
        this.getView().setEnable(evt.getRow() > -1, new String[] {"viewrule"});
    }

    @Override
    public IPageCache getPageCache() {

        // Returns a new PageCache bound to this page's id on every call, so values written in one
        // event handler are read back in later ones through the page id rather than through this
        // object.
        return new PageCache(this.getView().getPageId(), false);
    }

    @Override
    public void onProgress(ProgressEvent progressevent) {

        try {
            // "mark" moves from wait to running to finish; any value other than wait or running,
            // including finish, makes later ticks do nothing.
            String mark = this.getPageCache().get("mark");
            if ("wait".equals(mark)) {
                String submittedFlag = this.getPageCache().get("isFist");
                // Empty isFist means the page was opened fresh and nothing was submitted, so the
                // task is created here from the cached model.
                if (StringUtils.isEmpty(submittedFlag)) {
                    String param = this.getPageCache().get("model");
                    // 调用异步进行对账
                    asynQuery(param);
                    this.getPageCache().put("isFist", "1");
                }
                this.getView().setVisible(Boolean.TRUE, new String[] {"rst_progressbarap"});
                // After this tick, polling of the task begins; returning here skips the status
                // read until the next tick.
                this.getPageCache().put("mark", "running");
                return;
            } else if (!"running".equals(mark)) {
                return;
            }

            // id and batchno are written by asynQuery; until both exist there is no task to poll.
            String taskId = this.getPageCache().get("id");
            String batchNo = this.getPageCache().get("batchno");
            if (batchNo == null || taskId == null) {
                return;
            }

            // The task state is held in the app cache as a base64-serialized TaskInfo; an empty
            // entry or a not-started task just waits for the next tick.
            String cacheTaskStr = AppCacheHelper.getTaskCache(batchNo, taskId);
            if (StringUtils.isEmpty(cacheTaskStr)) {
                return;
            }

            TaskInfo cacheTaskInfo = (TaskInfo)SerializationUtils.deSerializeFromBase64(cacheTaskStr);
            if (TaskStatusEnum.NOT_START == cacheTaskInfo.getTaskStatus()) {
                return;
            }

            Label progressLabel = this.getView().getControl("progresslabel");
            progressLabel
                .setText(ResManager.loadKDString("正在执行对账...", "ReconciliactionAssistResultFormPlugin_4", "fi-frm-formplugin", new Object[] {}));
            ProgressBar bar = getControl("rst_progressbarap");

            // 填充头
            boolean headerFilled = fillHeaderField();
            // 异步执行完了但是没加载到头的情况
            if (!headerFilled && TaskStatusEnum.FINISHED == cacheTaskInfo.getTaskStatus()) {
                // 强制设置完成进度
                progressevent.setProgress(100);
                // The task finished but no header could be read, so the bar is forced to 100,
                // stopped and hidden; the grid stays hidden because headerFilled is false.
                bar.stop();
                // 隐藏进度条和进度label
                this.getView().setVisible(Boolean.FALSE, new String[] {"rst_progressbarap", "progresslabel"});
            }

            Integer taskPercent = cacheTaskInfo.getPercent();
            TaskStatusEnum taskStatus = cacheTaskInfo.getTaskStatus();
            // For example a task reporting 100 percent while still RUNNING is shown as 98, so the
            // bar does not reach completion before the FINISHED status is observed.
            if (100 == taskPercent && taskStatus != TaskStatusEnum.FINISHED) {
                // 任务未完成但是进度已100%时，不允许100%，否则无法触发
                taskPercent = 98;
            }

            // 任务失败，提示失败原因
            if (TaskStatusEnum.ERROR == taskStatus || ReconcilationResultEnum.error == cacheTaskInfo.getCode()) {
                // Failure is detected from either the task status or the result code; refresh is
                // re-enabled so the user can resubmit.
                bar.stop();
                this.getView().setVisible(Boolean.FALSE, new String[] {"rst_progressbarap", "progresslabel"});
                this.getView().setEnable(true, new String[] {"refresh"});
                String[] error = cacheTaskInfo.getError();
                String errorMsg = "";
                // With no error array a generic message is shown; a one-element array shows
                // element 0, and a longer array shows element 1.
                if (error == null) {
                    errorMsg = ResManager.loadKDString("对账任务执行异常", "ReconciliactionAssistResultFormPlugin_14", "fi-frm-formplugin", new Object[] {});
                } else if (error.length == 1) {
                    errorMsg = error[0];
                } else {
                    errorMsg = error[1];
                }

                this.getView().showMessage(errorMsg);
                // Any analysis log stored for this task is downloaded even though the run failed.
                printFrmLog();
                return;
            }

            // 任务停止
            if (TaskStatusEnum.STOPPED == taskStatus) {
                // A stopped task is treated like a failure without an error text: bar hidden,
                // refresh re-enabled, and the user asked to start again.
                bar.stop();
                this.getView().setVisible(Boolean.FALSE, new String[] {"rst_progressbarap", "progresslabel"});
                this.getView().setEnable(true, new String[] {"refresh"});
                this.getView()
                    .showMessage(ResManager.loadKDString("对账任务已被终止，请重新发起对账", "ReconciliactionAssistResultFormPlugin_16", "fi-frm-formplugin", new Object[] {}));
                printFrmLog();
                return;
            }

            // 任务完成
            if (TaskStatusEnum.FINISHED == taskStatus) {
                bar.stop();
                this.getView().setVisible(Boolean.FALSE, new String[] {"rst_progressbarap", "progresslabel"});
                // "finish" makes every later tick return at the mark check, so the grid is filled
                // only once per run.
                this.getPageCache().put("mark", "finish");
                this.getView().setEnable(Boolean.TRUE, new String[] {"refresh", "export"});

                if (this.getPageCache().get(PAGE_CACHE_EXPORT_DETAIL) != null) {
                    // fi_ai_reconciliationError, when present, cancels the detail export; isFist
                    // is set to "0" so it is non-empty and no automatic resubmission happens.
                    boolean error = this.getPageCache().get("fi_ai_reconciliationError") != null;
                    if (error) {
                        this.getPageCache().remove(PAGE_CACHE_EXPORT_DETAIL);
                        this.getPageCache().remove("fi_ai_reconciliationError");
                        this.getPageCache().put("isFist", "0");
                    } else {
                        this.getPageCache().remove(PAGE_CACHE_EXPORT_DETAIL);
                        // 读取缓存
                        String cacheBodyId = AppCacheHelper.getResultCache("fi_ai_rec_body_syncresult_exportDetail_" + taskId);
                        CachedDataSet detailDataSet = Algo.getCacheDataSet(cacheBodyId);
                        List<Row> detailRows = detailDataSet.getList(0, Integer.MAX_VALUE);
                        RowMeta rowMeta = detailDataSet.getRowMeta();
                        ExportDataSetUtil.export(rowMeta, detailRows.iterator(), this.getView());
                    }
                }

                // Rows are loaded only when the header was read, because fillHeaderField also sets
                // the amount-type columns the rows are shown under.
                if (headerFilled) {
                    // 显示表体
                    this.getView().setVisible(Boolean.TRUE, new String[] {"entryentity"});
                    // 任务完成才会返回结果
                    fillEntry(taskId);
                }
                printFrmLog();
            }

            // Reached for running tasks and for the finished branch; the failed and stopped
            // branches return before it.
            progressevent.setProgress(taskPercent);

        } catch (Exception e) {
            // Any failure stops polling by stopping the bar and sets isFist to "0" so the wait
            // branch will not submit another task.
            logger.error(e);
            ProgressBar bar = getControl("rst_progressbarap");
            bar.stop();
            this.getPageCache().put("isFist", "0");
            this.getView().showErrorNotification(
                ResManager.loadKDString("界面处理异常，请联系管理员！", "ReconciliactionAssistResultFormPlugin_3", "fi-ai-formplugin", new Object[] {}));
        }
    }

    /**
     * Downloads the text stored under "frmLogger" plus the task id in the frm app cache as
     * analyze.log; the entry is removed first, so it is downloaded at most once.
     */
    private void printFrmLog() {

        IAppCache cache = AppCache.get("frm");
        String frmLoggerCacheKey = "frmLogger" + this.getPageCache().get("id");
        String frmLogMsg = cache.get(frmLoggerCacheKey, String.class);
        if (frmLogMsg != null) {
            // 清除缓存
            cache.remove(frmLoggerCacheKey);
            // 写到文件
            FrmCommonUtil.downloadLog(this.getView(), "analyze.log", frmLogMsg);
        }
    }

    /**
     * Opens the frm_rec_detail drill-down for a status, debit-difference or credit-difference
     * cell, carrying the row's rule, accounts, assist values, currency and plan detail.
     */
    @Override
    public void cellClick(CellClickEvent evt) {

        EntryGrid entryGrid = (EntryGrid)evt.getSource();

        // 如果点击的明细不是分录列表，直接返回
        if (!"entryentity".equals(entryGrid.getEntryKey())) {
            return;
        }

        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // 只有“状态、本期借方差异、本期贷方差异”列允许点击
        if (!CLICK_CELLS.contains(evt.getFieldKey())) {
            return;
        }
        // 判断不显示图标的情况
        int rowIndex = model.getEntryCurrentRowIndex("entryentity");
        // String.valueOf turns a null value into "null"; "0E-10" is how a BigDecimal zero with
        // scale 10 prints, and anything else is parsed as a double and compared with 0.
        String debitDiff = String.valueOf(model.getValue(DEBIT_DIFF, rowIndex));
        final boolean debitDiffEmptyFlag = StringUtils.isBlank(debitDiff) || "0E-10".equals(debitDiff) || "null".equals(debitDiff)
            || Double.parseDouble(debitDiff) == 0;
        // A zero or empty debit difference has nothing to drill into, so clicks on that cell are
        // ignored; the credit check below works the same way.
        if (DEBIT_DIFF.equals(evt.getFieldKey()) && debitDiffEmptyFlag) {
            return;
        }

        String creditDiff = String.valueOf(model.getValue(CREDIT_DIFF, rowIndex));
        final boolean creditDiffEmptyFlag = StringUtils.isBlank(creditDiff) || "0E-10".equals(creditDiff) || "null".equals(creditDiff)
            || Double.parseDouble(creditDiff) == 0;
        if (CREDIT_DIFF.equals(evt.getFieldKey()) && creditDiffEmptyFlag) {
            return;
        }

        Object objStatus = model.getValue(STATUS, rowIndex);
        // 非空
        if (STATUS.equals(evt.getFieldKey()) && objStatus == null) {
            return;
        }
        // 是已调平的不显示
        if (STATUS.equals(evt.getFieldKey()) && ReconciliationResultEnum.PASS.getValue().equals(objStatus.toString())) {
            return;
        }
        // 判断当前执行账套是否有正在跑的任务
        String param = (String)view.getFormShowParameter().getCustomParam("model");
        ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param, ReconciliationParamModel.class);
        paramModel.setDataType(DataTypeEnum.Detail);
        DynamicObjectCollection existTasks = TaskDao.getExistTasks(paramModel);
        // When TaskDao reports existing tasks the stop-task confirmation is shown instead and the
        // grid is redrawn.
        if (existTasks != null && existTasks.size() > 0 && !ShowConfirmUtil.isUnitTest()) {
            ShowConfirmUtil.showTaskConfirm(this.getView(), getPageCache(), existTasks);
            getView().updateView("entryentity");
            return;
        }

        Object objRule = model.getValue("ruleid", rowIndex);
        if (objRule != null) {
            paramModel.setRuleIds(objRule.toString());
        }
        Object objAcct = model.getValue("account", rowIndex);
        // The account cell is a multi-basedata collection; each item's fbasedataid id goes into
        // the account id set.
        if (objAcct != null) {
            DynamicObjectCollection dyAccts = (DynamicObjectCollection)objAcct;
            Set<Long> acctIds = new HashSet<>(dyAccts.size());
            dyAccts.forEach(p -> acctIds.add(p.getDynamicObject("fbasedataid").getLong("id")));
            paramModel.setAccountIds(acctIds);
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("frm_rec_detail");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Opens in the main sub-tab area in view status.
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        showParameter.setStatus(OperationStatus.VIEW);

        Object assist = model.getValue("assist", rowIndex);
        paramModel.setAssist(assist == null ? "" : assist.toString());
        Object bizAssist = model.getValue("bizassist", rowIndex);
        paramModel.setBizAssist(bizAssist == null ? "" : bizAssist.toString());

        // An empty accounttable header field is treated as a unit-test run; the header values are
        // then filled by the same account book query beforeAsynExecute uses.
        boolean isUnittest = model.getValue("accounttable") == null;
        if (isUnittest) {
            ReconciliationParamModel showParamModel = SerializationUtils.fromJsonString(param, ReconciliationParamModel.class);
            String appId = showParamModel.getAppIds().toArray(new String[] {})[0];
            Long orgId = showParamModel.getOrgIds().toArray(new Long[] {})[0];
            Long bookTypeId = showParamModel.getBookTypeId();
            Long periodId = showParamModel.getPeriodId();
            // 构建Filter
            QFilter orgFilter = new QFilter("org", "=", orgId);
            QFilter bookTypeFilter = new QFilter("bookstype", "=", bookTypeId);
            DynamicObject bookType = QueryServiceHelper.queryOne("gl_accountbook", "accounttable.id,basecurrency.id,startperiod.id", new QFilter[] {orgFilter, bookTypeFilter});
            getModel().setValue("bizapp", appId);
            getModel().setValue("accounttable", bookType.get("accounttable.id"));
            getModel().setValue("period", periodId);

            DynamicObject currency = (DynamicObject)model.getValue("currency", rowIndex);
            if (currency == null) {
                // In that case an empty row currency is set to id 1 so the currency lookup further
                // down finds a value.
                model.setValue("currency", 1L, rowIndex);
            }
        }

        // The clicked column decides which detail set the drill-down shows.
        switch (evt.getFieldKey()) {
            case STATUS:
                paramModel.setDetailTypeEnum(DetailTypeEnum.STATUS);
                break;
            case DEBIT_DIFF:
                paramModel.setDetailTypeEnum(DetailTypeEnum.DEBIT_DIFF);
                break;
            case CREDIT_DIFF:
                paramModel.setDetailTypeEnum(DetailTypeEnum.CREDIT_DIFF);
                break;
        }

        // 币别
        DynamicObject currency = (DynamicObject)model.getValue("currency", rowIndex);
        // A row without currency sends currency 0.
        paramModel.setCurrency(currency == null ? 0L : currency.getLong("id"));
        Long acctTableId = ((DynamicObject)model.getValue("accounttable")).getLong("id");
        paramModel.setAccountTable(acctTableId);
        // plandetailid is read via string concatenation and parsed, so the value must be numeric
        // for the drill-down to open.
        paramModel.setPlanDetailId(Long.parseLong(model.getValue("plandetailid", rowIndex) + ""));
        // Business org ids come from the header dataset of the current task (see
        // getBizOrgIdsFromCache).
        paramModel.setBizOrgIds(getBizOrgIdsFromCache());
        showParameter.setCustomParam("model", SerializationUtils.toJsonString(paramModel));

        String periodName = ((DynamicObject)model.getValue("period")).getString("name");

        // The two tips label the app side with app name plus period name and the general-ledger
        // side with the localized ledger text plus period name.
        showParameter.setCustomParam("ai_gldata3_bizrst_tip", String.format("%s%s", ((DynamicObject)model.getValue("bizapp")).get("name"), periodName));
        showParameter.setCustomParam("ai_gldata3_glrst_tip", String.format(ResManager.loadKDString("总账%s", "ReconciliactionAssistResultFormPlugin_9", "fi-ai-formplugin", new Object[] {}), periodName));
        view.showForm(showParameter);
        // Redraws the grid after the detail form is opened.
        getView().updateView("entryentity");
    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        // Only the stop-task confirmation is handled; it receives the task ids ShowConfirmUtil
        // stored in the page cache when the confirmation was shown.
        if (ShowConfirmUtil.CALLBACK_STOP_TASK.equals(messageBoxClosedEvent.getCallBackId())) {
            ShowConfirmUtil.taskConfirm(messageBoxClosedEvent, this.getPageCache().get(ShowConfirmUtil.EXIST_TASK_IDS), this.getView());
        }
    }

    /**
     * Loads the first row of the cached header dataset into the header fields and reports whether
     * the header is available; false makes onProgress keep the grid hidden.
     */
    private boolean fillHeaderField() {

        // 如果头填过，直接退出
        String fillHeadFlag = this.getPageCache().get("fillHeadFlag");
        // A non-empty fillHeadFlag in the page cache makes this return true without reading the
        // cache.
        if (StringUtils.isNotEmpty(fillHeadFlag)) {
            return true;
        }

        String taskId = this.getPageCache().get("id");
        // The cache id for the header dataset is looked up by task id; an empty id means the task
        // has not published a header yet.
        String cacheHeaderId = AppCacheHelper.getResultCache("fi_ai_rec_header_syncresult_" + taskId);
        if (StringUtils.isEmpty(cacheHeaderId)) {
            return false;
        }
        CachedDataSet cacheDataSet = null;
        try {
            // A read failure is logged and reported as "not filled", so the next tick tries again.
            cacheDataSet = Algo.getCacheDataSet(cacheHeaderId);
        } catch (AlgoException e) {
            logger.error("cache dataset read error", e);
            return false;
        }
        List<Row> resultList = cacheDataSet.getList(0, Integer.MAX_VALUE);
        if (CollectionUtils.isEmpty(resultList)) {
            return false;
        }

        // Only the first row is used; it carries the plan, data rule, amount type, balance basis,
        // error text and business org ids.
        Row headerRow = resultList.get(0);

        String errorMsg = headerRow.getString("error");
        // 如果头有错，提示错误并停止进度条
        if (StringUtils.isNotEmpty(errorMsg)) {
            this.getView().showMessage(errorMsg);
            ProgressBar bar = getControl("rst_progressbarap");
            bar.stop();
            return false;
        }

        // set执行方案
        getModel().setValue("execplan", headerRow.getLong("execplan"));

        // The plan value set just above is read back as a DynamicObject to get its number and
        // name.
        DynamicObject plan = (DynamicObject)getModel().getValue("execplan");
        if (plan != null) {
            // 在描述中追加对账方案
            Object desc = getModel().getValue("desc");
            // For example desc "A" becomes "A; <plan label>:P01 Plan"; the indexOf check stops the
            // suffix from being appended a second time when the same plan is loaded again.
            if (desc != null) {
                StringBuilder descText = new StringBuilder();
                descText.append(desc);
                StringBuilder planText = new StringBuilder();
                planText.append(';').append(' ').append(ResManager.loadKDString("对账方案", "ReconciliactionAssistResultFormPlugin_2", "fi-ai-formplugin", new Object[] {}))
                    .append(':').append(plan.get("number")).append(' ').append(plan.get("name"));
                // 防止刷新导致描述信息重复
                if (descText.indexOf(planText.toString()) == -1) {
                    descText.append(planText);
                    getModel().setValue("desc", descText.toString());
                }
            }
            // set数据范围
            getModel().setValue("datarule", headerRow.getLong("datarule"));
        }
        // reconamounttype is later read by export() to choose the exported columns.
        getModel().setValue("reconamounttype", headerRow.getInteger("reconamounttype"));

        getModel().setValue("balancebasis", headerRow.getInteger("balancebasis"));

        // 是否显示金额的字段
        showAmountColumn(headerRow);

        return true;
    }

    /**
     * Parses the header row's comma-separated bizOrgIds, for example "10,20" becomes {10, 20}; any
     * missing cache, empty result or empty string gives an empty set.
     */
    private Set<Long> getBizOrgIdsFromCache() {

        Set<Long> bizOrgIds = new HashSet<>(6);
        String cacheHeaderId = AppCacheHelper.getResultCache("fi_ai_rec_header_syncresult_" + this.getPageCache().get("id"));
        if (!StringUtils.isEmpty(cacheHeaderId)) {
            // Unlike fillHeaderField, an AlgoException here is not caught and reaches the caller.
            CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheHeaderId);
            List<Row> resultList = cacheDataSet.getList(0, Integer.MAX_VALUE);
            if (!CollectionUtils.isEmpty(resultList)) {
                Row headerRow = resultList.get(0);
                String bizOrgIdStr = headerRow.getString("bizOrgIds");
                if (StringUtils.isNotEmpty(bizOrgIdStr)) {
                    String[] split = bizOrgIdStr.split(",");
                    for (String s : split) {
                        bizOrgIds.add(Long.parseLong(s));
                    }
                }
            }
        }
        return bizOrgIds;
    }

    private void showAmountColumn(Row headerRow) {

        // With no header row every group except the opening-reconciliation group is shown.
        if (headerRow == null) {
            // 全部显示
            setAmountVisible(false, true, true, true, true);
            return;
        }

        // 如果是期初，则不调整金额列
        String param = (String)this.getView().getFormShowParameter().getCustomParam("model");
        ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param, ReconciliationParamModel.class);
        // Opening reconciliations keep the layout set in beforeAsynExecute, where only the init
        // group is visible.
        if (paramModel.isInit()) {
            return;
        }

        // An amount type code with no enum constant falls back to showing every group except init.
        ReconAmountTypeEnum amountType = ReconAmountTypeEnum.getEnum(headerRow.getInteger("reconamounttype"));
        if (amountType == null) {
            // 全部显示
            setAmountVisible(false, true, true, true, true);
            return;
        }

        // DEBIT shows only debit, CREDIT only credit, DEBIT_CREDIT both, and DEBIT_CREDIT_CLOSE
        // adds opening and closing balances.
        switch (amountType) {
            case DEBIT:// 借方
                setAmountVisible(false, false, true, false, false);
                break;
            case CREDIT:// 贷方
                setAmountVisible(false, false, false, true, false);
                break;
            case DEBIT_CREDIT:// 借贷方
                setAmountVisible(false, false, true, true, false);
                break;
            case DEBIT_CREDIT_CLOSE:// 借贷方期末
                setAmountVisible(false, true, true, true, true);
                break;
        }
    }

    /**
     * 参数与分录中的对应列表：initgroup openinggroup debitgroup creditgroup closegroup <br>
     */
    private void setAmountVisible(boolean init, boolean opening, boolean debit, boolean credit, boolean close) {

        // Each flag toggles a group header together with its app, general-ledger and difference
        // columns.
        this.getView().setVisible(init, new String[] {"initgroup", "init_app", "init_gl", "init_diff"});
        this.getView().setVisible(opening, new String[] {"openinggroup", "openingbalance_app", "openingbalance_gl", "openingbalance_diff"});
        this.getView().setVisible(debit, new String[] {"debitgroup", "debitamount_app", "debitamount_gl", "debitamount_diff"});
        this.getView().setVisible(credit, new String[] {"creditgroup", "creditamount_app", "creditamount_gl", "creditamount_diff"});
        this.getView().setVisible(close, new String[] {"closegroup", "closingbalance_app", "closingbalance_gl", "closingbalance_diff"});
    }

    /**
     * 查看对账数据（原始数据）
     */
    private void viewOriginal() {

        // Shows the first selected row serialized as JSON in a message box; with no selection it
        // does nothing.
        EntryGrid entryGrid = getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            return;
        }

        // 区间
        DynamicObject[] selectRows = this.getModel().getEntryEntity("entryentity", rows[0], (1 + rows[0]));

        // The range from rows[0] to rows[0] + 1 yields just that one row.
        this.getView().showMessage(SerializationUtils.toJsonString(selectRows[0]));
    }

    /**
     * 查看对账规则
     */
    private void viewRule() {

        // Opens the data rule form for the single selected row, passing the row's rule ids, assist
        // values, plan detail and amount types plus an adjusted copy of the model.
        EntryGrid entryGrid = getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        // Exactly one selected row is required; zero or several rows only show a tip.
        if (rows.length == 1) {
            // The rule id is taken from the header's datarule, which fillHeaderField sets only
            // when an execution plan was found.
            Long ruleId = ((DynamicObject)this.getModel().getValue("datarule")).getLong("id");
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("frm_recdatarule");
            parameter.setPkId(ruleId);
            parameter.getOpenStyle().setShowType(FIMetaDataUtil.getShowType("frm_recdatarule"));
            parameter.getOpenStyle().setTargetKey("_submaintab_");

            // 应用
            DynamicObject app = (DynamicObject)this.getModel().getValue("bizapp");
            parameter.getCustomParams().put("bizApp", app.getString("id"));
            // 选中的分录数据
            DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", rows[0]);
            String ruleIds = entry.getString("ruleid");
            parameter.getCustomParams().put("ruleIds", ruleIds);

            // 辅助类型
            int assistType = entry.getInt("assistType");
            AssistTypeEnum assistTypeEnum = AssistTypeEnum.getEnum(assistType);
            parameter.getCustomParams().put("assistType", assistType);
            // 计划明细分录
            long planDetailId = entry.getLong("planDetailId");
            parameter.getCustomParams().put("planDetailId", planDetailId);
            parameter.getCustomParams().put("bizassist", entry.getString("bizassist"));
            parameter.getCustomParams().put("assist", entry.getString("assist"));
            // 按辅助类型选择金额类型分录表
            String entityTableName = "";
            // An unknown assist type leaves the table name empty.
            if (assistTypeEnum != null) {
                switch (assistTypeEnum) {
                    case Acct:
                        entityTableName = "t_ai_recon_scheme_amtype";
                        break;
                    case Asstact:
                        entityTableName = "t_ai_recon_scheme_amtype1";
                        break;
                    case Assist:
                        entityTableName = "t_ai_recon_scheme_amtype2";
                        break;
                }
            }

            Set<Long> amountTypeIds = new HashSet<>(6);
            // Collects the fbasedataid values stored for this plan detail entry in the chosen
            // table on the "ai" route.
            String sql = "SELECT fbasedataid FROM " + entityTableName + " WHERE fentryid = " + planDetailId;
            // try-with-resources closes the DataSet after iterating its rows.
            try (DataSet ds = DB.queryDataSet("ALGO_KEY", DBRoute.of("ai"), sql)) {
                for (Row row : ds) {
                    amountTypeIds.add(row.getLong("fbasedataid"));
                }
            }

            parameter.getCustomParams().put("amountTypeIds", SerializationUtils.toJsonString(amountTypeIds));

            String param = (String)this.getView().getFormShowParameter().getCustomParam("model");
            ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param, ReconciliationParamModel.class);
            // 币别
            DynamicObject currency = (DynamicObject)this.getModel().getValue("currency", rows[0]);
            paramModel.setCurrency(currency == null ? 0L : currency.getLong("id"));

            // When the model has no period, or period 0, the period field value read with the row
            // index is used.
            if (paramModel.getPeriodId() == null || 0 == paramModel.getPeriodId()) {
                Long periodId = ((DynamicObject)this.getModel().getValue("period", rows[0])).getLong("id");
                paramModel.setPeriodId(periodId);
            }
            // Business org ids come from the current task's header dataset, as in cellClick.
            paramModel.setBizOrgIds(getBizOrgIdsFromCache());
            parameter.getCustomParams().put("model", SerializationUtils.toJsonString(paramModel));
            // summary=TRUE accompanies the model passed to the rule form.
            parameter.getCustomParams().put("summary", Boolean.TRUE);
            parameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(parameter);
        } else {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选中一条数据行进行查看规则。", "ReconciliactionAssistResultFormPlugin_0", "fi-frm-formplugin", new Object[] {}));
        }
    }

    private void snapshot() {

    }

    /**
     * 导出按钮点击事件：导出选中的分录行，未选中时导出全部分录 <br>
     */
    private void export() {

        // Exports the selected rows, or every row when nothing is selected; an empty grid shows an
        // error and exports nothing.
        EntryGrid entryGrid = getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        DynamicObjectCollection exportCols = null;
        IDataModel model = this.getModel();
        if (rows != null && rows.length > 0) {
            exportCols = new DynamicObjectCollection();
            for (int i = 0; i < rows.length; i++) {
                exportCols.add(model.getEntryRowEntity("entryentity", rows[i]));
            }
        } else {
            exportCols = this.getModel().getEntryEntity("entryentity");
            if (exportCols.size() == 0) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("暂无数据可以引出", "ReconciliactionAssistResultFormPlugin_10", "fi-ai-formplugin", new Object[] {}));
                return;
            }
        }

        IFormView view = this.getView();
        ExportUtil exportUtil = new ExportUtil();
        List<String> fieldList = new ArrayList<>(22);
        // 导出分录数据
        String param = (String)this.getView().getFormShowParameter().getCustomParam("model");
        ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param, ReconciliationParamModel.class);
        // Opening reconciliations use the init columns; otherwise the reconamounttype header value
        // set by fillHeaderField picks the column list.
        if (paramModel.isInit()) {
            fieldList.addAll(Arrays.asList(initExportFields));
        } else {
            Object reconAmountType = this.getModel().getValue("reconamounttype");
            // The header value is read through toString and Integer.parseInt, so it must be set
            // before export is enabled, which onProgress does only on FINISHED.
            ReconAmountTypeEnum reconAmountTypeEnum = ReconAmountTypeEnum.getEnum(Integer.parseInt(reconAmountType.toString()));

            switch (reconAmountTypeEnum) {
                case DEBIT:
                    fieldList.addAll(Arrays.asList(EXPORT_FIELDS_DEBIT));
                    break;
                case CREDIT:
                    fieldList.addAll(Arrays.asList(EXPORT_FIELDS_CREDIT));
                    break;
                case DEBIT_CREDIT:
                    fieldList.addAll(Arrays.asList(EXPORT_FIELDS_DEBIT_CREDIT));
                    break;
                case DEBIT_CREDIT_CLOSE:
                    fieldList.addAll(Arrays.asList(exportFields));
                    break;
            }
        }
        // The utility writes the collection with the chosen fields under the localized sheet title
        // and returns a URL that openUrl then opens in the view.
        String url = exportUtil.export(exportCols, fieldList,
            ResManager.loadKDString("对账汇总表", "ReconciliactionAssistResultFormPlugin_1", "fi-ai-formplugin", new Object[] {}));
        exportUtil.openUrl(url, view);
    }

    /**
     * 创建对账任务并异步执行
     * 
     * @param param
     */
    private void asynQuery(String param) {

        // Submits a reconciliation task for the given serialized model and records its batch
        // number and id for polling.
        ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param, ReconciliationParamModel.class);
        paramModel.setUnitTest(isUnitTest());

        // The algox flag is read from the view's page cache, where the "algox" toolbar item
        // toggles it.
        if ("1".equals(this.getView().getPageCache().get(PAGE_CACHE_ENABLE_ALGOX))) {
            paramModel.setEnableAlgox(Boolean.TRUE);
        } else {
            paramModel.setEnableAlgox(Boolean.FALSE);
        }

        DynamicObject app = (DynamicObject)this.getModel().getValue("bizapp");
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        // org and bizapp must already be set on the model; beforeAsynExecute sets both before the
        // first submission.
        long orgId = (long)org.getPkValue();
        String appId = (String)app.getPkValue();
        DynamicObject task = TaskDao.buildTask(orgId, appId, paramModel);
        // The supplier builds the ReconciliationPublish that carries the model for this task.
        TaskDao.addNew(task, () -> {
            ReconciliationPublish publish = new ReconciliationPublish();
            publish.setParamModel(paramModel);
            return publish;
        });
        // onProgress polls the task only once both keys are present.
        this.getPageCache().put("batchno", task.getString("batchno"));
        this.getPageCache().put("id", task.getString("id"));
    }

    private boolean isUnitTest() {

        // The last stack frame is the thread's outermost call; the run counts as a unit test only
        // when that frame's text starts with "kd.bos.unittest".
        StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
        String rootTrace = stackTraces[stackTraces.length - 1].toString();
        return rootTrace.indexOf("kd.bos.unittest") == 0;
    }

    /**
     * 对账前，初始化数据
     */
    private void beforeAsynExecute() {

        // Refresh stays disabled until onProgress sees the task finish, fail or stop.
        this.getView().setEnable(Boolean.FALSE, new String[] {"refresh"});

        String param = (String)this.getView().getFormShowParameter().getCustomParam("model");
        ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param, ReconciliationParamModel.class);
        paramModel.setDataType(DataTypeEnum.NotDetail);
        // This cached copy, with data type NotDetail, is the model later read by onProgress,
        // itemClick and closedCallBack.
        this.getPageCache().put("model", SerializationUtils.toJsonString(paramModel));

        // 初始化 对账隐藏其他组
        if (paramModel.isInit()) {
            // Opening reconciliations show only the init group; showAmountColumn later leaves this
            // layout unchanged.
            setAmountVisible(true, false, false, false, false);
        }

        // Takes the first element of the app and org sets.
        String appId = paramModel.getAppIds().toArray(new String[] {})[0];
        Long orgId = paramModel.getOrgIds().toArray(new Long[] {})[0];
        Long bookTypeId = paramModel.getBookTypeId();
        Long periodId = paramModel.getPeriodId();
        // 构建Filter
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter bookTypeFilter = new QFilter("bookstype", "=", bookTypeId);
        // The account book for this org and book type supplies the account table, base currency
        // and start period.
        DynamicObject bookType = QueryServiceHelper.queryOne("gl_accountbook", "accounttable.id,basecurrency.id,startperiod.id", new QFilter[] {orgFilter, bookTypeFilter});
        // set初始值
        getModel().setValue("bizapp", appId);
        getModel().setValue("org", orgId);
        getModel().setValue("accounttable", bookType.get("accounttable.id"));
        getModel().setValue("booktype", bookTypeId);

        // The title combines the org number and the app name read back from the fields just set.
        String title = String.format(ResManager.loadKDString("对账汇总表-%1$s-%2$s", "ReconciliactionAssistResultFormPlugin_13", "fi-frm-formplugin", new Object[] {}),
            ((DynamicObject)this.getModel().getValue("org")).getString("number"), ((DynamicObject)this.getModel().getValue("bizapp")).getString("name"));
        this.getView().setFormTitle(new LocaleString(title));

        // 非API对账时，期初对账使用账簿启用期间
        if (!paramModel.isApi()) {
            if (paramModel.isInit()) {
                periodId = bookType.getLong("startperiod.id");
            }
        }

        getModel().setValue("period", periodId);
        // basecurrency is the fallback that fillEntry uses for rows without a currency.
        getModel().setValue("basecurrency", bookType.get("basecurrency.id"));
    }

    /**
     * 填充分录
     * 
     * @param taskId
     */
    public void fillEntry(String taskId) {

        // Appends the rows of every cached body dataset of the task to the grid; the cache value
        // can hold several dataset ids separated by commas.
        String cacheBodyId = AppCacheHelper.getResultCache("fi_ai_rec_body_syncresult_" + taskId);

        if (StringUtils.isEmpty(cacheBodyId)) {
            return;
        }

        // 多次合并
        String[] cacheIds = cacheBodyId.split(",");
        RowMeta rowMeta = null;
        List<Row> resultList = new ArrayList<>(1000);
        for (String cacheId : cacheIds) {
            String usedCacheIds = this.getPageCache().get("usedcacheid");
            // Dataset ids already listed under usedcacheid are skipped, so rows from an id already
            // loaded into this page are not added twice.
            if (usedCacheIds != null && usedCacheIds.contains(cacheId)) {
                continue;
            }
            // 更新已取过的缓存ID
            this.getPageCache().put("usedcacheid", usedCacheIds + "," + cacheId);

            CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
            // getRowCount bounds the read to the rows actually cached.
            resultList.addAll(cacheDataSet.getList(0, cacheDataSet.getRowCount()));
            rowMeta = cacheDataSet.getRowMeta();
        }

        // rowMeta stays null when every id was skipped or none existed, and the grid is left
        // unchanged.
        if (rowMeta == null) {
            return;
        }

        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        // account is a multi-basedata property; its item type is needed to build the collection
        // entries below.
        MulBasedataProp accountProp = (MulBasedataProp)model.getEntryEntity("entryentity").getDynamicObjectType().getProperty("account");
        DynamicObjectType accountPropertyType = accountProp.getDynamicCollectionItemPropertyType();
        String[] fieldNames = rowMeta.getFieldNames();
        // Rows are staged in the TableValueSetter and created in one batch between beginInit and
        // endInit.
        model.beginInit();
        TableValueSetter valueSetter = new TableValueSetter();
        // seq is the index of the new row inside this batch.
        for (int seq = 0; seq < resultList.size(); seq++) {
            Row rowData = resultList.get(seq);
            for (String fldName : fieldNames) {
                // 特殊处理币别，空时，返回基础币别
                if ("currency".equals(fldName)) {
                    Object objCurrency = rowData.get(fldName);
                    if (objCurrency == null) {
                        // A null currency falls back to the basecurrency header field set in
                        // beforeAsynExecute.
                        valueSetter.set(fldName, model.getValue("basecurrency_id"), seq);
                    } else {
                        valueSetter.set(fldName, objCurrency, seq);
                    }
                } else if ("account".equals(fldName)) {
                    // For example "11,12" becomes two collection items with fbasedataid_id 11 and
                    // 12; an empty value leaves the account cell unset.
                    String acctIds = rowData.getString(fldName);
                    if (!StringUtils.isEmpty(acctIds)) {
                        String[] acctArr = acctIds.split(",");
                        DynamicObjectCollection accountCol = new DynamicObjectCollection();
                        for (int i = 0; i < acctArr.length; i++) {
                            // MulBasedataProp的dynamicObjectCollection类型为DynamicObjectCollection
                            DynamicObject instance = accountPropertyType.createInstance();
                            instance.set("fbasedataid_id", Long.parseLong(acctArr[i]));
                            accountCol.add(instance);
                        }
                        valueSetter.set(fldName, accountCol, seq);
                    }
                } else {
                    // Every other column is copied by name, so dataset field names must match
                    // entry property keys.
                    valueSetter.set(fldName, rowData.get(fldName), seq);
                }
            }
        }

        // New rows are appended after any rows already in the grid; refresh and analyze clear the
        // grid before resubmitting.
        model.batchCreateNewEntryRow("entryentity", valueSetter);
        model.endInit();
        // Redraws the grid so the batch-created rows appear.
        getView().updateView("entryentity");
    }
}
