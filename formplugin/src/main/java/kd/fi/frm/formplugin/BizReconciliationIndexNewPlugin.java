/*
 * Drives a reconciliation entry form where the user picks accounting organizations, a book type, a
 * period type, a period and business apps, then opens a result form. Each choice is narrowed from
 * enabled general-ledger account books and reconciliation schemes. State is shared through the
 * page cache: MODEL holds a serialized ReconciliationParamModel, and the "periodtype", "booktype",
 * "period" and KEY_PERIODNUMBER entries are written by orgChanged and read by bookTypeChanged,
 * periodTypeChanged and beforeF7Select. Field changes cascade org → book type → period type →
 * period, and each step resets the fields below it. The account button runs checkAccount, which
 * validates the fields, saves MODEL and opens either the assist form or the report form.
 */
package kd.fi.frm.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.frm.common.enums.PermissonType;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.util.AccSysUtil;
import kd.fi.frm.common.util.DapUtil;
import kd.fi.frm.common.util.ErrorInfoToStringUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.common.util.ShowConfirmUtil;

public class BizReconciliationIndexNewPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Receives errors swallowed while default values are set in afterCreateNewData.
     */
    private static Log logger                                  = LogFactory.getLog(BizReconciliationIndexNewPlugin.class);

    /**
     * 表单标识
     */
    public final static String FormId_Key                      = "frm_reconciliation_index";
    /**
     * Button key whose click runs checkAccount.
     */
    private static final String Key_Button_account             = "buttonap";
    /**
     * Button key that opens the task list; afterCreateNewData also stores it under the
     * "pageCacheShiftMBtn" cache key.
     */
    private static final String KEY_RECON_TASK                 = "recontask";
    private static final String KEY_PERIODTYPE                 = "periodtype";
    /**
     * 会计期间
     */
    public static final String  KEY_PERIOD                     = "period";
    /**
     * Page-cache key holding the smallest positive start-period id of the matching account books;
     * beforeF7Select uses it as the lower bound for the period list.
     */
    public static final String  KEY_PERIODNUMBER               = "periodnumber";
    /**
     * 核算参与组织
     */
    public static final String  KEY_ORG                        = "orgs";
    /**
     * Boolean field; when true the period is not required and is set from the books' start periods
     * instead of being chosen.
     */
    public static final String  KEY_INIT                       = "init";
    /**
     * Field key and also the page-cache key for the JSON map of book type id to org ids that
     * filters the book type F7.
     */
    private static final String KEY_BOOKTYPE                   = "booktype";
    private static final String KEY_APP                        = "bizapps";
    /**
     * Page-cache key that orgChanged removes when a single book type is selected automatically.
     */
    private static final String KEY_BOOKTYPSIDS                = "booktypeids";
    private static final String ENTITY_GL_ACCOUNTBOOK          = "gl_accountbook";
    /**
     * Key used both in the page cache and as a custom parameter for the JSON of
     * ReconciliationParamModel.
     */
    public static final String  MODEL                          = "model";
    /**
     * Boolean field; when true and no task exists, checkAccount opens the per-org/app assist form
     * instead of the reconciliation report.
     */
    public static final String  IGNORE_RESULT                  = "ignoreresult";

    /**
     * 注册按钮与F7选择监听
     */
    @Override
    public void initialize() {
        // Clicks and F7 selection are both routed back to this plugin; beforeF7Select only acts on
        // these four properties.
        super.initialize();
        this.addClickListeners(Key_Button_account, KEY_RECON_TASK);

        BasedataEdit periodF7 = this.getView().getControl(KEY_PERIOD);
        periodF7.addBeforeF7SelectListener(this);

        BasedataEdit booktype = this.getView().getControl(KEY_BOOKTYPE);
        booktype.addBeforeF7SelectListener(this);

        MulBasedataEdit org = this.getView().getControl(KEY_ORG);
        org.addBeforeF7SelectListener(this);

        MulBasedataEdit bizapp = this.getView().getControl(KEY_APP);
        bizapp.addBeforeF7SelectListener(this);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The source is cast to Control because the only registered click listeners are the two
        // buttons above.
        Control btn = (Control) evt.getSource();
        String key = btn.getKey();
        if (Key_Button_account.equalsIgnoreCase(key)) {
            checkAccount();
        } else if (KEY_RECON_TASK.equalsIgnoreCase(key)) {
            showReconTask();
        }
    }

    private void setDefaultValue() {

        // Default org choice, e.g. current org 100 with view-permitted orgs [200, 300] gives 200,
        // while current org 200 keeps 200. If no org has voucher view permission, the set from
        // DapUtil is used with the same rule.
        long curOrgId = RequestContext.get().getOrgId();
        long orgId = curOrgId;
        List<Long> permittedOrgIds = AccSysUtil.getAcctOrgPkList("gl_voucher", false, PermissonType.VIEW);
        if (permittedOrgIds.size() > 0) {
            if (!permittedOrgIds.contains(curOrgId)) {
                // Takes the first element in the list's order.
                orgId = permittedOrgIds.toArray(new Long[] {})[0];
            }
        } else {
            Set<Long> acctOrgs = DapUtil.getAcctOrgIncludeSelf(curOrgId);
            if (!acctOrgs.contains(curOrgId) && acctOrgs.size() > 0) {
                orgId = acctOrgs.toArray(new Long[] {})[0];
            }
        }

        // The org field is multi-select, so the single default is wrapped in an array. orgChanged
        // is called directly so the book type, period type and period caches are built for this
        // default.
        getModel().setValue(KEY_ORG, new Long[] { orgId });
        // 会计主体变化会触发核算组织及账簿类型等信息
        orgChanged();
    }

    private void checkAccount() {

        // Fields are checked in a fixed order: orgs, book type, period type, period (only when not
        // init), then apps. The first one that is missing shows a tip and stops.
        IDataModel model = this.getView().getModel();

        DynamicObjectCollection orgs = (DynamicObjectCollection) model.getValue("orgs");
        if (null == orgs || orgs.size() == 0) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请选择核算组织", "BizReconciliationIndexNewPlugin_0", "fi-ai-formplugin", new Object[0]));
            return;
        }
        DynamicObject bookType = (DynamicObject) model.getValue(KEY_BOOKTYPE);
        if (null == bookType) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请选择账簿类型", "BizReconciliationIndexNewPlugin_1", "fi-ai-formplugin", new Object[0]));
            return;
        }
        DynamicObject periodType = (DynamicObject) model.getValue(KEY_PERIODTYPE);
        if (null == periodType) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请选择对账期间", "BizReconciliationIndexNewPlugin_2", "fi-ai-formplugin", new Object[0]));
            return;
        }

        // In init mode periodId stays 0 and no period is required.
        boolean init = (boolean) model.getValue("init");
        Long periodId = 0L;
        if (!init) {
            DynamicObject period = (DynamicObject) model.getValue(KEY_PERIOD);
            if (null == period) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择对账期间", "BizReconciliationIndexNewPlugin_2",
                                "fi-ai-formplugin", new Object[0]));
                return;
            }
            periodId = (Long) period.getPkValue();
        }

        DynamicObjectCollection apps = (DynamicObjectCollection) model.getValue(KEY_APP);
        if (null == apps || apps.size() == 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择应用",
                            "BizReconciliationIndexNewPlugin_3", "fi-ai-formplugin", new Object[0]));
            return;
        }
        // MODEL already holds the org ids stored by storeParam. Those are kept, and book type,
        // period, apps and init are overwritten from the form.
        String param = getPageCache().get(MODEL);
        ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param, ReconciliationParamModel.class);

        paramModel.setBookTypeId((Long) bookType.getPkValue());
        paramModel.setPeriodId(periodId);
        // A fresh set is assigned so apps from an earlier run are not merged in with the current
        // selection.
        paramModel.setAppIds(new HashSet<>());
        for (DynamicObject app : apps) {
            // Each multi-basedata row keeps the chosen app under "fbasedataid"; its primary key is
            // used as a String id.
            DynamicObject basedataObj = app.getDynamicObject("fbasedataid");
            paramModel.addAppId((String) basedataObj.getPkValue());
        }

        paramModel.setInit((boolean) model.getValue("init"));
        // Written back before the report opens because showReconciliationReport reads the model
        // from the cache, not from this local object.
        getPageCache().put(MODEL, SerializationUtils.toJsonString(paramModel));
        // 检查是否存在对应的对账任务
        DynamicObjectCollection existTasks = TaskDao.getExistTasks(paramModel);
        // With no matching task the result is shown at once. Otherwise the user is asked to
        // confirm, unless unit-test mode is on, in which case nothing further happens.
        if (existTasks.size() == 0) {
            // 显示对账结果
            boolean ignoreResult = (boolean) this.getModel().getValue(IGNORE_RESULT);
            if (ignoreResult) {
                showBizAssistForm(paramModel);
            } else {
                showReconciliationReport();
            }
        } else {
            if (!ShowConfirmUtil.isUnitTest()) {
                // 1、提示是否终止任务，创建新任务
                ShowConfirmUtil.showTaskConfirm(this.getView(), this.getPageCache(), existTasks);
            }
        }
    }

    /**
     * 展示弹窗的回调方法
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only the "stopTask" callback is handled; the ids of the existing tasks are read from the
        // "existTaskIds" page-cache entry.
        if ("stopTask".equals(messageBoxClosedEvent.getCallBackId())) {
            ShowConfirmUtil.taskConfirm(messageBoxClosedEvent, getPageCache().get("existTaskIds"),
                    this.getView());
        }
    }

    private void showReconTask() {
        // Opens the frm_task list in a new main tab.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("frm_task");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the new reconciliation result form in the "tabap" target, passing the cached MODEL
     * JSON as the MODEL custom parameter.
     */
    private void showReconciliationReport() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("frm_reconciliation_rst_new");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("tabap");
        Map<String, Object> customParams = new HashMap<>();
        customParams.put(MODEL, getPageCache().get(MODEL));
        showParameter.setCustomParams(customParams);
        this.getView().showForm(showParameter);
    }

    private void showBizAssistForm(ReconciliationParamModel paramModel) {

        Set<Long> orgIds = paramModel.getOrgIds();
        Set<String> appIds = paramModel.getAppIds();
        // The JSON is taken before the loop so that an independent copy can be rebuilt below and
        // its sets cleared without touching paramModel.
        String paramStr = SerializationUtils.toJsonString(paramModel);
        // 生成核算组织和系统配额组合
        Set<String> appOrgSet = new HashSet<>(12);
        for (Long orgId : orgIds) {
            for (String appId : appIds) {
                appOrgSet.add(orgId + "," + appId);
            }
        }
        // At most 8 pairs are allowed: 2 orgs × 4 apps = 8 passes, while 3 orgs × 3 apps = 9 is
        // rejected.
        if (appOrgSet.size() > 8) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("核算组织和业务系统的组合大于8个，请重新选择！", "BizReconciliationIndexNewPlugin_6",
                            "fi-ai-formplugin", new Object[0]));
            return;
        }
        // Copies the set into a list; the order comes from HashSet iteration, so which pair ends
        // up first is not fixed.
        List<String> appOrgList = new ArrayList<>(appOrgSet.size());
        Iterator<String> itOrgApp = appOrgSet.iterator();
        while (itOrgApp.hasNext()) {
            appOrgList.add(itOrgApp.next());
        }
        ReconciliationParamModel model = SerializationUtils.fromJsonString(paramStr, ReconciliationParamModel.class);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("frm_reconciliation_rst_fst");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The copy is reduced to exactly one org and one app, taken from the first pair. An app id
        // containing a comma would be cut at the comma by the split.
        model.getOrgIds().clear();
        model.getAppIds().clear();
        String appOrgStr = appOrgList.get(0);
        model.addOrg(Long.parseLong(appOrgStr.split(",")[0]));
        model.addAppId(appOrgStr.split(",")[1]);
        showParameter.setCustomParam(MODEL, SerializationUtils.toJsonString(model));
        // The first pair travels inside MODEL; only the remaining pairs are passed as "appOrgList"
        // to the opened form.
        appOrgList.remove(0);
        showParameter.setCustomParam("appOrgList", appOrgList);

        this.getView().showForm(showParameter);
    }

    /**
     * 弹出的表单关闭回调
     *
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Nothing is done after a child form closes beyond the default handling.
        super.closedCallBack(e);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Stores the task button key under "pageCacheShiftMBtn" for this page.
        this.getView().getPageCache().put("pageCacheShiftMBtn", KEY_RECON_TASK);
        // Book type and period type start hidden; setDefaultValue shows them again only when more
        // than one choice exists. Any exception is logged rather than thrown, so the form still
        // opens.
        try {
            this.getView().setVisible(false, KEY_BOOKTYPE, KEY_PERIODTYPE);
            setDefaultValue();
        } catch (Exception exception) {
            logger.error(ErrorInfoToStringUtil.errInfo(exception));
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 控件输入过滤条件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Each F7 gets a filter chosen by property name; other properties are left unfiltered.
        String name = e.getProperty().getName();

        // 账簿类型按缓存中的可选账簿类型过滤
        if (StringUtils.equals(name, KEY_BOOKTYPE)) {
            // The book type field is made visible whenever its F7 opens, even when no filter is
            // found in the cache.
            this.getView().setVisible(true, KEY_BOOKTYPE);
            String typeIdStr = this.getPageCache().get(KEY_BOOKTYPE);
            if (StringUtils.isEmpty(typeIdStr)) {
                return;
            }
            // JSON object keys come back as strings, so they are parsed to Long. For example
            // {"11":[101],"12":[102]} gives the filter id in {11,12}, and an empty map gives an
            // empty id set.
            Map<String, Object> typeMap = SerializationUtils.fromJsonString(typeIdStr, Map.class);
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            Set<Long> idSet = new HashSet<>();
            List<Long> idList = typeMap.keySet().stream().mapToLong(s -> Long.parseLong(s)).boxed()
                    .collect(Collectors.toList());
            idSet.addAll(idList);
            listFilterParameter.setFilter(new QFilter("id", "in", idSet));
        } else if (StringUtils.equals(name, KEY_ORG)) {
            // 核算组织按凭证查看权限过滤
            List<Long> permittedOrgIds = AccSysUtil.getAcctOrgPkList("gl_voucher", false, PermissonType.VIEW);

            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            listFilterParameter.setFilter(new QFilter("id", "in", permittedOrgIds));
        } else if (StringUtils.equals(name, KEY_APP)) {
            // Apps are limited to those of enabled schemes. With none, the F7 is cancelled and a
            // tip is shown instead of an empty list.
            Set<String> schemeAppIds = getSchemeAppIds();
            if (schemeAppIds == null || schemeAppIds.isEmpty()) {
                e.setCancel(true); // 无数据源应用时取消弹窗
                this.getView().showTipNotification(ResManager.loadKDString("该核算组织下未查询到相应对账方案，请检查配置",
                        "BizReconciliationIndexNewPlugin_4", "fi-ai-formplugin", new Object[0]));
                return;
            }
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            listFilterParameter.setFilter(new QFilter("id", "in", schemeAppIds));
        } else if (StringUtils.equals(name, KEY_PERIOD)) {
            List<QFilter> qFilters = new ArrayList<>();
            // The cached minimum start-period id gives a lower bound, e.g. "3" adds id >= 3.
            // orgChanged stores "0" when no book has a start period.
            String minPeriodId = getPageCache().get(KEY_PERIODNUMBER);
            if (StringUtils.isNotEmpty(minPeriodId)) {
                qFilters.add(new QFilter("id", ">=", Long.valueOf(Long.parseLong(minPeriodId))));
            }
            // 期间类型
            DynamicObject periodType = this.getModel().getDataEntity().getDynamicObject(KEY_PERIODTYPE);
            if (periodType != null) {
                Long periodTypeId = periodType.getLong("id");
                qFilters.add(new QFilter("periodtype", "=", periodTypeId));
            }
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            ListFilterParameter filterParam = showParameter.getListFilterParameter();
            // The new filters are added to the list's existing QFilters rather than replacing
            // them.
            filterParam.getQFilters().addAll(qFilters);
        }

    }

    private Set<String> getSchemeAppIds() {
        // Only enabled schemes whose "bak" is false are searched. The book type and org filters
        // are left null when the form has no value for them.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter bakFilter = new QFilter("bak", "=", false);
        // 账簿类型
        DynamicObject bookType = this.getModel().getDataEntity().getDynamicObject(KEY_BOOKTYPE);
        QFilter bookTypeFilter = null;
        if (bookType != null) {
            Long bookTypeId = bookType.getLong("id");
            bookTypeFilter = new QFilter("booktype", "=", bookTypeId);
        }

        // 增加核算组织基础数据过滤
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("orgs");
        QFilter orgBaseDataFilter = null;
        // Uses the base-data visibility filter of frm_reconciliation_scheme for the selected org
        // ids.
        if (orgs != null && !orgs.isEmpty()) {
            List<Long> orgIds = new ArrayList<>(orgs.size());
            for (DynamicObject org : orgs) {
                orgIds.add(((DynamicObject) org.get("fbasedataid")).getLong("id"));
            }
            orgBaseDataFilter = BaseDataServiceHelper.getBaseDataFilter("frm_reconciliation_scheme", orgIds, true);
        }

        // A set, so an app used by several schemes is returned once.
        Set<String> appIds = new HashSet<>(6);
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass() + ".getConfigSchemeAppId",
                "frm_reconciliation_scheme", "bizapp",
                new QFilter[] { enableFilter, bakFilter, bookTypeFilter, orgBaseDataFilter }, null)) {
            for (Iterator<Row> rows = ds.iterator(); rows.hasNext();) {
                Row row = rows.next();
                appIds.add(row.getString("bizapp"));
            }
        }
        return appIds;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // The matching cascade step is run for org, book type or period type.
        String key = e.getProperty().getName();
        if (KEY_ORG.equals(key)) {
            orgChanged();
        } else if (KEY_BOOKTYPE.equals(key)) {
            bookTypeChanged();
        } else if (KEY_PERIODTYPE.equals(key)) {
            periodTypeChanged();
        } else if (KEY_INIT.equals(key)) {
            // When init is cleared, the period is shown only if at least one org is selected; when
            // init is set it is hidden. The new value is read from the first change entry, and a
            // missing change set counts as false.
            boolean isInit = false;
            boolean enable = false;
            ChangeData[] datas = e.getChangeSet();
            if (datas != null && datas.length > 0) {
                ChangeData data = datas[0];
                isInit = (boolean) data.getNewValue();
            }
            if (!isInit) {
                DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("orgs");
                if ((null == orgs) || (orgs.isEmpty())) {
                    enable = false;
                } else {
                    enable = true;
                }
            }
            this.getView().setVisible(enable, KEY_PERIOD);
        }
        // Runs after every property change, so while init is on the period and period type stay
        // hidden even after an org or book type change, and the period is recomputed.
        if ((boolean) this.getModel().getValue(KEY_INIT)) {
            this.getView().setVisible(false, KEY_PERIOD, KEY_PERIODTYPE);
            resetInitPeriodId();
        }
    }

    /**
     * Only changeProp drives the clearing; orgChanged passes 3 to reset book type, period type and
     * period.
     */
    private void viewControl(int changeProp, Map<Long, Set<Long>> bookTypeMap, Set<Long> periodTypeSet, Set<Long> periods) {

        clearField(changeProp);
    }

    /**
     * 核算组织变化
     */
    private void orgChanged() {
        // Period type, period and book type are cleared first so values from the previous orgs
        // cannot remain.
        Set<Long> acctOrgs = new HashSet<>();
        // 重置
        this.getModel().setValue(KEY_PERIODTYPE, null);
        this.getModel().setValue(KEY_PERIOD, null);
        this.getModel().setValue(KEY_BOOKTYPE, null);
        // 获取用户所有被选中的核算组织
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("orgs");
        if ((null != orgs) && (orgs.size() > 0)) {
            for (DynamicObject org : orgs) {
                acctOrgs.add(((DynamicObject) org.get("fbasedataid")).getLong("id"));
            }
        }
        // Saves the selected org ids into MODEL and updates the org count label.
        this.storeParam(acctOrgs, KEY_ORG);
        // The period is enabled only when at least one org is selected.
        this.getView().setEnable(Boolean.valueOf(acctOrgs.size() != 0), new String[] { KEY_PERIOD });
        // 获取选中的核算组织的核算体系
        QFilter idFilter = new QFilter("org", "in", acctOrgs);
        QFilter statusFilter = new QFilter("enable", "=", "1");
        QFilter filters = idFilter.and(statusFilter);
        DynamicObjectCollection acctBooks = getAccBook(filters);
        Map<String, String> periodTypeMap = new HashMap<>(acctBooks.size());
        Map<Long, Set<Long>> bookTypeMap = new HashMap<>(acctBooks.size());
        Set<Long> periods = new HashSet<>();
        Set<Long> periodTypeSet = new HashSet<>();
        Long startPeriodId = 0L;
        Long minPeriodId = 0L;
        for (DynamicObject acctBook : acctBooks) {
            Long bookTypeId = acctBook.getLong("bookstype.id");
            Long orgId = acctBook.getLong("org.id");
            Long periodType = acctBook.getLong("periodtype.id");
            Long curPeriod = acctBook.getLong("curperiod.id");
            startPeriodId = acctBook.getLong("startperiod.id");
            // Keeps the smallest positive start-period id: start ids 5, 3 and 0 give 3. With no
            // book it stays 0.
            if (startPeriodId != null && startPeriodId > 0 && (minPeriodId == 0 || startPeriodId < minPeriodId)) {
                minPeriodId = startPeriodId;
            }

            // Groups orgs by book type, e.g. book type 11 → {101,102}.
            bookTypeMap.computeIfAbsent(bookTypeId, k -> new HashSet()).add(orgId);
            periods.add(curPeriod);
            periodTypeSet.add(periodType);
            // org，bookstype 与 period_type ，period关系保存到 pageCache
            periodTypeMap.put(orgId + "," + bookTypeId, periodType + "," + curPeriod);
        }
        // These cache keys are the same strings as the field keys; bookTypeChanged and
        // periodTypeChanged read "periodtype", and beforeF7Select reads "booktype".
        getPageCache().put("periodtype", SerializationUtils.toJsonString(periodTypeMap));
        getPageCache().put("booktype", SerializationUtils.toJsonString(bookTypeMap));
        getPageCache().put("period", SerializationUtils.toJsonString(periods));
        this.resetPageCache(KEY_PERIODNUMBER, Long.toString(minPeriodId));
        // 直接清空账簿类型与期间类型
        viewControl(3, bookTypeMap, periodTypeSet, periods);
        // 默认仅有的账簿类型
        if (bookTypeMap.size() == 1) {
            // 账簿类型只有1个的时候，直接设置上
            Long bookTypeId = bookTypeMap.keySet().toArray(new Long[] {})[0];
            this.getModel().setValue(KEY_BOOKTYPE, bookTypeId);
            this.getView().setVisible(false, new String[] { KEY_BOOKTYPE });
            this.getPageCache().remove(KEY_BOOKTYPSIDS);
        } else {
            if (bookTypeMap.size() > 1) {
                // 账簿类型不唯一，将可以选择的账簿类型放到缓存中，不然账簿类型列表会查询所有的账簿类型
                this.getView().setVisible(true, new String[] { KEY_BOOKTYPE });
                this.getPageCache().put(KEY_BOOKTYPE, SerializationUtils.toJsonString(bookTypeMap));
                this.getModel().setValue(KEY_BOOKTYPE, null);
            }
        }
        // 默认带出唯一的期间类型
        if (periodTypeSet.size() == 1) {
            Long periodTypeId = periodTypeSet.toArray(new Long[] {})[0];
            this.getModel().setValue(KEY_PERIODTYPE, periodTypeId);
            this.getView().setVisible(false, KEY_PERIODTYPE);
            this.getView().setEnable(true, KEY_PERIOD);
            this.getModel().setValue(KEY_PERIOD, periods.toArray(new Long[] {})[0]);
        } else {
            // With zero or several period types both fields are disabled until a book type is
            // chosen.
            this.getModel().setValue(KEY_PERIODTYPE, null);
            this.getView().setEnable(false, new String[] { KEY_PERIODTYPE, KEY_PERIOD });
        }
    }

    /**
     * 账簿类型变化，批量获取期间型与期间
     */
    private void bookTypeChanged() {
        // 查询是否选择了账簿类型
        DynamicObject bookType = this.getModel().getDataEntity().getDynamicObject(KEY_BOOKTYPE);
        // Clearing the book type changes nothing further.
        if (bookType == null) {
            return;
        }
        Long bookTypeId = bookType.getLong("id");
        // Relies on the "periodtype" cache written by orgChanged, keyed "orgId,bookTypeId".
        Map periodTypeMap = SerializationUtils.fromJsonString(getPageCache().get("periodtype"), Map.class);
        Set<Long> acctOrgs = new HashSet<>();
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("orgs");
        if ((null != orgs) && (orgs.size() > 0)) {
            for (DynamicObject org : orgs) {
                acctOrgs.add(((DynamicObject) org.get("fbasedataid")).getLong("id"));
            }
        }
        // Recomputes the minimum start period using only books of the chosen type, so the period
        // F7 bound follows the book type.
        QFilter bookTypeIdFilter = new QFilter("bookstype", "=", bookTypeId);
        QFilter idFilter = new QFilter("org", "in", acctOrgs);
        QFilter statusFilter = new QFilter("enable", "=", "1");
        QFilter filters = bookTypeIdFilter.and(idFilter).and(statusFilter);
        DynamicObjectCollection acctBooks = getAccBook(filters);
        Long minPeriodId = 0L;
        Long startPeriodId = 0L;
        for (DynamicObject acctBook : acctBooks) {
            startPeriodId = acctBook.getLong("startperiod.id");
            if (startPeriodId != null && startPeriodId > 0 && (minPeriodId == 0 || startPeriodId < minPeriodId)) {
                minPeriodId = startPeriodId;
            }
        }
        this.resetPageCache(KEY_PERIODNUMBER, Long.toString(minPeriodId));

        Set<Long> orgIds = new HashSet<>();
        Set<Long> periodTypeIds = new HashSet<>();
        Set<Long> periodIds = new HashSet<>();
        // Keeps only orgs that have a book of this type and gathers their period types and current
        // periods; a current period of "0" is skipped.
        for (Long orgId : acctOrgs) {
            Object periodType = periodTypeMap.get(orgId + "," + bookTypeId);
            if (periodType != null) {
                orgIds.add(orgId);
                String[] split = periodType.toString().split(",");
                periodTypeIds.add(Long.parseLong(split[0]));
                if (!StringUtils.equals("0", split[1])) {
                    periodIds.add(Long.parseLong(split[1]));
                }
            }
        }
        // MODEL's org ids are narrowed to these orgs. For example, if orgs 101 and 102 are
        // selected but only 101 has book type 11, the count shows 1.
        storeParam(orgIds, KEY_ORG);
        // 期间类型默认带出唯一的期间类型
        if (periodTypeIds.size() == 1) {
            this.getView().setVisible(false, KEY_PERIODTYPE);
            this.getModel().setValue(KEY_PERIODTYPE, periodTypeIds.iterator().next());
            // 有对应启用账簿时才显示，可选择的期间默认带出可选账簿中最新的期间
            if (periodIds.size() > 0) {
                this.getModel().setValue(KEY_PERIOD, getMaxPeriod(periodIds));
                this.getView().setVisible(true, KEY_PERIOD);
            } else {
                this.getView().setVisible(false, KEY_PERIOD);
            }
            this.getView().setVisible(false, KEY_PERIODTYPE);
        } else {
            // 多期间类型才让用户选择期间类型，暂时隐藏期间
            this.getView().setVisible(true, KEY_PERIODTYPE);
            this.getModel().setValue(KEY_PERIODTYPE, null);
            this.getModel().setValue(KEY_PERIOD, null);
            this.getView().setVisible(false, new String[] { KEY_PERIOD });
        }
    }

    /**
     * 期间型变化，再获取期间
     */
    private void periodTypeChanged() {
        // Does nothing while period type or book type is empty.
        DynamicObject periodType = this.getModel().getDataEntity().getDynamicObject(KEY_PERIODTYPE);
        if (periodType != null) {
            Long periodTypeId = periodType.getLong("id");
            DynamicObject bookType = this.getModel().getDataEntity().getDynamicObject(KEY_BOOKTYPE);
            if (bookType == null) {
                return;
            }
            Long bookTypeId = bookType.getLong("id");
            Map periodTypeMap = SerializationUtils.fromJsonString(getPageCache().get("periodtype"), Map.class);
            Set<Long> acctOrgs = new HashSet<>();
            DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("orgs");
            if ((null != orgs) && (orgs.size() > 0)) {
                for (DynamicObject org : orgs) {
                    acctOrgs.add(((DynamicObject) org.get("fbasedataid")).getLong("id"));
                }
            }
            Set<Long> orgIds = new HashSet<>();
            Set<Long> periodIds = new HashSet<>();
            // An org is kept only if its cached period type equals the chosen one; both sides are
            // compared as strings, e.g. "7" against the "7" of "7,2001".
            for (Long orgId : acctOrgs) {
                Object tempPeriodType = periodTypeMap.get(orgId + "," + bookTypeId);
                if (tempPeriodType != null) {
                    String[] split = tempPeriodType.toString().split(",");
                    if (StringUtils.equals(String.valueOf(periodTypeId), split[0])) {
                        orgIds.add(orgId);
                        if (!StringUtils.equalsIgnoreCase("0", split[1])) {
                            periodIds.add(Long.parseLong(split[1]));
                        }
                    }
                }
            }

            // Defaults to the latest matching period by begin date, otherwise hides the period
            // field.
            if (periodIds.size() > 0) {
                this.getModel().setValue(KEY_PERIOD, getMaxPeriod(periodIds));
            } else {
                this.getView().setVisible(false, KEY_PERIOD);
            }
            // MODEL's org ids are narrowed again to orgs with this period type.
            storeParam(orgIds, KEY_ORG);
            this.getView().setEnable(true, new String[] { KEY_PERIOD });
        }
    }

    /**
     * 清空字段
     *
     * @param changeProp
     */
    private void clearField(int changeProp) {
        // Cascading thresholds: 3 clears book type, period type and period and hides both type
        // fields; 2 clears period type and period; 1 clears only period.
        if (changeProp > 2) {
            this.getModel().setValue(KEY_BOOKTYPE, null);
            this.getView().setVisible(false, new String[] { KEY_PERIODTYPE, KEY_BOOKTYPE });
        }
        if (changeProp > 1) {
            this.getModel().setValue(KEY_PERIODTYPE, null);
        }
        if (changeProp > 0) {
            this.getModel().setValue(KEY_PERIOD, null);
        }
    }

    /**
     * 根据期间列表查找最新的期间
     *
     * @param ids 期间列表
     * @return
     */
    private Long getMaxPeriod(Set<Long> ids) {
        // Orders the given periods by begindate descending and takes the first id. For example ids
        // {2001,2002} with 2002 starting later give 2002; an empty result gives 0.
        Long maxPeriodId = 0L;
        QFilter qfilter = new QFilter("id", "in", ids);
        DataSet dataSet = QueryServiceHelper.queryDataSet("max_period", "bd_period", "id", new QFilter[] { qfilter },
                "begindate desc");
        Iterator<Row> childIte = dataSet.iterator();
        if (childIte.hasNext()) {
            maxPeriodId = childIte.next().getLong("id");
        }
        dataSet.close();
        return maxPeriodId;
    }

    /**
     * 存入界面值到paramModel
     *
     * @param value 值
     * @param type  界面值
     */
    private void storeParam(Object value, String type) {
        // Read-modify-write of the cached model; only KEY_ORG is stored, and other types rewrite
        // the model unchanged.
        ReconciliationParamModel param = this.getParamModel();
        // 根据key值，获取不同的属性值
        switch (type) {
            case KEY_ORG:
                param.setOrgIds((Set<Long>) value);
                break;
            default:
                break;
        }
        this.getPageCache().put(MODEL, SerializationUtils.toJsonString(param));
        this.calculateAcctOrgCount(param);
    }

    private void calculateAcctOrgCount(ReconciliationParamModel param) {
        // The "total" label shows the org count plus the suffix, which is empty outside Chinese
        // locales.
        int size = param.getOrgIds().size();
        ((Label) this.getControl("total")).setText(size + getHomeSuffix());

    }

    private ReconciliationParamModel getParamModel() {
        ReconciliationParamModel paramModel = null;
        // The first access creates an empty model and caches it, so later reads always find a
        // MODEL entry.
        if (this.getPageCache().get(MODEL) == null) {
            paramModel = new ReconciliationParamModel();
            this.getPageCache().put(MODEL, SerializationUtils.toJsonString(paramModel));
        } else {
            paramModel = SerializationUtils.fromJsonString(this.getPageCache().get(MODEL),
                    ReconciliationParamModel.class);
        }
        return paramModel;
    }

    private DynamicObjectCollection getAccBook(QFilter filter) {
        // A null filter becomes a null filter array. The selected fields supply org, book type,
        // period type, current period and start period for the callers.
        QFilter[] filters = filter == null ? null : filter.toArray();
        String acctorgSelectFields = "org.id, org.name, bookstype.id, periodtype.id, curperiod.id, curperiod.number,startperiod.id,startperiod.number";
        return QueryServiceHelper.query(ENTITY_GL_ACCOUNTBOOK, acctorgSelectFields, filters);
    }

    /**
     * 重置缓存
     */
    private void resetPageCache(String key, String value) {
        // The old entry is removed before the new value is put under the same key.
        this.getPageCache().remove(key);
        this.getPageCache().put(key, value);

    }

    /**
     * Collects bizapp values of schemes whose status is "C", optionally limited to pkSet. Scheme
     * use orgs include the selected orgs and the parents that ReconciliationUtil adds for the "10"
     * argument, and the book type filter applies when one is set.
     */
    private Set<String> getConfigSchemeAppId(Set<String> pkSet) {
        Set<String> appIds = new HashSet<>();
        List<QFilter> filters = new ArrayList<QFilter>();
        filters.add(new QFilter("status", "=", "C"));
        if (pkSet != null && !pkSet.isEmpty()) {
            filters.add(new QFilter("bizapp", "in", pkSet));
        }
        Set<Long> acctOrgs = new HashSet<>();
        Set<Long> parentIds = new HashSet<>();
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("orgs");
        if ((null != orgs) && (!orgs.isEmpty())) {
            for (DynamicObject org : orgs) {
                acctOrgs.add(((DynamicObject) org.get("fbasedataid")).getLong("id"));
            }
            ReconciliationUtil.getOrgParentIds(acctOrgs, parentIds, "10");
            parentIds.addAll(acctOrgs);
            filters.add(new QFilter("useorg", "in", parentIds));
        }
        // 账簿类型
        DynamicObject bookType = this.getModel().getDataEntity().getDynamicObject(KEY_BOOKTYPE);
        if (bookType != null) {
            Long bookTypeId = bookType.getLong("id");
            filters.add(new QFilter("booktype", "=", bookTypeId));
        }
        // The array is sized to the list so toArray fills it in place.
        QFilter[] filterArr = new QFilter[filters.size()];
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass() + ".getConfigSchemeAppId",
                "frm_reconciliation_scheme", "bizapp", filters.toArray(filterArr), null)) {
            for (Iterator<Row> rows = ds.iterator(); rows != null && rows.hasNext();) {
                Row row = rows.next();
                appIds.add(row.getString("bizapp"));
            }
        }
        return appIds;
    }

    /**
     * Sets the period for init mode to the largest start-period id among enabled, init-finished
     * books of the selected orgs and book type; with no such book it is set to 0.
     */
    private void resetInitPeriodId() {
        List<QFilter> filters = new ArrayList<>(10);
        Set<Long> acctOrgs = new HashSet<>();

        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("orgs");
        if ((null != orgs) && (!orgs.isEmpty())) {
            for (DynamicObject org : orgs) {
                // Reads the selected org id through the "fbasedataid_id" field instead of the
                // nested object.
                acctOrgs.add(org.getLong("fbasedataid_id"));
            }
            // 获取选中的核算组织的核算体系
            QFilter idFilter = new QFilter("org", "in", acctOrgs);
            filters.add(idFilter);
        }

        DynamicObject bookType = this.getModel().getDataEntity().getDynamicObject(KEY_BOOKTYPE);
        if (bookType != null) {
            QFilter booksTypeFilter = new QFilter("bookstype", "=", bookType.getLong("id"));
            filters.add(booksTypeFilter);
        }

        QFilter statusFilter = new QFilter("enable", "=", "1");
        QFilter endInitFilter = new QFilter("isendinit", "=", "1");
        filters.add(statusFilter);
        filters.add(endInitFilter);
        QFilter[] filterArr = new QFilter[filters.size()];
        filters.toArray(filterArr);
        String acctorgSelectFields = "startperiod.id";
        Long maxPeriodId = 0L;
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass() + ".getInitPeriod", "gl_accountbook",
                acctorgSelectFields, filterArr, null)) {
            Iterator<Row> iter = ds.iterator();
            Row row = null;
            while (iter.hasNext()) {
                row = iter.next();
                // The column is fetched by the same "startperiod.id" string used in the select.
                // The maximum is chosen by id value, e.g. 5 and 9 give 9.
                Long periodId = row.getLong(acctorgSelectFields);
                if (periodId > maxPeriodId) {
                    maxPeriodId = periodId;
                }
            }
        }
        this.getModel().setValue(KEY_PERIOD, maxPeriodId);
    }

    private String getHomeSuffix() {
        // 仅中文环境下显示数量后缀
        if (Lang.get().equals(Lang.zh_CN) || Lang.get().equals(Lang.zh_TW)) {
            return ResManager.loadKDString("家", "BizReconciliationIndexNewPlugin_5", "fi-frm-formplugin",
                    new Object[0]);
        } else {
            return "";
        }
    }
}
