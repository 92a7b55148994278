/*
 * Runs the edit form of a reconciliation plan. It narrows each F7 picker (accounts, amount type
 * layouts, business apps, data rules) by the header use organization, account table and business
 * app. It opens child forms for data rules and assist settings and writes what they return back
 * into the current entry row. When the header bizassist multi-select changes, it rebuilds the
 * fieldmapentry rows and the dynamic dimension columns of the modularentryentity grid. The column
 * list is cached in the page cache so that getEntityType rebuilds the same cloned entity type on
 * every later request. Before a Save it checks that the plan is unique, that account plus amount
 * type pairs are unique, and that the selected data rule covers every dimension the plan uses.
 */
package kd.fi.frm.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.frm.common.enums.BalanceBasisEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.model.ReturnData;
import kd.fi.frm.common.model.mulassist.MulassistArgs;
import kd.fi.frm.common.model.mulassist.MulassistConfigModel;
import kd.fi.frm.common.util.DateUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.formplugin.importhandler.ImportCheckResult;

public class ReconciliationPlanEditPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(ReconciliationPlanEditPlugin.class.getName());

    /**
     * Page cache key under which reBuildModelAndGrid stores the current column list as JSON, each
     * time the model and grid are rebuilt.
     */
    private static final String DS_FIELDS = "DSFields";
    /**
     * Page cache key for the Base64-serialized DSField list. genFactor and the first getEntityType
     * call write it. Every later getEntityType call reads it back to clone the entity type and
     * reapply the dynamic column properties.
     */
    private static final String CACHE_DS_FIELDS = "ai_rec_editdsfield";
    /**
     * Entity loaded, with only its assist collection, to read the dimensions of a data rule
     * entry's common filter in getBizAssistNumber and getSaveCheckResult.
     */
    private static final String ENTITY_AI_COMMONFILTER = "frm_rec_common_filter";

    /**
     * Form id of the modal assist dimension dialog opened by showAccountDimensionForm for both
     * assist entries.
     */
    private static final String FRM_RECONPLAN_MULASSIST = "frm_reconplan_mulassist";
    /**
     * Serves as the click key, as the description field on assistentry rows, and as the
     * description target that receiveExpressionSet and clearNotExistAssist write for
     * mulassistinfo_tag.
     */
    private static final String MUL_ASSIST_INFO_DESC = "mulassistinfodesc";

    /**
     * Same triple role as MUL_ASSIST_INFO_DESC, but for basedataentry rows and their
     * mulassist2info_tag JSON.
     */
    private static final String MUL_ASSIST_2_INFO_DESC = "mulassist2infodesc";

    @Override
    public void initialize() {
        super.initialize();
        // click dispatches on these four keys. The two description keys open the assist dimension
        // dialog and the two biz assist keys open the biz assist dialog; dataruledesc is
        // registered separately in registerListener.
        this.addClickListeners(new String[]{MUL_ASSIST_INFO_DESC, MUL_ASSIST_2_INFO_DESC, "bizassist2", "bizassist3"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit accounts = (BasedataEdit) this.getControl("accounts");
        // The accounts multi-select on modularentryentity and tab1_account on assistentry share
        // accountF7Filter, so both lists are limited to the same account table, use org and end
        // date.
        accounts.addBeforeF7SelectListener(evt -> {
            accountF7Filter(evt);
        });

        BasedataEdit assiAccount = (BasedataEdit) this.getControl("tab1_account");
        assiAccount.addBeforeF7SelectListener(evt -> {
            accountF7Filter(evt);
        });

        BasedataEdit assistAcct = (BasedataEdit) this.getControl("assistacct");
        // assistacct on basedataentry uses accountRangeFilter, which applies the same base filter
        // and may then narrow the list to accounts carrying every assist item chosen on that row.
        assistAcct.addBeforeF7SelectListener(this::accountRangeFilter);

        FilterContainer filterContainer = (FilterContainer) this.getControl("filtercontainerap");
        if (null != filterContainer) {
            // In the filter container, any field path beginning with bizapp. gets its F7 limited
            // to ReconciliationUtil.getAppIds. This is the same set that restricts the bizapp
            // picker below, but here it is added to the existing filters.
            filterContainer.addBeforeF7SelectListener(new BeforeFilterF7SelectListener() {
                public void beforeF7Select(BeforeFilterF7SelectEvent e) {
                    String field = e.getFieldName();
                    if (field.startsWith("bizapp.")) {
                        e.getQfilters().add(new QFilter("id", "in", ReconciliationUtil.getAppIds()));
                    }
                }

            });
        }

        // 取数类型下拉框过滤
        BasedataEdit amounttypeContainer = (BasedataEdit) this.getControl("amounttype");
        // The header and both entry amount type pickers share amountF7Filter, which reads the
        // header bizapp. The app must therefore be chosen before any of them opens.
        amounttypeContainer.addBeforeF7SelectListener(evt -> amountF7Filter(evt));
        BasedataEdit amounttype1Container = (BasedataEdit) this.getControl("amounttype1");
        amounttype1Container.addBeforeF7SelectListener(evt -> amountF7Filter(evt));
        BasedataEdit amounttype2Container = (BasedataEdit) this.getControl("amounttype2");
        amounttype2Container.addBeforeF7SelectListener(evt -> amountF7Filter(evt));
        // 业务应用
        BasedataEdit bizappContainer = (BasedataEdit) this.getControl("bizapp");
        bizappContainer.addBeforeF7SelectListener(evt -> {
            Set<String> pkSet = ReconciliationUtil.getAppIds();
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            // setFilter replaces the list filter with the app id set, unlike the filter container
            // listener above, which appends to its QFilter list.
            listFilterParameter.setFilter(new QFilter("id", "in", pkSet));
        });
        // 对账数据规则
        this.addClickListeners(new String[]{"dataruledesc"});
        BasedataEdit dataRuleContainer = (BasedataEdit) this.getControl("reconciliactionconfig");
        // The data rule picker is prepared by dataRuleF7Filter. Its close callback id,
        // reconciliactionconfig, is handled in closedCallBack.
        dataRuleContainer.addBeforeF7SelectListener(this::dataRuleF7Filter);
    }

    /**
     * Prepares the data rule list picker. It passes the bizapp id and name, the use org id (the
     * text "0" when none), and the plan's amount type name and dimension maps as custom params. It
     * preselects the current rule and shows only rules whose bizapp equals the header app. The
     * header app is read and dereferenced directly, so it must be set before the picker opens.
     */
    private void dataRuleF7Filter(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        DynamicObject bizApp = (DynamicObject) this.getModel().getValue("bizApp");
        Object useOrgIDObj = this.getModel().getValue("useorg_id");
        String useOrg = useOrgIDObj == null ? "0" : useOrgIDObj.toString();
        showParameter.getCustomParams().put("bizAppId", bizApp.getPkValue().toString());
        showParameter.getCustomParams().put("bizAppName", bizApp.get("name").toString());
        showParameter.getCustomParams().put("useorg", useOrg);
        showParameter.setCloseCallBack(new CloseCallBack(this, "reconciliactionconfig"));
        showParameter.setHasRight(true);
        // Both maps are computed from the current unsaved model. getAmountTypeDims returns null
        // when fieldmapentry has no rows, and that null is passed on as the custom param.
        Map<String, String> amountTypeNameMap = this.getAmountTypeIdNameMap();
        Map<String, Set<String>> amountTypeMap = this.getAmountTypeDims();
        showParameter.setCustomParam("amountTypeIdNameCol", amountTypeNameMap);
        showParameter.setCustomParam("amountTypeDims", amountTypeMap);
        DynamicObject reconciliactionconfig = (DynamicObject) this.getModel().getValue("reconciliactionconfig");
        if (reconciliactionconfig != null) {
            showParameter.setSelectedRow(reconciliactionconfig.getLong("id"));
        }
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        listFilterParameter.setFilter(new QFilter("bizapp", "=", bizApp.getPkValue().toString()));
    }

    /**
     * Returns the assist type ids offered by the assist dimension dialog for the current
     * assistentry row. It reloads the rule's bizassist list minus bd_materialcategory and writes
     * that list back to the header. It then finds bd_asstacttype rows whose valuesource is in the
     * list and whose valuetype is 1. With an account on the row, the result is the account's check
     * item types at the use org intersected with those types; with no account it is all of them.
     */
    private Set<Object> getMulassistId() {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("assistentry");
        DynamicObject acct = (DynamicObject) this.getModel().getValue("tab1_account", rowIndex);
        List<String> assistList = new ArrayList<>(16);
        Object dataRuleObj = this.getModel().getValue("reconciliactionconfig_id");
        // reconciliactionconfig_id is cast straight to Long. A null id makes getRecConfigRule
        // return null through ReconciliationUtil, and then assistList stays empty.
        Long dataRuleId = dataRuleObj == null ? null : (Long) dataRuleObj;
        DynamicObject recConfig = getRecConfigRule(dataRuleId);
        if (recConfig != null) {
            DynamicObjectCollection assists = recConfig.getDynamicObjectCollection("bizassist");
            for (DynamicObject dyn : assists) {
                // Material category entries are skipped both for the header write below and for
                // the assist type query. The dialog therefore never offers an assist type sourced
                // from bd_materialcategory.
                if ("bd_materialcategory".equals(dyn.getString("fbasedataid.id"))) {
                    continue;
                }
                assistList.add(dyn.getString("fbasedataid.id"));
            }
        }
        // The filtered list replaces the header bizassist value. After the dialog opens, the
        // header no longer contains bd_materialcategory even if the data rule does.
        this.getModel().setValue("bizassist", assistList.toArray(new String[0]));
        // 过滤出值类型为基础资料的辅助核算类型
        QFilter valueFilter = new QFilter("valuesource", "in", assistList);
        QFilter typeFilter = new QFilter("valuetype", "=", "1");
        DynamicObjectCollection acctItems = QueryServiceHelper.query("bd_asstacttype", "id",
                new QFilter[]{valueFilter, typeFilter});
        Set<Long> assistTypeIds = new HashSet<>(16);
        for (DynamicObject dyn : acctItems) {
            assistTypeIds.add(dyn.getLong("id"));
        }
        Set<Object> ids = new HashSet<>(16);
        QFilter idFilter = null;
        // The account's check items are only read when both the row account and the use org are
        // set. With an account but no org, an empty set is returned and the dialog offers nothing.
        if (acct != null) {
            idFilter = new QFilter("id", "=", acct.getLong("id"));
            Object useOrg = this.getModel().getValue("useorg");
            if (useOrg == null) {
                return ids;
            }
            QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview",
                    ((DynamicObject) useOrg).getLong("id"));
            DynamicObjectCollection accts = QueryServiceHelper.query("bd_accountview", "checkitementry.asstactitem",
                    new QFilter[]{idFilter, acctFilter});
            for (DynamicObject col : accts) {
                ids.add(col.get("checkitementry.asstactitem"));
            }
            // The intersection is skipped when the account has no check items, but ids is then
            // already empty. Example: account check items {11, 12, 13} and basedata-valued types
            // {12, 14} give {12}.
            if (ids.size() > 0) {
                ids.retainAll(assistTypeIds);
            }
        } else {
            ids.addAll(assistTypeIds);
        }
        return ids;
    }

    /**
     * Does the same type lookup as getMulassistId, but for basedataentry rows. It reads bizassist
     * as it is now in the header, without reloading the rule and without writing it back. It skips
     * material category and returns every basedata-valued assist type id with no account
     * intersection.
     */
    private Set<Object> getMulassist2Id() {
        Set<Object> assistList = new HashSet<>(16);
        DynamicObjectCollection assists = (DynamicObjectCollection) this.getModel().getValue("bizassist");
        for (DynamicObject dyn : assists) {
            if ("bd_materialcategory".equals(dyn.getString("fbasedataid.id"))) {
                continue;
            }
            assistList.add(dyn.getString("fbasedataid.id"));
        }
        QFilter valueFilter = new QFilter("valuesource", "in", assistList);
        QFilter typeFilter = new QFilter("valuetype", "=", "1");
        DynamicObjectCollection acctItems = QueryServiceHelper.query("bd_asstacttype", "id",
                new QFilter[]{valueFilter, typeFilter});
        Set<Object> ids = new HashSet<>(16);
        for (DynamicObject dyn : acctItems) {
            ids.add(dyn.getLong("id"));
        }
        return ids;
    }

    /**
     * Picks one frm_amount_type row for the header bizapp. If one is found, the list shows only
     * layouts whose amounttype id equals it. Otherwise it falls back to layouts whose amount
     * type's bizapp number matches. queryOne takes a single row, so only one amount type id is
     * used even if the app has several.
     */
    private void amountF7Filter(BeforeF7SelectEvent evt) {
        DynamicObject bizapp = (DynamicObject) this.getModel().getValue("bizapp");
        Long id = null;
        QFilter filter;
        // bizapp is dereferenced here, so every amount type picker needs the header app filled
        // first.
        QFilter appFilter = new QFilter("bizapp", "=", bizapp.getPkValue().toString());
        DynamicObject amtTypeObj = QueryServiceHelper.queryOne("frm_amount_type", "id", new QFilter[]{appFilter});
        if (amtTypeObj != null) {
            id = amtTypeObj.getLong("id");
        }

        if (id != null) {
            filter = new QFilter("amounttype.id", "=", id);
        } else {
            // 未找到取数类型时按业务应用编码过滤
            filter = new QFilter("amounttype.bizapp.number", "=", bizapp.getString("number"));
        }

        ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> filters = showParam.getListFilterParameter().getQFilters();
        // The filter is appended to the list's existing QFilters, so filters already present on
        // the picker stay in force.
        filters.add(filter);
    }

    /**
     * The account filter needs the use org id, so the F7 is cancelled outright when no org is set
     * instead of showing an unfiltered list.
     */
    private void accountF7Filter(BeforeF7SelectEvent evt) {
        Object useOrg = this.getModel().getValue("useorg");
        if (useOrg == null) {
            evt.setCancel(true);
            return;
        }
        this.updateAccountFilter(evt, useOrg);
    }

    /**
     * 账户筛选范围
     *
     * @param evt
     */
    private void accountRangeFilter(BeforeF7SelectEvent evt) {
        Object useOrg = this.getModel().getValue("useorg");
        if (useOrg == null) {
            evt.setCancel(true);
            return;
        }
        updateAccountFilter(evt, useOrg);

        // 跟据当前辅助核算来过滤科目范围
        List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter()
                .getQFilters();
        // The query uses the filters just added by updateAccountFilter, plus any the picker
        // already had. It yields one row per account and check item pair.
        DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountview",
                "id, checkitementry.asstactitem.id as assistId", filters.toArray(new QFilter[0]));
        // 当前科目-辅助项
        if (accounts != null && accounts.size() > 0) {
            // Groups check item ids by account. Example: rows (10,A), (10,B), (11,A) give {10:
            // {A,B}, 11: {A}}. An account with no check items contributes a null assist id to its
            // set.
            Map<Long, Set<Long>> accountAssistIds = new HashMap<>(accounts.size());
            for (DynamicObject account : accounts) {
                Set<Long> assistIds = accountAssistIds.get(account.getLong("id"));
                if (assistIds == null) {
                    assistIds = new HashSet<>(1);
                }
                assistIds.add(account.getLong("assistId"));

                accountAssistIds.put(account.getLong("id"), assistIds);
            }

            // Reads the tag of the current basedataentry row. This expects the entry to have a
            // current row, which afterAddRow and the reset branches of propertyChanged keep in
            // place.
            String mulassist2infoTag =
                    this.getModel().getEntryEntity("basedataentry")
                            .get(this.getModel().getEntryCurrentRowIndex("basedataentry")).getString("mulassist2info_tag");

            if (StringUtils.isNotEmpty(mulassist2infoTag)) {
                // The tag is a JSON list of maps, and only the assistId key is used. Its value
                // goes through String.valueOf before Long.valueOf, so both numeric JSON values and
                // numeric strings parse.
                List<Map<String, Object>> list = (List<Map<String, Object>>) SerializationUtils.fromJsonString(mulassist2infoTag, List.class);
                // 获取当前选择核算的辅助项ID
                Set<Long> chosenAssistIds = new HashSet<>(list.size());
                for (Map<String, Object> map : list) {
                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                        if ("assistId".equals(entry.getKey())) {
                            chosenAssistIds.add(Long.valueOf(String.valueOf(entry.getValue())));
                        }
                    }
                }

                if (chosenAssistIds.size() > 0) {
                    Set<Long> availableAccountIds = new HashSet<>();

                    for (Map.Entry<Long, Set<Long>> entry : accountAssistIds.entrySet()) {
                        // 根据当前辅助项，科目要限制选择范围内的科目
                        if (entry.getValue().containsAll(chosenAssistIds)) {
                            availableAccountIds.add(entry.getKey());
                        }
                    }

                    if (availableAccountIds.size() > 0) {
                        // Replacing the filters with an id list keeps the earlier limits, because
                        // the ids were found under exactly those table, org and end-date filters.
                        filters.clear();
                        filters.add(new QFilter("id", "in", availableAccountIds));
                    }
                }
            }
        }
    }

    /**
     * Adds three filters to the F7 list. The first is account table equal to the header table, or
     * 0 when the header table is empty. The second is the base data visibility filter for the use
     * org. The third is an enddate filter equal to a fixed date parsed from text. If parsing
     * throws, the end-date filter is left out and only logged, and the list is shown without it.
     */
    private void updateAccountFilter(BeforeF7SelectEvent evt, Object useOrg) {
        DynamicObject accountTable = (DynamicObject) this.getModel().getValue("accounttable");
        long accTableId = 0L;
        if (accountTable != null) {
            accTableId = accountTable.getLong("id");
        }

        // 按科目表和使用组织过滤科目
        QFilter tableFilter = new QFilter("accounttable", "=", accTableId);
        QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview",
                ((DynamicObject) useOrg).getLong("id"));
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
        filters.add(tableFilter);
        filters.add(acctFilter);

        try {
            // afterBindData gets its end date for the same kind of enddate filter from
            // AccountVersionUtil.getEndDate, not from this parsed text.
            Date time = DateUtil.getShortFormat().parse("2999-12-31");

            QFilter endDateFilter = new QFilter("enddate", "=", time);
            filters.add(endDateFilter);
        } catch (ParseException e) {
            log.error("Parse date error !" + e.getMessage());
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // The rule bill opens in a new main tab. Its close callback id, datarule, makes
        // closedCallBack read the chosen rule id from this form's page cache.
        if ("dataruledesc".equalsIgnoreCase(key)) {
            DynamicObject dataRule = (DynamicObject) this.getModel().getValue("reconciliactionconfig");
            DynamicObject bizApp = (DynamicObject) this.getModel().getValue("bizApp");
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("frm_recdatarule");
            Object useOrgIDObj = this.getModel().getValue("useorg_id");
            String useOrg = useOrgIDObj == null ? "0" : useOrgIDObj.toString();
            // With no rule selected, the bill opens blank in ADDNEW. The else-if below is the only
            // other case, where a rule is selected.
            if (dataRule == null) {
                showParameter.setStatus(OperationStatus.ADDNEW);
            } else if (dataRule != null) {
                QFilter idFilter = new QFilter("id", "=", dataRule.getPkValue());
                DynamicObject rule = QueryServiceHelper.queryOne("frm_recdatarule", "createorg.id,preset",
                        new QFilter[]{idFilter});
                // useOrg is the header org id as text, or "0", and it is compared as a string with
                // createorg.id. A match opens the pk in EDIT. Otherwise the same pk is passed with
                // the status, iscopy and isCopyRelateEntity custom params, and no OperationStatus
                // is set on that path.
                if (rule != null) {// 如果查到该规则，并且用户使用组织不为创建组织，则复制。为当前时，则编辑
                    String createOrgId = rule.getString("createorg.id");
                    Boolean preset = rule.getBoolean("preset");

                    if (useOrg.equals(createOrgId)) {
                        showParameter.setPkId(dataRule.getString("id"));
                        showParameter.setStatus(OperationStatus.EDIT);
                        showParameter.setCustomParam("operate", "edit");
                    } else {
                        showParameter.getCustomParams().put("status", "COPY");
                        showParameter.getCustomParams().put("iscopy", Boolean.TRUE);
                        showParameter.getCustomParams().put("isCopyRelateEntity", Boolean.FALSE);
                        showParameter.setPkId(dataRule.getString("id"));
                    }
                    showParameter.setCustomParam("preset", preset);
                } else {
                    // The selected rule could not be found by id, so a blank ADDNEW bill is shown
                    // instead.
                    showParameter.setStatus(OperationStatus.ADDNEW);
                }
            }
            // bizApp is dereferenced without a check, so this click needs the header app set. The
            // app id and org id are passed on for the new or copied rule.
            showParameter.getCustomParams().put("bizApp", bizApp.getPkValue().toString());
            showParameter.getCustomParams().put("useOrg", useOrg);
            showParameter.setCloseCallBack(new CloseCallBack(this, "datarule"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setHasRight(true);
            Map<String, String> amountTypeNameMap = this.getAmountTypeIdNameMap();
            Map<String, Set<String>> amountTypeMap = this.getAmountTypeDims();
            showParameter.setCustomParam("amountTypeIdNameCol", amountTypeNameMap);
            showParameter.setCustomParam("amountTypeDims", amountTypeMap);
            this.getView().showForm(showParameter);
        } else if (!MUL_ASSIST_INFO_DESC.equals(key) && !MUL_ASSIST_2_INFO_DESC.equals(key)) {
            if ("bizassist2".equals(key) || "bizassist3".equals(key)) {
                switch (key) {
                    case "bizassist2":
                        // bizassist2 belongs to assistentry and is narrowed by its amounttype1
                        // values. The dialog result returns under actionId bizassistinfo_tag,
                        // which closedCallBack writes back to this row.
                        this.showBizAssist("assistentry", "bizassist2",
                                "bizassistinfo_tag", "amounttype1");
                        break;
                    case "bizassist3":
                        this.showBizAssist("basedataentry", "bizassist3",
                                "bizassist2info_tag", "amounttype2");
                        break;
                    default:
                        break;
                }
            }
        } else {
            // The two description keys share this branch. rowIndex and the desc and tag variables
            // are reused across the two cases.
            int rowIndex = 0;
            switch (key) {
                case MUL_ASSIST_INFO_DESC:
                    rowIndex = this.getModel().getEntryCurrentRowIndex("assistentry");
                    Object mulassistinfodesc = this.getModel().getEntryRowEntity("assistentry", rowIndex)
                            .get(MUL_ASSIST_INFO_DESC);
                    Object mulassistinfo;
                    // When the description is empty, the dialog gets an empty string instead of
                    // the stored tag. A tag left behind after only its description was cleared
                    // (see the tab1_account branch of propertyChanged) therefore opens as an empty
                    // setting.
                    if (ObjectUtils.isEmpty(mulassistinfodesc)) {
                        mulassistinfo = "";
                    } else {
                        mulassistinfo = this.getModel().getEntryRowEntity("assistentry", rowIndex)
                                .get("mulassistinfo_tag");
                    }
                    // getMulassistId also rewrites the header bizassist from the data rule before
                    // the dialog opens.
                    Set<Object> mulassistIdSet = this.getMulassistId();
                    this.showAccountDimensionForm(mulassistinfo, "mulassistinfo_tag", mulassistIdSet);
                    break;
                case MUL_ASSIST_2_INFO_DESC:
                    rowIndex = this.getModel().getEntryCurrentRowIndex("basedataentry");
                    mulassistinfodesc = this.getModel().getEntryRowEntity("basedataentry", rowIndex)
                            .get(MUL_ASSIST_2_INFO_DESC);
                    if (ObjectUtils.isEmpty(mulassistinfodesc)) {
                        mulassistinfo = "";
                    } else {
                        mulassistinfo = this.getModel().getEntryRowEntity("basedataentry", rowIndex)
                                .get("mulassist2info_tag");
                    }
                    // basedataentry offers every basedata-valued assist type of the header
                    // bizassist, with no account narrowing, because getMulassist2Id ignores the
                    // row's accounts.
                    Set<Object> mulassistIdSet2 = this.getMulassist2Id();
                    this.showAccountDimensionForm(mulassistinfo, "mulassist2info_tag", mulassistIdSet2);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads the current row's biz assist value and its tag, using "" when the biz assist is empty.
     * It collects the ids of the row's amount types and gets the dimension numbers shared by their
     * rule entries. It then opens frm_biz_assist with that set. The tag field key doubles as the
     * close callback id so that closedCallBack knows which row field to fill.
     */
    private void showBizAssist(String entryName, String assistFieldName,
                               String assistInfoFieldName, String amountTypeFieldName) {
        int rowIndex;
        Object bizAssistInfo;
        rowIndex = this.getModel().getEntryCurrentRowIndex(entryName);
        Object bizAssist = this.getModel().getEntryRowEntity(entryName, rowIndex)
                .get(assistFieldName);
        if (ObjectUtils.isEmpty(bizAssist)) {
            bizAssistInfo = "";
        } else {
            bizAssistInfo = this.getModel().getEntryRowEntity(entryName, rowIndex)
                    .get(assistInfoFieldName);
        }
        MulBasedataDynamicObjectCollection amountTypeCollection = (MulBasedataDynamicObjectCollection)
                this.getModel().getEntryRowEntity(entryName, rowIndex).get(amountTypeFieldName);
        // The amount type field is cast to MulBasedataDynamicObjectCollection and read directly.
        // The biz assist controls stay disabled until amount types exist (controlBizAssist), so
        // the collection is normally non-empty here.
        Set<Long> amountTypes = new HashSet<>(amountTypeCollection.size());
        for (DynamicObject dynamicObject : amountTypeCollection) {
            amountTypes.add(dynamicObject.getLong("fbasedataid.id"));
        }
        Set<String> bizAssistSet = this.getBizAssistNumber(amountTypes);
        this.showBizAssistForm(bizAssistInfo, assistInfoFieldName, bizAssistSet);
    }

    /**
     * Returns the dimension numbers shared by every data rule entry whose amount type is in
     * amountTypes, skipping bd_currency. The first matching entry seeds the set and each later one
     * intersects it. Example: entries with {bd_customer, bd_material, bd_currency} and
     * {bd_customer} give {bd_customer}. With no matching entry the result is empty. A data rule
     * must be selected in the header.
     */
    private Set<String> getBizAssistNumber(Set<Long> amountTypes) {
        DynamicObject reconciliactionconfig = (DynamicObject) getModel().getValue("reconciliactionconfig");
        DynamicObject dataRule = ReconciliationUtil.getDataRule(reconciliactionconfig.getLong("id"), null);
        DynamicObjectCollection ruleEntries = dataRule.getDynamicObjectCollection("entryentity");
        Set<String> dimSet = new HashSet<>(16);
        int index = 0;
        for (DynamicObject dyRuleEntry : ruleEntries) {
            if (!amountTypes.contains(dyRuleEntry.getDynamicObject("amttype").getLong("id"))) {
                continue;
            }
            DynamicObject dyCommonFilter = dyRuleEntry.getDynamicObject("commonfilter");
            // Loads the common filter again with only its assist collection, since the rule entry
            // holds just a reference to it.
            DynamicObject dyComFilter = BusinessDataServiceHelper.loadSingle(dyCommonFilter.getPkValue(),
                    ENTITY_AI_COMMONFILTER, "assist");
            DynamicObjectCollection dyAssistCols = dyComFilter.getDynamicObjectCollection("assist");
            Set<String> currentDimSet = new HashSet<>(dyAssistCols.size());
            for (DynamicObject dyAssist : dyAssistCols) {
                // The property at ordinal 1 of each assist row is read as the dimension object,
                // and its number is the dimension key compared across entries.
                DynamicObject dyDim = dyAssist.getDynamicObject(1);
                String assistNumber = dyDim.getString("number");
                // 跳过币别维度
                if ("bd_currency".equals(assistNumber)) {
                    continue;
                }
                currentDimSet.add(dyDim.getString("number"));
            }
            // index counts only matching entries, so a non-matching entry earlier in the list
            // cannot seed the set or empty it.
            if (index == 0) {
                dimSet.addAll(currentDimSet);
            } else {
                dimSet.retainAll(currentDimSet);
            }
            ++index;
        }
        return dimSet;
    }

    /**
     * Opens frm_biz_assist modally with the allowed dimension numbers and the row's existing tag.
     * sourceCtrlKey becomes the close callback id that closedCallBack switches on.
     */
    private void showBizAssistForm(Object bizAssistInfo, String sourceCtrlKey, Set<String> bizAssistSet) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("frm_biz_assist");
        showParameter.getCustomParams().put("bizAssistNumber", bizAssistSet);
        showParameter.getCustomParams().put("entryData", bizAssistInfo);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * Opens the assist dimension dialog modally with the allowed assist type ids and the row's
     * existing setting. sourceCtrlKey, the tag field name, becomes the close callback id.
     */
    private void showAccountDimensionForm(Object mulassistinfo, String sourceCtrlKey, Set<Object> mulassistIdSet) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FRM_RECONPLAN_MULASSIST);
        showParameter.getCustomParams().put("assistId", mulassistIdSet);
        showParameter.getCustomParams().put("entryData", mulassistinfo);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("datarule".equals(e.getActionId())) {
            // Reads ruleId from this form's own page cache. When it is absent or blank, the
            // selected rule is kept but the header bizassist is emptied.
            Object ruleId = this.getPageCache().get("ruleId");
            if (ruleId == null || !StringUtils.isNotEmpty(ruleId.toString())) {
                this.getModel().setValue("bizassist", new String[0]);
            } else {
                // The rule is set by id and then read back as an object so that its name can fill
                // dataruledesc.
                this.getModel().setValue("reconciliactionconfig", ruleId);
                DynamicObject rule = (DynamicObject) this.getModel().getValue("reconciliactionconfig");
                if (rule != null) {
                    this.getModel().setValue("dataruledesc", rule.getString("name"));
                }
                List<String> assistList = new ArrayList<>();
                Object dataRuleObj = this.getModel().getValue("reconciliactionconfig_id");
                Long dataRuleId = dataRuleObj == null ? null : (Long) dataRuleObj;
                // getRecConfigRule reloads only id, name and bizassist. Unlike getMulassistId,
                // every bizassist entry is copied here, including bd_materialcategory.
                DynamicObject recConfig = getRecConfigRule(dataRuleId);
                if (recConfig != null) {
                    DynamicObjectCollection assists = recConfig.getDynamicObjectCollection("bizassist");
                    for (DynamicObject dyn : assists) {
                        assistList.add(dyn.getString("fbasedataid.id"));
                    }
                }
                this.getModel().setValue("bizassist", assistList.toArray(new String[0]));
            }
        } else if (!"mulassist2info_tag".equals(e.getActionId()) && !"mulassistinfo_tag".equals(e.getActionId())) {
            if ("reconciliactionconfig".equals(e.getActionId()) && e.getReturnData() != null
                    && StringUtils.isNotEmpty(e.getReturnData().toString())) {
                Long dataRuleId;
                // The list picker may return a list of selected pks, of which only the first is
                // used, or a single value. Both are parsed through String.valueOf into a Long.
                if (e.getReturnData() instanceof ArrayList) {
                    dataRuleId = Long.parseLong(String.valueOf(((ArrayList<?>) e.getReturnData()).get(0)));
                } else {
                    dataRuleId = Long.parseLong(String.valueOf(e.getReturnData()));
                }

                // The header bizassist is updated only when the rule still loads. An id that
                // cannot be reloaded leaves the previous bizassist in place.
                this.getModel().setValue("reconciliactionconfig", dataRuleId);
                DynamicObject recConfig = getRecConfigRule(dataRuleId);
                if (recConfig != null) {
                    DynamicObjectCollection assists = recConfig.getDynamicObjectCollection("bizassist");
                    List<String> assistList = new ArrayList<>(recConfig
                            .getDynamicObjectCollection("bizassist").size());
                    for (DynamicObject dyn : assists) {
                        assistList.add(dyn.getString("fbasedataid.id"));
                    }

                    this.getModel().setValue("bizassist", assistList.toArray(new String[0]));
                }

            } else if ("bizassistinfo_tag".equals(e.getActionId()) || "bizassist2info_tag".equals(e.getActionId())) {
                // The returned value is cast to String. receiveExpressionSet writes the condition
                // JSON to the tag field and the description into bizassist2 or bizassist3 itself
                // on the current row.
                Object returnData = e.getReturnData();
                if (returnData != null) {
                    String returnDataStr = (String) returnData;
                    switch (e.getActionId()) {
                        case "bizassist2info_tag":
                            this.receiveExpressionSet(returnDataStr,
                                    "basedataentry", "bizassist2info_tag", "bizassist3");
                            break;
                        case "bizassistinfo_tag":
                            this.receiveExpressionSet(returnDataStr,
                                    "assistentry", "bizassistinfo_tag", "bizassist2");
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            // Both assist dimension results are written through receiveExpressionSet: the JSON
            // list goes to the tag field and the text to the matching description field of the
            // current row.
            Object returnData = e.getReturnData();
            if (returnData != null) {
                String returnDataStr = (String) returnData;
                switch (e.getActionId()) {
                    case "mulassist2info_tag":
                        this.receiveExpressionSet(returnDataStr, "basedataentry",
                                "mulassist2info_tag", MUL_ASSIST_2_INFO_DESC);
                        break;
                    case "mulassistinfo_tag":
                        this.receiveExpressionSet(returnDataStr, "assistentry",
                                "mulassistinfo_tag", MUL_ASSIST_INFO_DESC);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * A blank return clears both the tag and the description on the current row. Otherwise the
     * string is a serialized ReturnData whose dataStr is a MulassistArgs. Its list is
     * re-serialized into the tag field and its desc is stored as the description.
     */
    private void receiveExpressionSet(String returnDataStr,
                                      String entityKey, String expressionFldKey, String descFldKey) {
        int row = this.getModel().getEntryCurrentRowIndex(entityKey);
        if (StringUtils.isBlank(returnDataStr)) {
            this.getModel().setValue(expressionFldKey, "", row);
            this.getModel().setValue(descFldKey, "", row);
        } else {
            ReturnData returnData = SerializationUtils
                    .fromJsonString(returnDataStr, ReturnData.class);
            MulassistArgs mulassistArgs = JSONObject.parseObject(returnData.getDataStr(),
                    MulassistArgs.class);
            List<MulassistConfigModel> list = mulassistArgs.getList();
            this.getModel().setValue(expressionFldKey, JSON.toJSONString(list), row);
            String desc = mulassistArgs.getDesc();
            this.getModel().setValue(descFldKey, desc, row);
        }
    }

    /**
     * First checks through ReconciliationUtil.getDataRule that the rule can be found, then reloads
     * it by id with only id, name and bizassist. It returns null when the first lookup finds
     * nothing.
     */
    private static DynamicObject getRecConfigRule(Long dataRuleId) {
        DynamicObject rule = ReconciliationUtil.getDataRule(dataRuleId, null);
        // 重新加载规则，只取需要的字段
        if (rule != null) {
            QFilter idFilter = new QFilter("id", "=", rule.getLong("id"));
            rule = BusinessDataServiceHelper.loadSingle("frm_recdatarule", "id,name,bizassist", new QFilter[]{idFilter});
        }
        return rule;
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String name = e.getEntryProp().getName();
        // Only the first added row is handled, which covers single-row adds such as
        // createNewEntryRow.
        int rowIndex = e.getRowDataEntities()[0].getRowIndex();
        if ("assistentry".equals(name)) {
            this.getView().setEnable(false, rowIndex, new String[]{"bizassist2"});
        } else if ("basedataentry".equals(name)) {
            this.getView().setEnable(false, rowIndex, new String[]{"bizassist3"});
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IPageCache parentPageCache = this.getView().getParentView().getService(IPageCache.class);// 获取父视图的缓存
        String useOrg = parentPageCache.get("useOrg");// 获取父视图中的参数
        // 设置到当前视图
        this.getPageCache().put("useOrg", useOrg);
        DynamicObject useOrgObj = (DynamicObject) this.getModel().getValue("useOrg");
        if (useOrgObj != null) {
            QFilter orgFilter = new QFilter("org", "=", useOrgObj.getLong("id"));
            QFilter statusFilter = new QFilter("enable", "=", "1");
            DynamicObjectCollection accountBooks = QueryServiceHelper.query("gl_accountbook",
                    "bookstype.id, accounttable.id", new QFilter[]{orgFilter, statusFilter});
            if (accountBooks.size() == 1) {
                this.getModel().setValue("booktype",
                        accountBooks.get(0).getLong("bookstype.id"));
                this.getModel().setValue("accounttable",
                        accountBooks.get(0).get("accounttable.id"));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject useOrg = (DynamicObject) this.getModel().getValue("useorg");
        String useOrgId = useOrg.getString("id");
        this.getPageCache().put("useOrg", useOrgId);
        DynamicObject appObj = (DynamicObject) this.getModel().getValue("bizapp");
        if (appObj != null) {
            Object dataRuleObj = this.getModel().getValue("reconciliactionconfig_id");
            Long dataRuleId = dataRuleObj == null ? null : (Long) dataRuleObj;
            DynamicObject dataRule = ReconciliationUtil.getDataRule(dataRuleId, null);
            if (dataRule != null) {
                this.getModel().setValue("reconciliactionconfig", dataRule.getLong("id"));
                this.getModel().setValue("dataruledesc", dataRule.getString("name"));
                this.getModel().setValue("bizassist", dataRule.get("bizassist"));
            }
        }
        Object acctTable = this.getModel().getValue("accounttable");
        if (useOrg != null && acctTable != null) {
            IFormView view = this.getView();
            // 如果是修改状态，其他一些字段不允许修改
            if (this.getModel().getDataEntity().getLong("id") != 0) {
                view.setEnable(false, new String[]{"booktype", "accounttable", "bizapp"});
            }
            // 获取到录入的科目所有的科目编码
            int accountNumberSize = this.getModel().getEntryRowCount("modularentryentity")
                    + this.getModel().getEntryRowCount("assistentry")
                    + this.getModel().getEntryRowCount("basedataentry");
            Set<String> entryAccs = new HashSet<>(accountNumberSize);
            DynamicObjectCollection accounts = null;
            Object acct = null;
            int count = this.getModel().getEntryRowCount("modularentryentity");
            for (int i = 0; i < count; i++) {
                accounts = (DynamicObjectCollection) this.getModel().getValue("accounts", i);
                for (DynamicObject account : accounts) {
                    if (StringUtils
                            .isNotEmpty(((DynamicObject) account.get("fbasedataid")).getString("number"))) {
                        entryAccs.add(((DynamicObject) account.get("fbasedataid")).getString("number"));
                    }
                }
            }
            count = this.getModel().getEntryRowCount("assistentry");
            for (int i = 0; i < count; i++) {
                acct = this.getModel().getValue("tab1_account", i);
                if (acct != null) {
                    entryAccs.add(((DynamicObject) acct).getString("number"));
                }
            }
            count = this.getModel().getEntryRowCount("basedataentry");
            for (int i = 0; i < count; i++) {
                accounts = (DynamicObjectCollection) this.getModel().getValue("assistacct", i);
                for (DynamicObject account : accounts) {
                    if (StringUtils
                            .isNotEmpty(((DynamicObject) account.get("fbasedataid")).getString("number"))) {
                        entryAccs.add(((DynamicObject) account.get("fbasedataid")).getString("number"));
                    }
                }
            }
            // 获取启用的科目的Id
            long accountTableId = ((DynamicObject) this.getModel().getValue("accounttable")).getLong("id");
            QFilter tableFilter = new QFilter("accounttable", "=", accountTableId);
            QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview",
                    useOrg.getLong("id"));
            // Entered accounts are matched by number, filtered to the end date from
            // AccountVersionUtil and to the header table and org. Each number therefore resolves
            // to one current id and name.
            QFilter numberFilter = new QFilter("number", "in", entryAccs);
            // 判断是否禁用
            Date endDate = AccountVersionUtil.getEndDate();
            QFilter dateFilter = new QFilter("enddate", "=", endDate);
            DynamicObjectCollection cols = QueryServiceHelper.query("bd_accountview", "id, number, name",
                    new QFilter[]{tableFilter, acctFilter, numberFilter, dateFilter});
            // Builds number to id and number to name maps from the query. Numbers that are not
            // found have no entry, so they get null below.
            Map<String, Long> accountMap = new HashMap<>(cols.size());
            Map<String, String> accountNameMap = new HashMap<>(cols.size());
            for (DynamicObject col : cols) {
                accountMap.put(col.getString("number"), col.getLong("id"));
                accountNameMap.put(col.getString("number"), col.getString("name"));
            }
            // 根据数据库中的科目，把科目名称给显示出来
            this.getModel().beginInit();
            count = this.getModel().getEntryRowCount("modularentryentity");
            for (int i = 0; i < count; i++) {
                accounts = (DynamicObjectCollection) this.getModel().getValue("accounts", i);
                // The name is set directly on each referenced account object. An account whose
                // number was not found gets a null name.
                for (DynamicObject account : accounts) {
                    ((DynamicObject) account.get("fbasedataid")).set("name", accountNameMap.getOrDefault(
                            ((DynamicObject) account.get("fbasedataid")).getString("number"), null));
                }
            }
            count = this.getModel().getEntryRowCount("assistentry");
            for (int i = 0; i < count; i++) {
                acct = this.getModel().getValue("tab1_account", i);
                if (acct != null) {
                    String accountNumber = ((DynamicObject) acct).getString("number");
                    // tab1_account is replaced by the id of the matching current version. A number
                    // that is not found sets the field to null.
                    this.getModel().setValue("tab1_account", accountMap.getOrDefault(accountNumber, null), i);
                }
            }
            count = this.getModel().getEntryRowCount("basedataentry");
            for (int i = 0; i < count; i++) {
                accounts = (DynamicObjectCollection) this.getModel().getValue("assistacct", i);
                for (DynamicObject account : accounts) {
                    ((DynamicObject) account.get("fbasedataid")).set("name", accountNameMap.getOrDefault(
                            ((DynamicObject) account.get("fbasedataid")).getString("number"), null));
                }
            }
            this.getModel().endInit();
            // Only modularentryentity and assistentry are refreshed on the client; basedataentry
            // account names were changed on the objects only.
            this.getView().updateView("modularentryentity");
            this.getView().updateView("assistentry");
        }
        this.getModel().setDataChanged(false);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType entitytype = e.getOriginalEntityType();
        try {
            if (this.getPageCache().get("inited") != null) {
                MainEntityType newType = entitytype.clone();
                String dsFieldsStr = this.getPageCache().get(CACHE_DS_FIELDS);
                if (StringUtils.isNotEmpty(dsFieldsStr)) {
                    List<DSField> list = (List<DSField>) SerializationUtils.deSerializeFromBase64(dsFieldsStr);
                    // false skips resending grid columns, which were pushed to the client when the
                    // cache was first filled.
                    this.reBuildModelAndGrid(list, newType, false);
                    e.setNewEntityType(newType);
                }
            } else {
                MainEntityType newType = entitytype.clone();
                BaseShowParameter baseparam = (BaseShowParameter) this.getView().getFormShowParameter();
                Object pk = baseparam.getPkId();// 获取方案id，根据id查询物理字段，重新绘制单据
                if (pk != null) {
                    // The plan is loaded under the cloned type's name, its own entity, to read the
                    // field map rows saved with it.
                    DynamicObject editdata = BusinessDataServiceHelper.loadSingle(pk, newType.getName());
                    DynamicObjectCollection mapdatas = editdata.getDynamicObjectCollection("fieldmapentry");
                    List<DSField> list = new ArrayList<>();
                    for (DynamicObject mapRow : mapdatas) {
                        DSField field = new DSField();
                        field.setDataType(mapRow.getString("datatype"));
                        field.setEntityId(mapRow.getString("entityid"));
                        field.setFieldKey(mapRow.getString("fieldkey"));
                        field.setFieldName(new LocaleString(mapRow.getString("fieldname")));
                        list.add(field);
                    }
                    String dsFieldStr = SerializationUtils.serializeToBase64(list);
                    this.getPageCache().put(CACHE_DS_FIELDS, dsFieldStr);
                    this.reBuildModelAndGrid(list, newType, true);
                    e.setNewEntityType(newType);
                }
                this.getPageCache().put("inited", "true");
            }
        } catch (CloneNotSupportedException e1) {
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        IDataModel model = this.getModel();
        // A bizassist change snapshots the account entry rows and regenerates fieldmapentry and
        // the grid columns, which empties modularentryentity. It then re-creates the rows from the
        // snapshot and prunes assist settings whose type no longer matches the new bizassist.
        if (propName.equals("bizassist")) {
            List<Map<String, String>> list = new ArrayList<>(10);
            Set<String> bizAssistNumbers = new HashSet<>(10);
            DynamicObjectCollection bizAssists = (DynamicObjectCollection) model.getValue("bizassist");
            for (DynamicObject dyn : bizAssists) {
                String number = dyn.getString("fbasedataid.number");
                // The set keeps fbasedataid.id values, and clearAssist matches them against
                // valuesource.number of the assist types.
                bizAssistNumbers.add(dyn.getString("fbasedataid.id"));
                String name = String.valueOf(dyn.getLocaleString("fbasedataid.name"));
                Map<String, String> map = new HashMap<>();
                map.put("number", number);
                map.put("name", name);
                list.add(map);
            }
            // The order is required. recordOldData must run before genFactor, because
            // saveFactorDataToModel deletes the account rows. reFillData must run after it,
            // because it needs the new fieldmapentry to map entity ids to the new field keys.
            List<Map<String, Object>> dataList = recordOldData();// 保存老行数据
            genFactor(list);
            reFillData(dataList);
            this.clearAssist(model, bizAssistNumbers);
        } else if (propName.equals("booktype")) {
            // When a book type is chosen, the enabled account book of the use org with that book
            // type supplies the account table. If there is no such book, the table is unchanged.
            DynamicObject useOrg = (DynamicObject) this.getModel().getValue("useorg");
            DynamicObject bookType = (DynamicObject) this.getModel().getValue("booktype");
            if (bookType != null) {
                QFilter orgFilter = new QFilter("org", "=", useOrg.getLong("id"));
                QFilter statusFilter = new QFilter("enable", "=", "1");
                QFilter bookstypeFilter = new QFilter("bookstype", "=", bookType.getLong("id"));
                DynamicObject accountBook = QueryServiceHelper.queryOne("gl_accountbook", "accounttable.id",
                        new QFilter[]{orgFilter, bookstypeFilter, statusFilter});
                if (accountBook != null) {
                    this.getModel().setValue("accounttable", accountBook.getLong("accounttable.id"));
                }
            }
        } else if (propName.equals("bizapp")) {
            // An app change resets the rule and replaces all three entries with one blank row
            // each. It then looks for an enabled rule of the use org and the new app, takes the
            // first, and copies its id, name and bizassist into the header.
            this.getModel().setValue("reconciliactionconfig", null);
            this.getModel().setValue("dataruledesc", null);
            this.getModel().deleteEntryData("modularentryentity");
            this.getModel().deleteEntryData("assistentry");
            this.getModel().deleteEntryData("basedataentry");
            this.getModel().createNewEntryRow("modularentryentity");
            this.getModel().createNewEntryRow("assistentry");
            this.getModel().createNewEntryRow("basedataentry");
            DynamicObject useOrg = (DynamicObject) this.getModel().getValue("useorg");
            DynamicObject bizApp = (DynamicObject) this.getModel().getValue("bizapp");
            if (bizApp != null) {
                QFilter orgFilter = new QFilter("useorg.id", "=", useOrg.getPkValue());
                QFilter appFilter = new QFilter("bizapp.id", "=", bizApp.getPkValue());
                QFilter enableFilter = new QFilter("enable", "=", "1");
                DynamicObject[] rules = BusinessDataServiceHelper.load("frm_recdatarule", "id,name,bizassist",
                        new QFilter[]{orgFilter, appFilter, enableFilter});
                DynamicObject rule = null;
                if (rules != null && rules.length > 0) {
                    rule = rules[0];
                }
                if (rule != null) {
                    this.getModel().setValue("reconciliactionconfig", rule.getString("id"));
                    this.getModel().setValue("dataruledesc", rule.getString("name"));
                    List<String> assistList = new ArrayList<>();
                    DynamicObjectCollection assists = rule.getDynamicObjectCollection("bizassist");
                    for (DynamicObject dyn : assists) {
                        assistList.add(dyn.getString("fbasedataid.id"));
                    }
                    this.getModel().setValue("bizassist", assistList.toArray(new String[0]));
                } else {
                    // The rule field was cleared at the start of this branch, so ruleId is empty
                    // here. The lookup then retries with the root organization from
                    // OrgUnitServiceHelper in place of the use org.
                    Object ruleId = this.getModel().getValue("reconciliactionconfig");
                    if (ruleId == null || !StringUtils.isNotEmpty(ruleId.toString())
                            || "0".equals(ruleId.toString())) {
                        orgFilter = new QFilter("useorg.id", "=", OrgUnitServiceHelper.getRootOrgId());
                        rules = BusinessDataServiceHelper.load("frm_recdatarule", "id,name,bizassist",
                                new QFilter[]{orgFilter, appFilter, enableFilter});
                        if (rules != null && rules.length > 0) {
                            rule = rules[0];
                        }
                        if (rule != null) {
                            this.getModel().setValue("reconciliactionconfig", rule.getString("id"));
                            this.getModel().setValue("dataruledesc", rule.getString("name"));
                            List<String> assistList = new ArrayList<>();
                            DynamicObjectCollection assists = rule.getDynamicObjectCollection("bizassist");
                            for (DynamicObject dyn : assists) {
                                assistList.add(dyn.getString("fbasedataid.id"));
                            }
                            this.getModel().setValue("bizassist", assistList.toArray(new String[0]));
                        }
                    } else {
                        rules = BusinessDataServiceHelper.load("frm_recdatarule", "id,name,bizassist",
                                new QFilter[]{orgFilter, appFilter, enableFilter});
                        if (rules != null && rules.length > 0) {
                            rule = rules[0];
                        }
                        if (rule != null) {
                            this.getModel().setValue("reconciliactionconfig", rule.getString("id"));
                            this.getModel().setValue("dataruledesc", rule.getString("name"));
                            List<String> assistList = new ArrayList<>();
                            DynamicObjectCollection assists = rule.getDynamicObjectCollection("bizassist");
                            for (DynamicObject dyn : assists) {
                                assistList.add(dyn.getString("fbasedataid.id"));
                            }
                            this.getModel().setValue("bizassist", assistList.toArray(new String[0]));
                        }
                    }
                }
            }

        } else if (propName.equals("tab1_account")) {
            // Changing the row account clears only the assist description. The tag keeps its JSON,
            // but click then opens the dialog with an empty setting because the description is
            // empty.
            this.getModel().setValue(MUL_ASSIST_INFO_DESC,
                    null, this.getModel().getEntryCurrentRowIndex("assistentry"));
        } else if (propName.equals("accounttable")) {
            // A new account table makes every entered account invalid. Accounts are nulled row by
            // row, then all three entries are replaced by one blank row each.
            int count = this.getModel().getEntryRowCount("modularentryentity");
            for (int i = 0; i < count; i++) {
                this.getModel().setValue("accounts", null, i);
            }
            count = this.getModel().getEntryRowCount("assistentry");
            for (int i = 0; i < count; i++) {
                this.getModel().setValue("tab1_account", null, i);
            }
            // 初始化分录行
            this.getModel().deleteEntryData("modularentryentity");
            this.getModel().deleteEntryData("assistentry");
            this.getModel().deleteEntryData("basedataentry");
            this.getModel().createNewEntryRow("modularentryentity");
            this.getModel().createNewEntryRow("assistentry");
            this.getModel().createNewEntryRow("basedataentry");
        } else if (propName.equals("reconamounttype")) {
            // The new value is parsed through its text form into an int. For the debit type,
            // balancebasis is forced to ALL and locked; any other type unlocks it without changing
            // its value.
            int reconAmountType = Integer.parseInt(String.valueOf(e.getChangeSet()[0].getNewValue()));
            if (reconAmountType == ReconAmountTypeEnum.DEBIT.getValue()) {
                // 余额类型若为借方类型，则平衡方向一定是全部
                this.getModel().setValue("balancebasis", BalanceBasisEnum.ALL.getValue());
                this.getView().setEnable(false, new String[]{"balancebasis"});
            } else {
                this.getView().setEnable(true, new String[]{"balancebasis"});
            }

        } else if (!propName.equals("amounttype1") && !propName.equals("amounttype2")) {
            if ((propName.equals("bizassist2") || propName.equals("bizassist3"))
                    && StringUtils.isEmpty(String.valueOf(e.getChangeSet()[0].getNewValue()))) {
                if (propName.equals("bizassist2")) {
                    // When bizassist2 or bizassist3 is emptied, its tag on the current row is set
                    // to a single space, not to an empty string.
                    this.getModel().setValue("bizassistinfo_tag", " ", this.getModel().getEntryCurrentRowIndex("assistentry"));
                } else {
                    this.getModel().setValue("bizassist2info_tag", " ", this.getModel().getEntryCurrentRowIndex("basedataentry"));
                }
            }
        } else {
            // 取数类型换变化，对过滤字段进行设值/清空等操作
            MulBasedataDynamicObjectCollection newValue =
                    (MulBasedataDynamicObjectCollection) e.getChangeSet()[0].getNewValue();
            if (propName.equals("amounttype1")) {
                this.controlBizAssist("bizassist2", "assistentry", newValue);
            } else {
                this.controlBizAssist("bizassist3", "basedataentry", newValue);
            }
        }
    }

    /**
     * Clears the row's biz assist field, because its dimensions depend on the amount types. It
     * enables the field only when at least one amount type is selected; a null or empty value
     * disables it.
     */
    private void controlBizAssist(String fieldName, String entryName,
                                  MulBasedataDynamicObjectCollection newValue) {
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entryName);
        this.getModel().setValue(fieldName, null, rowIndex);
        if (newValue == null || newValue.size() == 0) {
            this.getView().setEnable(false, rowIndex, new String[]{fieldName});
        } else {
            this.getView().setEnable(true, rowIndex, new String[]{fieldName});
        }
    }

    @SuppressWarnings("unused")
    private void clearNoExistAssist(IDataModel model, Set<Long> existIds, String entryName, String assistName) {
        DynamicObjectCollection assitEntry = model.getEntryEntity(entryName);
        int asstIndex = 0;
        for (DynamicObject dyAssist : assitEntry) {
            DynamicObjectCollection assistTypes = dyAssist.getDynamicObjectCollection(assistName);
            List<Long> allTypeIds = ReconciliationUtil.getBaseDataIdList(assistTypes);
            Set<Long> needDeleteTypeIds = new HashSet<>(10);
            for (Long asstId : allTypeIds) {
                if (!existIds.contains(asstId)) {
                    needDeleteTypeIds.add(asstId);
                }
            }
            allTypeIds.removeAll(needDeleteTypeIds);
            model.setValue(assistName, allTypeIds.toArray(new Object[0]), asstIndex);
            asstIndex++;
        }
    }

    /**
     * Snapshots each modularentryentity row as a map. accounts and amounttype map to arrays of
     * their base data ids, and each field map row's entity id maps to the ids read from its field
     * key. Keying dimensions by entity id lets reFillData restore them after genFactor renumbers
     * the field keys.
     */
    private List<Map<String, Object>> recordOldData() {
        List<Map<String, Object>> dataList = new ArrayList<>();
        DynamicObjectCollection fieldMapRows = null;
        String fieldKey = null;
        String entityId = null;
        fieldMapRows = this.getModel().getEntryEntity("fieldmapentry");
        DynamicObjectCollection oldEntrys = this.getModel().getEntryEntity("modularentryentity");
        Map<String, Object> data = null;
        DynamicObjectCollection mulObjs = null;
        Set<Object> mulIds = null;
        for (DynamicObject entryData : oldEntrys) {
            data = new HashMap<>(); // 每个分录实体都是一个map{fieldName, dataEntity}
            mulIds = new HashSet<>();
            mulObjs = (DynamicObjectCollection) entryData.get("accounts");
            for (DynamicObject item : mulObjs) {
                mulIds.add(item.get("fbasedataid.id"));
            }
            data.put("accounts", mulIds.toArray());
            mulIds = new HashSet<>();
            mulObjs = (DynamicObjectCollection) entryData.get("amounttype");
            for (DynamicObject item : mulObjs) {
                mulIds.add(item.get("fbasedataid.id"));
            }
            data.put("amounttype", mulIds.toArray());
            for (DynamicObject field : fieldMapRows) {
                fieldKey = field.getString("fieldkey");
                entityId = field.getString("entityid");
                if (StringUtils.isEmpty(fieldKey)) {
                    continue;
                }
                try {
                    mulObjs = (DynamicObjectCollection) entryData.get(fieldKey);
                    mulIds = new HashSet<>();
                    for (DynamicObject item : mulObjs) {
                        mulIds.add(item.get("fbasedataid_id"));
                    }
                    data.put(entityId, mulIds.toArray());
                } catch (Exception e) {
                }
            }
            dataList.add(data);
        }
        return dataList;
    }

    /**
     * Maps each entity id to its new field key from the regenerated fieldmapentry, plus identity
     * entries for accounts and amounttype. It then creates one row per snapshot and sets each
     * value whose key still maps. Example: a snapshot {bd_customer: [5]} with the new mapping
     * bd_customer -> basedata1 gives basedata1 = [5]. Dimensions dropped from bizassist have no
     * mapping, so their values are discarded.
     */
    private void reFillData(List<Map<String, Object>> dataList) {
        String entityId = null;
        String fieldKey = null;
        int dynRowCount = this.getModel().getEntryRowCount("fieldmapentry");
        DynamicObject field = null;
        Map<String, String> fieldMap = new HashMap<>(dynRowCount + 2);
        for (int i = 0; i < dynRowCount; i++) {
            field = this.getModel().getEntryRowEntity("fieldmapentry", i);
            entityId = field.getString("entityid");
            fieldKey = field.getString("fieldkey");
            fieldMap.put(entityId, fieldKey);
        }
        fieldMap.put("accounts", "accounts");
        fieldMap.put("amounttype", "amounttype");
        int index = 0;
        Object currentFieldKey = null;
        for (Map<String, Object> data : dataList) {
            // modularentryentity was emptied by saveFactorDataToModel, so the running index equals
            // the index of the row just created.
            this.getModel().createNewEntryRow("modularentryentity");
            for (Map.Entry<String, Object> saved : data.entrySet()) {
                currentFieldKey = fieldMap.get(saved.getKey());
                if (currentFieldKey != null) {
                    try {
                        this.getModel().setValue(currentFieldKey.toString(), saved.getValue(), index);
                    } catch (Exception e) {
                    }
                }
            }
            index++;
        }
    }

    /**
     * 赋值字段
     *
     * @param factorItems
     */
    private void genFactor(List<Map<String, String>> factorItems) {
        IDataModel model = this.getModel();
        String entityNumber = "";// 多个实体编码
        String entityName = "";// 多个实体名称
        String fbdtype = "3";
        String baseDataEntity = "";// 保存基础资料
        String asstDataEntity = "";// 保存辅助资料

        List<DSField> fields = new ArrayList<>(factorItems.size());
        int i = 0;
        for (Map<String, String> map : factorItems) {
            entityNumber += map.get("number") + ",";
            entityName += map.get("name") + ",";
            if ("0".equals(fbdtype)) {
                baseDataEntity += map.get("number") + ",";
            } else if ("1".equals(fbdtype)) {
                asstDataEntity += map.get("name") + ",";
            }
            DSField field = new DSField();
            field.setDataType(fbdtype);
            field.setEntityId(map.get("number"));
            // Field keys are positional, so each basedataN must already exist on
            // modularentryentity as a multi-select property for setFactorColumnMeta to bind it.
            field.setFieldKey("basedata" + i);
            field.setFieldName(new LocaleString(map.get("name")));
            fields.add(field);
            i += 1;
        }
        if (factorItems.size() > 0) {
            entityNumber = entityNumber.substring(0, entityNumber.length() - 1);
            entityName = entityName.substring(0, entityName.length() - 1);
        }
        if (baseDataEntity.endsWith(",")) {
            baseDataEntity = baseDataEntity.substring(0, baseDataEntity.length() - 1);
        }
        if (asstDataEntity.endsWith(",")) {
            asstDataEntity = asstDataEntity.substring(0, asstDataEntity.length() - 1);
        }
        // 保存至缓存
        String dsFieldStr = SerializationUtils.serializeToBase64(fields);
        this.getPageCache().put(CACHE_DS_FIELDS, dsFieldStr);// 保存要素字段到缓存
        // 赋值到单据体
        saveFactorDataToModel(fields);
        reBuildModelAndGrid(fields, model.getDataEntityType(), true);
    }

    /**
     * 保存字段值到单据模型值
     *
     * @param refList
     */
    private void saveFactorDataToModel(List<DSField> refList) {
        IDataModel model = this.getModel();
        model.deleteEntryData("fieldmapentry");// 移除字段分录
        model.deleteEntryData("modularentryentity");
        for (DSField field : refList) {
            int rowIndex = model.createNewEntryRow("fieldmapentry");
            model.setValue("datatype", field.getDataType(), rowIndex);
            model.setValue("entityid", field.getEntityId(), rowIndex);
            model.setValue("fieldname", field.getFieldName(), rowIndex);
            model.setValue("fieldkey", field.getFieldKey(), rowIndex);
        }
    }

    /**
     * Loads the assist types with valuetype 1 whose valuesource number is among the given values,
     * maps each id to its number and name, and prunes both assist entries against that map. When
     * nothing matches, no pruning runs, so an empty bizassist leaves existing tags untouched.
     */
    private void clearAssist(IDataModel model, Set<String> bizAssistNumbers) {
        // 过滤出值类型为基础资料的辅助核算类型
        QFilter valueTypeFilter = new QFilter("valuetype", "=", "1");// 档案类型值类型
        QFilter numberFilter = new QFilter("valuesource.number", "in", bizAssistNumbers);
        QFilter[] filters = {valueTypeFilter, numberFilter};
        DynamicObject[] asstactTypes = BusinessDataServiceHelper.load("bd_asstacttype", "id,valuesource", filters);
        if (asstactTypes != null && asstactTypes.length > 0) {
            Map<Long, String[]> assistTypeMap = new HashMap<>(6);
            for (DynamicObject asstactType : asstactTypes) {
                String[] numberAndName = new String[2];
                numberAndName[0] = asstactType.getString("number");
                numberAndName[1] = asstactType.getString("name");
                assistTypeMap.put(asstactType.getLong("id"), numberAndName);
            }

            this.clearNotExistAssist(model, assistTypeMap, "assistentry", "mulassistinfo_tag", MUL_ASSIST_INFO_DESC);

            this.clearNotExistAssist(model, assistTypeMap, "basedataentry", "mulassist2info_tag", MUL_ASSIST_2_INFO_DESC);
        }
    }

    /**
     * For each row with a tag, drops the config entries whose assistId is not in the map. If none
     * remain, the description and tag are cleared; otherwise both are rewritten from the remaining
     * entries. Example: tag ids [21, 22] against map keys {21} keep only 21.
     */
    private void clearNotExistAssist(IDataModel model, Map<Long, String[]> assistTypeMap,
                                     String entryName, String infoFieldName, String descFieldName) {
        DynamicObjectCollection entryEntity = model.getEntryEntity(entryName);
        int rowIndex = 0;
        List<MulassistConfigModel> removeList = new ArrayList<>(6);
        for (DynamicObject dynamicObject : entryEntity) {
            String assistInfoStr = dynamicObject.getString(infoFieldName);
            if (StringUtils.isNotEmpty(assistInfoStr)) {
                List<MulassistConfigModel> list = JSON.parseArray(assistInfoStr, MulassistConfigModel.class);
                for (MulassistConfigModel mulassistConfigModel : list) {
                    if (!assistTypeMap.containsKey(Long.valueOf(mulassistConfigModel.getAssistId()))) {
                        removeList.add(mulassistConfigModel);
                    }
                }
                // removeList is shared across rows, so it is cleared after each use to keep one
                // row's removals from affecting the next.
                if (removeList.size() > 0) {
                    list.removeAll(removeList);
                    removeList.clear();
                }
                if (list.size() == 0) {
                    model.setValue(descFieldName, "", rowIndex);
                    model.setValue(infoFieldName, "", rowIndex);
                } else {
                    model.setValue(descFieldName, this.getAssistDesc(assistTypeMap, list), rowIndex);
                    model.setValue(infoFieldName, SerializationUtils.toJsonString(list), rowIndex);
                }
            }
            // rowIndex advances for every row, tagged or not, so it stays aligned with the entry's
            // row index.
            ++rowIndex;
        }
    }

    /**
     * 展示辅助核算简介
     * @param assistTypeMap
     * @param list
     * @return
     */
    private String getAssistDesc(Map<Long, String[]> assistTypeMap, List<MulassistConfigModel> list) {
        StringBuilder stringBuilder = new StringBuilder();
        for (MulassistConfigModel mulassistConfigModel : list) {
            String conditionTag = mulassistConfigModel.getConditionTag();
            long id = Long.parseLong(mulassistConfigModel.getAssistId());
            String[] numberAndName = assistTypeMap.get(id);
            if (numberAndName != null && numberAndName.length > 0) {
                stringBuilder.append(numberAndName[0]).append(',').append(numberAndName[1]);
                if (StringUtils.isNotEmpty(conditionTag) && JSONObject.parseObject(conditionTag).get("exprTran") != null) {
                    stringBuilder.append('(').append(JSONObject.parseObject(conditionTag).get("exprTran")).append(')');
                }
                stringBuilder.append(';');
            }
        }
        String desc = stringBuilder.toString();
        if (desc.length() > 1000) {
            desc = desc.substring(0, 999);
        }
        return desc;
    }

    /**
     * 重绘单据和列表
     *
     * @param list
     */
    private void reBuildModelAndGrid(List<DSField> list, MainEntityType mainEntityType, boolean rebuildGrid) {
        setFactorColumnMeta(list, mainEntityType); // 先设置模型的属性对象
        drawGrid(list, mainEntityType, rebuildGrid);
        this.getPageCache().put(DS_FIELDS, SerializationUtils.toJsonString(list));
    }

    /**
     * 设置字段模型
     *
     * @param refList
     */
    private void setFactorColumnMeta(List<DSField> refList, MainEntityType mainEntityType) {
        EntryProp entryProp = (EntryProp) mainEntityType.getProperty("modularentryentity");
        for (DSField ds : refList) {
            switch (ds.getDataType()) {
                case "3": // 核算维度
                    MulBasedataProp prop = (MulBasedataProp) entryProp.getDynamicCollectionItemPropertyType()
                            .getProperty(ds.getFieldKey());
                    prop.setBaseEntityId(ds.getEntityId());
                    prop.setOrgProp("useorg");// 使用组织字段
                    BasedataProp bPropMul = (BasedataProp) prop.getItemType().getProperties().get("fbasedataid");
                    bPropMul.setBaseEntityId(ds.getEntityId());
                    // The base data item needs the dimension's own entity type as its complex
                    // type, and fbasedataid_id as its id reference, so that values load as full
                    // objects.
                    DynamicObjectType mulBaseEntityType = EntityMetadataCache.getDataEntityType(ds.getEntityId());
                    bPropMul.setComplexType(mulBaseEntityType);// 设置复杂对象
                    IDataEntityProperty refProp = prop.getDynamicCollectionItemPropertyType()
                            .getProperty("fbasedataid_id");
                    bPropMul.setRefIdProp(refProp);
                    bPropMul.setRefIdPropName(refProp.getName());
                    bPropMul.setDbIgnore(true);// 设置无数据库对象
                    bPropMul.setOrgProp("useorg");// 使用组织字段
                    break;
                case "0": // 基础资料
                    BasedataProp bProp = (BasedataProp) entryProp.getDynamicCollectionItemPropertyType()
                            .getProperty(ds.getFieldKey());
                    bProp.setBaseEntityId(ds.getEntityId());
                    DynamicObjectType baseEntityType = EntityMetadataCache.getDataEntityType(ds.getEntityId());
                    bProp.setComplexType(baseEntityType);// 设置复杂对象
                    bProp.setRefIdProp(baseEntityType.getPrimaryKey());
                    bProp.setRefIdPropName(baseEntityType.getPrimaryKey().getName());
                    bProp.setDbIgnore(true);// 设置无数据库对象
                    bProp.setOrgProp("useorg");// 使用组织字段
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * dygrid表格增加数据列，不创建模型
     */
    private void drawGrid(List<DSField> refList, MainEntityType mainEntityType, boolean rebuildGrid) {
        List<Map<String, Object>> cols = new ArrayList<>();
        cols.add(this.createSeqColumn());
        // 科目
        DSField accountsDS = new DSField("bd_accountview", "accounts",
                new LocaleString(ResManager.loadKDString("科目", "ReconciliationPlanEditPlugin_0", "fi-ai-formplugin", new Object[0])),
                "0");
        Map<String, Object> colAccounts = this.createMulBaseDataColumn(accountsDS, mainEntityType, true);
        cols.add(colAccounts);
        // 取数类型
        DSField amountDS = new DSField("frm_amouttype_layout", "amounttype",
                new LocaleString(ResManager.loadKDString("取数类型", "ReconciliationPlanEditPlugin_1", "fi-ai-formplugin", new Object[0])),
                "0");
        Map<String, Object> colamount = this.createMulBaseDataColumn(amountDS, mainEntityType, true);
        cols.add(colamount);

        // 核算维度
        if (refList != null) {
            for (DSField bizassist : refList) {
                Map<String, Object> col = this.createMulBaseDataColumn(bizassist, mainEntityType, false);
                cols.add(col);
            }
        }

        // createGridColumns is sent before the control renders, through preInvokeControlMethod,
        // with rk and fseq naming the row key and sequence fields.
        if (rebuildGrid) {
            Map<String, Object> meta = new HashMap<>();
            meta.put("rk", "rk");
            meta.put("seq", "fseq");
            meta.put("columns", cols);
            IClientViewProxy clientViewProxy = this.getView()
                    .getService(IClientViewProxy.class);
            clientViewProxy.preInvokeControlMethod("modularentryentity", "createGridColumns",
                    new Object[]{meta});
            this.getPageCache().put("inited", "true");
        }
    }

    /**
     * 创建序列字段
     *
     * @return
     */
    private Map<String, Object> createSeqColumn() {
        Map<String, Object> col = new HashMap<>();
        col.put("dataIndex", "seq");
        col.put("width", 60);
        col.put("header", new LocaleString(ResManager.loadKDString("序号", "ReconciliationPlanEditPlugin_2", "fi-ai-formplugin", new Object[0])));
        col.put("type", "numberfield");
        col.put("isColPageFixed", true);
        return col;
    }

    /**
     * 创建多选基础资料列
     *
     * @param ds
     */
    private Map<String, Object> createMulBaseDataColumn(DSField ds, MainEntityType mainEntityType,
                                                       boolean mustInput) {
        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setKey(ds.getFieldKey());
        f7Field.setName(ds.getFieldName());
        f7Field.setFieldTextAlign("left");
        f7Field.setTextAlign("left");
        f7Field.setAlignSelf("left");
        f7Field.setWidth(new LocaleString("150"));
        f7Field.setLock("");
        f7Field.setQuickAddNew(false);
        MulBasedataField mulBasedata = new MulBasedataField();
        mulBasedata.setBaseEntityId(ds.getEntityId());
        mulBasedata.setKey(ds.getFieldKey());
        mulBasedata.setMustInput(mustInput);
        // 动态属性获取维度显示字段配置
        EntryProp entryProp = (EntryProp) mainEntityType.getProperty("modularentryentity");
        if (entryProp != null) {
            MulBasedataProp mulBasedataProp =
                    (MulBasedataProp) entryProp.getDynamicCollectionItemPropertyType().getProperty(ds.getFieldKey());
            if (mulBasedataProp != null && mulBasedataProp.getDisplayProp() != null) {
                mulBasedata.setDisplayProp(mulBasedataProp.getDisplayProp());
            }
        } else {
            mulBasedata.setDisplayProp("number,name");
        }

        f7Field.setField(mulBasedata);
        return (Map<String, Object>) f7Field.createColumns().get(0);
    }

    /**
     * 创建基础资料
     *
     * @param ds
     */
    private Map<String, Object> createBaseDataColumn(DSField ds, boolean mustInput) {
        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setKey(ds.getFieldKey());
        f7Field.setName(ds.getFieldName());
        f7Field.setFieldTextAlign("left");
        f7Field.setTextAlign("left");
        f7Field.setAlignSelf("left");
        f7Field.setWidth(new LocaleString("23%"));
        f7Field.setLock("");
        f7Field.setQuickAddNew(false);
        BasedataField basedata = new BasedataField();
        basedata.setBaseEntityId(ds.getEntityId());
        basedata.setDisplayProp("number,name");
        basedata.setKey(ds.getFieldKey());
        basedata.setMustInput(mustInput);
        f7Field.setField(basedata);
        return (Map<String, Object>) f7Field.createColumns().get(0);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (!(args.getSource() instanceof Save)) {
            return;
        }
        this.getModel().setValue("status", "C");
        ImportCheckResult uniqueResult = getSaveCheckUniqueResult();
        if (!uniqueResult.getStatus()) {
            args.setCancel(true);
            args.setCancelMessage(uniqueResult.getMessage());
            getView().showErrorNotification(uniqueResult.getMessage());
            return;
        }
        // 科目对账的表体，不允许同一对账分录中，出现相同的【科目+取数类型】
        DynamicObjectCollection accountEntries = this.getModel().getEntryEntity("modularentryentity");
        Set<Long> acctIds = new HashSet<>();
        DynamicObject acct = null;
        Set<String> accountAmountKeys = new HashSet<>(10);
        String acctNumber = null;
        Long accountId = null, amtId = null;
        String amtName = null;
        for (DynamicObject entryData : accountEntries) {
            DynamicObjectCollection dyAmts = entryData.getDynamicObjectCollection("amounttype");
            DynamicObjectCollection accounts = entryData.getDynamicObjectCollection("accounts");

            for (DynamicObject account : accounts) {
                accountId = account.getLong("fbasedataid_id");
                acctNumber = account.getDynamicObject(1).getString("number");
                acctIds.add(accountId);
                for (DynamicObject dyAmt : dyAmts) {
                    amtId = dyAmt.getLong("fbasedataid_id");
                    amtName = dyAmt.getDynamicObject(1).getString("name");
                    StringBuilder accountAmt = new StringBuilder();
                    accountAmt.append(accountId).append(',').append(amtId);
                    // Scanning the set for an equal key gives the same result as contains,
                    // stopping at the first repeated pair.
                    Iterator<String> iter = accountAmountKeys.iterator();
                    while (iter.hasNext()) {
                        String curKey = iter.next();
                        if (curKey.equals(accountAmt.toString())) {
                            args.setCancel(true);
                            String msg = String.format(ResManager.loadKDString("科目对账分录行中科目[%1$s]+取数类型[%2$s]需唯一，请检查",
                                    "ReconciliationPlanEditPlugin_11", "fi-ai-formplugin", new Object[0]),
                                    acctNumber, amtName);
                            args.setCancelMessage(msg);
                            getView().showErrorNotification(msg);
                            return;
                        }
                    }
                    accountAmountKeys.add(accountAmt.toString());
                }
            }
        }
        // 科目对账分录不能与科目核算分录中的科目，出现相同的
        DynamicObjectCollection assistEntries = this.getModel().getEntryEntity("assistentry");
        StringBuilder duplicateAccounts = new StringBuilder();
        for (DynamicObject entryData : assistEntries) {
            acct = entryData.getDynamicObject("tab1_account");
            if (acct != null && acctIds.contains(acct.getLong("id"))) {
                acctIds.remove(acct.getLong("id"));
                if (duplicateAccounts.length() > 0) {
                    duplicateAccounts.append(',');
                }
                duplicateAccounts.append(acct.getString("number")).append(' ').append(acct.getString("name"));
            }
        }
        // This failure does not return. The dimension check still runs, and its message replaces
        // this one if it also fails.
        if (duplicateAccounts.length() > 0) {
            args.setCancel(true);
            String errMsg = String.format(
                    ResManager.loadKDString("科目对账与核算维度对账中包含相同的科目：%s。",
                            "ReconciliationPlanEditPlugin_12", "fi-ai-formplugin", new Object[0]),
                    duplicateAccounts);
            args.setCancelMessage(errMsg);
            getView().showErrorNotification(errMsg);
        }

        // 增加辅助核算和业务侧辅助项的对账规则校验

        ImportCheckResult checkResult = getSaveCheckResult();
        if (checkResult == null) {
            return;
        }
        if (!checkResult.getStatus()) {
            args.setCancel(true);
            args.setCancelMessage(checkResult.getMessage());
            getView().showErrorNotification(checkResult.getMessage());
            return;
        }
    }

    // 返回对账维度实体编码与名称的映射
    private Map<String, String> getAmountTypeIdNameMap() {
        IDataModel model = this.getModel();
        DynamicObjectCollection mapdatas = model.getEntryEntity("fieldmapentry");
        Map<String, String> entryIdNameMap = new HashMap<>();
        if (mapdatas != null && !mapdatas.isEmpty()) {
            mapdatas.forEach(p -> entryIdNameMap.put(p.getString("entityid"), p.getString("fieldname")));
        }
        Set<Long> asstIds = new HashSet<>();
        this.collectAssistIdByEntry(model, "assistentry", "mulassistinfo_tag", asstIds);
        this.collectAssistIdByEntry(model, "basedataentry", "mulassist2info_tag", asstIds);
        this.handleAsstactTypeMap(entryIdNameMap, asstIds);
        return entryIdNameMap;
    }

    /**
     * Merges the assist type ids from the named tag field of every row of one entry into the
     * caller's set.
     */
    private void collectAssistIdByEntry(IDataModel model, String entryName, String identity, Set<Long> asstIds) {
        // 收集辅助核算条件Id
        DynamicObjectCollection dyAssistEntries = model.getEntryEntity(entryName);
        if (dyAssistEntries != null && !dyAssistEntries.isEmpty()) {
            for (DynamicObject dyAssistEty : dyAssistEntries) {
                asstIds.addAll(this.collectAssistId(identity, dyAssistEty));
            }
        }
    }

    /**
     * The tag is a JSON list. Each element is parsed again from its text into a
     * MulassistConfigModel, and its assistId string becomes a Long.
     */
    private Set<Long> collectAssistId(String identity, DynamicObject dynamicObject) {
        Set<Long> asstIds = new HashSet<>();
        String bigText = String.valueOf(dynamicObject.get(identity));
        if (StringUtils.isNotEmpty(bigText)) {
            List list = JSONArray.parseObject(bigText, List.class);
            for (Object value : list) {
                MulassistConfigModel mulassistConfigModel =
                        JSONObject.toJavaObject(JSONObject.parseObject(String.valueOf(value)),
                                MulassistConfigModel.class);
                asstIds.add(Long.valueOf(mulassistConfigModel.getAssistId()));
            }
        }
        return asstIds;
    }

    /**
     * Only rows with valuetype 1 are mapped. The DataSet is closed by try-with-resources even if
     * the metadata lookup throws.
     */
    private void handleAsstactTypeMap(Map<String, String> entryIdNameMap, Set<Long> asstIds) {
        QFilter[] filters = {new QFilter("id", "in", asstIds)};
        DataSet ds = QueryServiceHelper.queryDataSet("handleAsstactTypeMap", "bd_asstacttype",
                "valuetype,valuesource", filters, null);
        try (ds) {
            Iterator<Row> iter = ds.iterator();
            while ((iter != null) && iter.hasNext()) {
                Row row = iter.next();
                String valuetype = row.getString("valuetype");
                String valuesource = row.getString("valuesource");
                if ("1".equals(valuetype)) {
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(valuesource);
                    entryIdNameMap.put(valuesource, mainEntityType.getDisplayName().getLocaleValue());
                }
            }
        }
    }

    /**
     * Returns the valuesource of each assist type in asstIds that has valuetype 1; other types add
     * nothing.
     */
    private Set<String> getAsstactTypeFormId(Set<Long> asstIds) {
        Set<String> ret = new HashSet<>();
        QFilter[] filters = {new QFilter("id", "in", asstIds)};
        DataSet ds = QueryServiceHelper.queryDataSet("getAsstactTypeFormId", "bd_asstacttype",
                "valuetype,valuesource", filters, null);
        try (ds) {
            Iterator<Row> iter = ds.iterator();
            while ((iter != null) && iter.hasNext()) {
                Row row = iter.next();
                String valuetype = row.getString("valuetype");
                String valuesource = row.getString("valuesource");
                if ("1".equals(valuetype)) {
                    ret.add(valuesource);
                }
            }
        }
        return ret;
    }

    /**
     * Maps each amount type id used in the plan to the dimension entity ids it is reconciled on.
     * An account row adds every type 0 or 3 field map dimension that has values in that row, for
     * each of its amount types. Assist and basedata rows add the valuesource of each
     * basedata-valued assist type in their tag. It returns null when fieldmapentry is empty, and
     * the assist entries are then not read.
     */
    private Map<String, Set<String>> getAmountTypeDims() {
        IDataModel model = this.getModel();
        DynamicObjectCollection mapdatas = model.getEntryEntity("fieldmapentry");
        if (mapdatas == null || mapdatas.isEmpty()) {
            return null;
        }
        Map<String, Set<String>> ret = new HashMap<>();
        // 科目对账分录
        DynamicObjectCollection dyEntries = model.getEntryEntity("modularentryentity");
        if (dyEntries != null && !dyEntries.isEmpty()) {
            for (DynamicObject dyEntry : dyEntries) {
                DynamicObjectCollection amountTypeCols = dyEntry.getDynamicObjectCollection("amounttype");
                for (DynamicObject dyAmountType : amountTypeCols) {
                    // On account rows the amount type id comes from the base data object at
                    // ordinal 1; assist rows below read fbasedataid.id. Both yield the same pk
                    // text as the key.
                    DynamicObject dyAmountLayout = dyAmountType.getDynamicObject(1);
                    String amountTypePk = dyAmountLayout.getPkValue().toString();
                    Set<String> dimSet = ret.computeIfAbsent(amountTypePk, p -> new HashSet<>());
                    for (DynamicObject mapRow : mapdatas) {
                        String dataType = mapRow.getString("datatype");
                        String fieldKey = mapRow.getString("fieldkey");
                        String entityId = mapRow.getString("entityid");
                        if (!"0".equals(dataType)
                                && !"3".equals(dataType)) {
                            continue;
                        }
                        DynamicObjectCollection dimCols = dyEntry.getDynamicObjectCollection(fieldKey);
                        if (dimCols != null && !dimCols.isEmpty()) {
                            dimSet.add(entityId);
                        }
                    }
                }
            }
        }

        // 科目核算
        DynamicObjectCollection dyAssistEntries = model.getEntryEntity("assistentry");
        if (dyAssistEntries != null && !dyAssistEntries.isEmpty()) {
            for (DynamicObject dyAssistEty : dyAssistEntries) {
                DynamicObjectCollection dyAmountTypeCols = dyAssistEty.getDynamicObjectCollection("amounttype1");
                Set<Long> asstIds = this.collectAssistId("mulassistinfo_tag", dyAssistEty);
                for (DynamicObject dyAmountType : dyAmountTypeCols) {
                    String amountTypePk = dyAmountType.getString("fbasedataid.id");
                    Set<String> dimSet = ret.computeIfAbsent(amountTypePk, p -> new HashSet<>());
                    // getAsstactTypeFormId runs one query per amount type of the row, and each
                    // returns the same set for that row.
                    dimSet.addAll(this.getAsstactTypeFormId(asstIds));
                }
            }
        }
        // basedataentry 分录
        DynamicObjectCollection dyBaseDataEntries = model.getEntryEntity("basedataentry");
        if (dyBaseDataEntries != null && !dyBaseDataEntries.isEmpty()) {
            for (DynamicObject dyAssistEty : dyBaseDataEntries) {
                DynamicObjectCollection dyAmountTypeCols = dyAssistEty.getDynamicObjectCollection("amounttype2");
                Set<Long> asstIds = this.collectAssistId("mulassist2info_tag", dyAssistEty);
                for (DynamicObject dyAmountType : dyAmountTypeCols) {
                    String amountTypePk = dyAmountType.getString("fbasedataid.id");
                    Set<String> dimSet = ret.computeIfAbsent(amountTypePk, p -> new HashSet<>());
                    dimSet.addAll(this.getAsstactTypeFormId(asstIds));
                }
            }
        }
        return ret;
    }

    /**
     * Checks each entry of the selected data rule against the plan's dimension set for its amount
     * type. Material category must be in the rule's header bizassist and is then dropped from the
     * set. The remaining dimensions must all appear in the entry's common filter assist
     * dimensions. The first failure returns FALSE with a message; no bizapp or no rule returns
     * TRUE.
     */
    private ImportCheckResult getSaveCheckResult() {
        ImportCheckResult ret = new ImportCheckResult();
        Map<String, Set<String>> amountTypeMap = this.getAmountTypeDims();
        if (amountTypeMap == null || amountTypeMap.isEmpty()) {
            // 核算维度或科目表没有录入
            ret.setStatus(Boolean.TRUE);
        }
        // 检查依据是取数类型的对账维度，规则的对账维度范围需大于或等于取数类型的对账维度范围
        DynamicObject appObj = (DynamicObject) this.getModel().getValue("bizapp");
        if (appObj != null) {
            Object dataRuleObj = this.getModel().getValue("reconciliactionconfig_id");
            Long dataRuleId = dataRuleObj == null ? null : (Long) dataRuleObj;
            DynamicObject dataRule = ReconciliationUtil.getDataRule(dataRuleId, null);
            if (dataRule == null) {
                ret.setStatus(Boolean.TRUE);
                return ret;
            }
            DynamicObjectCollection ruleEntries = dataRule.getDynamicObjectCollection("entryentity");
            String ruleName = dataRule.getString("name");
            for (DynamicObject dyRuleEntry : ruleEntries) {
                String bizObjName = dyRuleEntry.getString("bizobj.name");
                String amtTypePk = dyRuleEntry.getString("amttype.id");
                String amtTypeName = dyRuleEntry.getString("amttype.name");
                Set<String> dimSet = amountTypeMap != null ? amountTypeMap.get(amtTypePk) : null;
                if (dimSet != null && !dimSet.isEmpty()) {
                    // 若该取数类型录入了物料分类，则检查对账数据规则表头是否包含物料分类
                    boolean materialCategoryValid = this.dataRuleHeaderAssistCheck(dimSet,
                            dataRule.getDynamicObjectCollection("bizassist"), "bd_materialcategory");
                    if (materialCategoryValid) {
                        // Material category is checked against the rule header, not the entry
                        // filter, so it is removed here. This changes the set held inside
                        // amountTypeMap, which is built anew on each call.
                        dimSet.remove("bd_materialcategory");
                    } else {
                        Map<String, String> amountTypeNameMap = this.getAmountTypeIdNameMap();
                        ret.setStatus(Boolean.FALSE);
                        ret.setMessage(String.format(ResManager.loadKDString("您选择的对账维度[%s]必须在对账通用设置对账维度的范围内，请检查",
                                "ReconciliationPlanEditPlugin_7", "fi-ai-formplugin", new Object[0]),
                                amountTypeNameMap.get("bd_materialcategory")));
                        return ret;
                    }
                    // When material category was the only dimension, nothing is left to compare
                    // with the entry's filter.
                    if (dimSet == null || dimSet.isEmpty()) {
                        continue;
                    }

                    DynamicObject dyCommonFilter = dyRuleEntry.getDynamicObject("commonfilter");
                    DynamicObject dyComFilter = BusinessDataServiceHelper.loadSingle(dyCommonFilter.getPkValue(),
                            ENTITY_AI_COMMONFILTER, "assist");
                    DynamicObjectCollection dyAssistCols = dyComFilter.getDynamicObjectCollection("assist");
                    if (dyAssistCols == null || dyAssistCols.isEmpty()) {
                        ret.setStatus(Boolean.FALSE);
                        ret.setMessage(String.format(
                                ResManager.loadKDString(
                                        "该方案的取数规则[%1$s]中的业务对象为[%2$s]取数类型为[%3$s]的对账维度不允许为空，请检查",
                                        "ReconciliationPlanEditPlugin_13", "fi-ai-formplugin", new Object[0]),
                                ruleName, bizObjName, amtTypeName));
                        return ret;
                    }
                    Set<String> currentDimSet = new HashSet<>(dyAssistCols.size());
                    for (DynamicObject dyAssist : dyAssistCols) {
                        DynamicObject dyDim = dyAssist.getDynamicObject(1);
                        currentDimSet.add(dyDim.getString("number"));
                    }
                    // 规则必须是大于或等于。
                    if (currentDimSet.size() < dimSet.size()) {
                        ret.setStatus(Boolean.FALSE);
                        ret.setMessage(ResManager.loadKDString(
                                "对账通用设置对账维度的范围不能小于对应取数类型对账维度的范围，请检查",
                                "ReconciliationPlanEditPlugin_6", "fi-ai-formplugin", new Object[0]));
                        return ret;
                    }
                    for (String curDim : dimSet) {
                        if (!currentDimSet.contains(curDim)) {
                            Map<String, String> amountTypeNameMap = this.getAmountTypeIdNameMap();
                            ret.setStatus(Boolean.FALSE);
                            ret.setMessage(String.format(ResManager.loadKDString("您选择的对账维度[%s]必须在对账通用设置对账维度的范围内，请检查",
                                    "ReconciliationPlanEditPlugin_7", "fi-ai-formplugin", new Object[0]),
                                    amountTypeNameMap.get(curDim)));
                            return ret;
                        }
                    }
                }
            }
        }
        ret.setStatus(Boolean.TRUE);

        return ret;
    }

    /**
     * Returns true when the given dimension is not used at all. Otherwise it returns true only if
     * an entry of the rule's header bizassist has that dimension as its fbasedataid.id.
     */
    private boolean dataRuleHeaderAssistCheck(Set<String> dimSet,
                                              DynamicObjectCollection bizAssistCollection,
                                              String assist) {
        boolean assistValid = Boolean.FALSE;
        if (!dimSet.contains(assist)) {
            assistValid = Boolean.TRUE;
            return assistValid;
        }

        for (DynamicObject dynamicObject : bizAssistCollection) {
            if (assist.equals(dynamicObject.get("fbasedataid.id"))) {
                assistValid = Boolean.TRUE;
                break;
            }
        }
        return assistValid;
    }

    /**
     * A disabled plan is exempt. Book type and account table must be set. Otherwise it looks for
     * another enabled, non-bak plan with the same org, book type, app and account table, and fails
     * naming that plan if one exists.
     */
    private ImportCheckResult getSaveCheckUniqueResult() {
        ImportCheckResult ret = new ImportCheckResult();
        IDataModel model = this.getModel();
        // enable is compared with the text "0", so only that stored value counts as disabled here.
        if ("0".equals(model.getValue("enable"))) {
            ret.setStatus(Boolean.TRUE);
            return ret;
        }

        List<QFilter> filters = new ArrayList<>();
        DynamicObject dyOrg = (DynamicObject) model.getValue("useorg");
        // 账簿类型
        DynamicObject dyBookType = (DynamicObject) model.getValue("booktype");
        if (dyBookType == null) {
            ret.setStatus(Boolean.FALSE);
            ret.setMessage(ResManager.loadKDString("账簿类型不能为空，请检查",
                    "ReconciliationPlanEditPlugin_8", "fi-ai-formplugin", new Object[0]));
            return ret;
        }
        DynamicObject dyBizApp = (DynamicObject) model.getValue("bizapp");

        QFilter orgIdFilter = new QFilter("useorg", "=", dyOrg.getPkValue());
        QFilter bookTypeIdFilter = new QFilter("booktype", "=", dyBookType.getPkValue());
        QFilter appIdFilter = new QFilter("bizapp", "=", dyBizApp.getPkValue());
        QFilter billStatusFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter bakFilter = new QFilter("bak", "=", Boolean.FALSE);

        DynamicObject accountTable = (DynamicObject) model.getValue("accounttable");
        if (accountTable == null) {
            ret.setStatus(Boolean.FALSE);
            ret.setMessage(ResManager.loadKDString("科目表不能为空，请检查",
                    "ReconciliationPlanEditPlugin_15", "fi-frm-formplugin", new Object[0]));
            return ret;
        }
        QFilter accountTableFilter = new QFilter("accounttable", "=", accountTable.getPkValue());

        filters.add(orgIdFilter);
        filters.add(bookTypeIdFilter);
        filters.add(appIdFilter);
        filters.add(billStatusFilter);
        filters.add(bakFilter);
        filters.add(accountTableFilter);

        Long id = (Long) model.getValue("id");
        // A new plan has a null or zero id and is not excluded. A saved plan excludes itself so
        // that re-saving does not match its own record.
        if (id != null && id != 0) {
            filters.add(new QFilter("id", "!=", id));
        }
        DynamicObject dyScheme = QueryServiceHelper.queryOne("frm_reconciliation_scheme", "id,name",
                filters.toArray(new QFilter[0]));
        if (dyScheme != null) {
            ret.setStatus(Boolean.FALSE);
            ret.setMessage(String.format(
                    ResManager.loadKDString(
                            "[%1$s]的[%2$s]的[%3$s]已存在对账方案[%4$s]，仅允许建立一套启用的对账方案，请检查。",
                            "ReconciliationPlanEditPlugin_14", "fi-ai-formplugin", new Object[0]),
                    dyOrg.getString("name"), dyBookType.getString("name"), dyBizApp.getString("name"),
                    dyScheme.getString("name")));
            return ret;
        }
        ret.setStatus(Boolean.TRUE);
        return ret;
    }

    private Set<Long> convertToEntryId(Map<String, Set<Long>> asstValueMap, Set<String> bizNumbers) {
        Set<Long> ret = new HashSet<>(10);
        if (bizNumbers == null || bizNumbers.isEmpty()) {
            return ret;
        }
        Iterator<String> iter = bizNumbers.iterator();
        while (iter.hasNext()) {
            Set<Long> ids = asstValueMap.get(iter.next());
            if (ids != null && !ids.isEmpty()) {
                ret.addAll(ids);
            }
        }
        return ret;
    }
}
