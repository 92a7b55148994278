/*
 * Turns stored reconciliation plan records into BizReconPlanModel objects and supplies the helpers
 * the reconciliation code uses around them. getPlanModel resolves the account table for the period
 * and picks a plan through getRecScheme and getOptimalPlanId. getReconciliationPlanById then maps
 * the plan's accounts to their current versions and builds one detail per kept entry, expanding
 * dimension values to every version and material categories to materials. Other helpers expand
 * dimension values to leaves and combinations, look up display names, merge dimension maps,
 * resolve org relations and collect leaf accounts. Lookups are cached in per-thread maps and in
 * the platform thread and local caches, so cached results last for the life of a thread.
 */
package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.cache.gl.CacheKey;
import kd.fi.frm.common.cache.gl.CacheModule;
import kd.fi.frm.common.cache.gl.LocalCacheHelper;
import kd.fi.frm.common.cache.gl.ThreadCacheKey;
import kd.fi.frm.common.constant.ReconciliationFormConstant;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.BalanceBasisEnum;
import kd.fi.frm.common.enums.CheckBoxEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.model.bizdata.BizDataKey;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;

/**
 * All fields and methods are static. The only state is the per-thread maps below plus platform
 * ThreadCache and LocalCacheHelper entries, and callers on the same thread share them.
 */
public class ReconciliationUtil implements ReconciliationFormConstant {

    private static final Log logger = LogFactory.getLog(ReconciliationUtil.class);
    /**
     * Entry fields of the data rule. getDataRule prefixes each with "entryentity." and appends it
     * to its selector list, so a rule entry field that callers read has to be listed here.
     */
    private final static String[] ENTRYS = new String[] {"disable", "datatype", "bizobj", "detailrule", "commonfilter", "datafilter_tag", "amttype.id",
            "amttype", "amount_tag", "tasksize"};

    /**
     * Per-thread caches. Nothing in this class clears them, so entries live as long as the thread.
     */
    private static final ThreadLocal<Map<String, Map<Long, Set<Long>>>> allLeafsMap = new ThreadLocal<>();
    /**
     * Per-thread map from a key to a data source entity name. getAssActTypes keys it by assist
     * type id and getFlexMap keys it by flex field, so both kinds of key share one map on a
     * thread.
     */
    private static final ThreadLocal<Map<String, String>> flexsMap = new ThreadLocal<>();
    /**
     * Per-thread map from assist type id to its flex field, filled by getAssActTypes.
     * setAssistValueRange reads it directly, so getAssActTypes has to run first on the thread for
     * the map to exist.
     */
    private static final ThreadLocal<Map<String, String>> flexFieldsMap = new ThreadLocal<>();
    /**
     * Per-thread cache for getBizOrgIds, keyed by accounting org id and book type joined with "_",
     * such as "100_5". Each value holds the accounting org and its business orgs.
     */
    private static final ThreadLocal<Map<String, Set<Long>>> orgRelationMap = new ThreadLocal<>();

    /**
     * Org structure entity that getOrgParentIds walks to find parent orgs by tree type.
     */
    private static final String ENTITY_BOS_STRUCTURE = "bos_org_structure";

    private static final String KEY_AI_BOOKTYPEORG = "ai_booktype_toporg";
    /**
     * Dimension configuration entity. getRecDimConfig reads the display type of each enabled
     * dimension from it.
     */
    private static final String KEY_AI_DIMCONFIG = "frm_rec_dimconfig";

    /**
     * 正则，匹配公式内leafid格式,如：leafid['id1','id2']或leafid[22,23]
     */
    public static final String REGX_AI_LEAFIDPATTERM = "(?<=leafid\\[)(.+?)(?=\\])";

    /**
     * 正则，匹配公式内getbasedataid格式,如：getbasedataid['entity','id']
     */
    public static final String REGX_AI_BASEDATA_ID_PATTERN = "(?<=getbasedataid\\[)(.+?)(?=\\])";

    /**
     * leafid[内部正则前缀，防止重复的leaf[提前计算]
     */
    public static final String REGX_AI_LEAFIDPREFIX_QUOTE = "'leafid[";

    /**
     * getbasedataid[内部正则前缀，防止重复的getbasedata[提前计算]
     */
    public static final String REGX_AI_BASEDATA_ID_PREFIX_QUOTE = "'getbasedataid[";

    /**
     * 正则，匹配公式内leaf格式,如：leaf['number','entity']
     */
    public static final String REGX_AI_LEAFPATTERM = "(?<=leaf\\[)(.+?)(?=\\])";

    /**
     * 正则，匹配公式内getbasedata格式,如：getbasedata['number','entity']
     */
    public static final String REGX_AI_BASEDATA_PATTERN = "(?<=getbasedata\\[)(.+?)(?=\\])";

    /**
     * 正则，匹配公式内按期间取数公式格式,如：balanceperiod(...)
     */
    public static final String REGX_AI_SPLIT_PERIOD_PATTERN = "(?<=balanceperiod\\()(.+?)(?=\\))";

    /**
     * leaf[内部正则前缀，防止重复的leaf[提前计算]
     */
    public static final String REGX_AI_LEAPREFIX_QUOTE = "'leaf[";

    /**
     * getbasedata[内部正则前缀，防止重复的getbasedata[提前计算]
     */
    public static final String REGX_AI_BASEDATA_REFIX_QUOTE = "'getbasedata[";

    /**
     * 勾稽方案科目 默认简单查询字段
     */
    public static final String SIMP_ACCT_SELECTOR = "id,masterid,longnumber";

    /**
     * 根据勾稽方案Id 获取勾稽方案
     */
    public static BizReconPlanModel getReconciliationPlanById(Long recPlanId, Long periodId, Long acctTableId, Long orgId, Long planDetailId) {
        // periodId is kept on the model and also selects the period end date used to map accounts.
        // acctTableId and orgId pick which account versions the plan's accounts are mapped to, and
        // a non-null planDetailId keeps a single entry out of the three entry collections.
        BizReconPlanModel recplanModel = new BizReconPlanModel();
        recplanModel.setPeriodId(periodId);
        // The load below is limited to these properties, so any field that the code reads from the
        // plan or its entries has to be present in this list.
        String selectProperties = "id,bizapp,org,accounttable,balancebasis,reconamounttype,reconciliactionconfig,modularentryentity.account,modularentryentity.accounts,modularentryentity.account.masterid,closeparam,modularentryentity.assistdesc,modularentryentity.amounttype,modularentryentity.basedata0,modularentryentity.basedata1,modularentryentity.basedata2,modularentryentity.basedata3,modularentryentity.basedata4,modularentryentity.basedata5,modularentryentity.basedata6,modularentryentity.basedata7,modularentryentity.basedata8,modularentryentity.basedata9,fieldmapentry.datatype,fieldmapentry.entityid,fieldmapentry.fieldname,fieldmapentry.fieldkey,assistentry.tab1_account,assistentry.mulassistinfo_tag,assistentry.amounttype1,assistentry.ignoreempty,assistentry.bizassistinfo_tag,basedataentry.assistacct,basedataentry.amounttype2,basedataentry.ignoreempty2,basedataentry.mulassist2info_tag,basedataentry.bizassist2info_tag";

        // 查询已有勾稽方案
        QFilter idFilter = new QFilter("id", "=", recPlanId);
        // recPlanId must exist. Only the first row is read.
        DynamicObject[] plans = BusinessDataServiceHelper.load("frm_reconciliation_scheme", selectProperties, new QFilter[] {idFilter});
        // 仅存在一个正常的方案
        DynamicObject recPlan = plans[0];
        recplanModel.setId(recPlan.getLong("id"));
        // id() turns "bizapp" into "bizapp.id", which reads the referenced record's id instead of
        // the whole object. The same holds for org and accounttable.
        String bizappid = recPlan.getString(id("bizapp"));
        long orgid = recPlan.getLong(id("org"));
        long accoutTableid = recPlan.getLong(id("accounttable"));
        //获取勾稽方案所属业务应用
        recplanModel.setAppId(bizappid);
        // 获取勾稽方案所属核算组织
        recplanModel.setOrgId(orgid);
        //获取平衡依据
        recplanModel.setBalanceBasis(BalanceBasisEnum.getEnum(recPlan.getInt("balancebasis")));
        //获取对账金额类型
        recplanModel.setReconAmountType(ReconAmountTypeEnum.getEnum(recPlan.getInt("reconamounttype")));
        // 数据规则
        boolean materialCategory = Boolean.FALSE;

        // The data rule is optional. Without one the rule id is left unset and materialCategory
        // stays false.
        DynamicObject dataRule = recPlan.getDynamicObject("reconciliactionconfig");
        if (dataRule != null) {
            recplanModel.setRuleId(dataRule.getLong("id"));
            DynamicObjectCollection bizAssists = dataRule.getDynamicObjectCollection("bizassist");
            // One material-category assist in the rule is enough to set the flag. It is only
            // copied onto detail-model entries.
            for (DynamicObject bizAssist : bizAssists) {
                // 有一个物料分类辅助核算，则退出
                if ("bd_materialcategory".equals(bizAssist.get("fbasedataid.id"))) {
                    materialCategory = Boolean.TRUE;
                    break;
                }
            }
        }
        // 启用核算项目关闭校验
        recplanModel.setCloseParam(recPlan.getBoolean("closeparam"));
        // 勾稽方案对应科目表ID
        recplanModel.setAccoutTableId(accoutTableid);
        // 勾稽方案
        List<BizReconPlanDetailModel> recPlanDetailModel = new ArrayList<>();
        // The detail list is attached before it is filled, so the model sees every detail added by
        // the three loops below.
        recplanModel.setDetail(recPlanDetailModel);

        //匹配规则
        DynamicObjectCollection modularEntry = recPlan.getDynamicObjectCollection("modularentryentity");
        DynamicObjectCollection assistEntrys = recPlan.getDynamicObjectCollection("assistentry");
        DynamicObjectCollection basedataEntrys = recPlan.getDynamicObjectCollection("basedataentry");
        //字段映射
        DynamicObjectCollection fieldmapEntrys = recPlan.getDynamicObjectCollection("fieldmapentry");

        //查询科目与业务模型建立的关联关系
        int accountSize = modularEntry.size() + assistEntrys.size() + basedataEntrys.size();
        // accountSize counts entries, not accounts. It is exact for the task ids generated below,
        // where each kept entry takes one id. For this set it is only a sizing hint, since a
        // detail or basedata entry can name several accounts.
        Set<Long> allAccountIdSet = new HashSet<>(accountSize);
        //明细业务模型
        for (DynamicObject modular : modularEntry) {
            DynamicObjectCollection accounts = modular.getDynamicObjectCollection("accounts");
            for (DynamicObject account : accounts) {
                // Multi-select rows hold the referenced account under "fbasedataid", and the
                // account id is read from that object.
                allAccountIdSet.add(((DynamicObject) account.get("fbasedataid")).getLong("id"));
            }
        }
        //核算项目模型
        for (DynamicObject assistEntry : assistEntrys) {
            allAccountIdSet.add(assistEntry.getLong("tab1_account.id"));
        }

        //基础资料模型
        for (DynamicObject basedataEntry : basedataEntrys) {
            DynamicObjectCollection accts = basedataEntry.getDynamicObjectCollection("assistacct");
            for (DynamicObject acct : accts) {
                allAccountIdSet.add(((DynamicObject) acct.get("fbasedataid")).getLong("id"));
            }
        }
        // key: 方案中科目的id, value: 当前科目表对应科目的id
        Map<Long, Long> accountRelation = getAccountRelation(allAccountIdSet, accountSize, periodId, acctTableId, orgId);

        // Task entry ids are allocated once for the upper bound of all entries (detail, assist and
        // basedata) and consumed in that order. Only entries kept by the planDetailId filter
        // advance the index, so index never exceeds accountSize.
        int index  = 0;
        long[] taskEntryIds = DB.genLongIds("t_frm_task_entry", accountSize);
        //科目
        Long accountId = null;
        // 明细
        for (DynamicObject modular : modularEntry) {
            // A non-null planDetailId restricts all three entry types to that single entry.
            if (planDetailId != null && planDetailId != modular.getLong("id")) {
                continue;
            }
            BizReconPlanDetailModel recPlanDetil = new BizReconPlanDetailModel();
            recPlanDetil.setMaterialCategory(materialCategory);
            recPlanDetil.setTaskEntryId(taskEntryIds[index]);
            index++;
            recPlanDetil.setAssistType(AssistTypeEnum.Acct);
            recPlanDetil.setId(modular.getLong("id"));
            recPlanDetil.setAssistType(AssistTypeEnum.Acct);
            DynamicObjectCollection accounts = modular.getDynamicObjectCollection("accounts");
            Set<Long> accountIdSet = new HashSet<>(accounts.size());

            // accountRelation maps plan accounts to their counterparts in the target table.
            // Accounts with no counterpart are used as stored. For example, with accountRelation
            // {1001→2001}, plan accounts 1001 and 1002 give {2001, 1002}.
            for (DynamicObject acct : accounts) {
                accountId = ((DynamicObject) acct.get("fbasedataid")).getLong("id");
                if (accountRelation.get(accountId) != null) {
                    accountIdSet.add(accountRelation.get(accountId));
                } else {
                    accountIdSet.add(accountId);
                }
            }
            // 明细模型科目Id
            recPlanDetil.setAccountIds(accountIdSet);
            // 金额类型
            DynamicObjectCollection amountTypes = modular.getDynamicObjectCollection("amounttype");
            // Amount types are kept as a list in entry order, so a repeated id stays repeated.
            List<Long> amountTypeList = getBaseDataIdList(amountTypes);
            recPlanDetil.setAmountTypeList(amountTypeList);

            //核算维度值
            Map<String, Set<String>> bizAssitmap = new HashMap<>();
            // Every field map entry is read for every detail entry. It names the dimension entity
            // and the multi-basedata field on the entry that holds that entity's chosen values, as
            // string ids. A field with no chosen values gives an empty set and is left out by the
            // size check below. If two entries resolve to the same entity, the later one replaces
            // the earlier set in bizAssitmap.
            for (DynamicObject fieldmapEntry : fieldmapEntrys) {
                // 核算维度
                String entityId = fieldmapEntry.getString("entityid");
                // 字段ID
                String fieldKey = fieldmapEntry.getString("fieldkey");
                // 维度值
                DynamicObjectCollection assits = modular.getDynamicObjectCollection(fieldKey);
                //去重
                Set<String> assitSetStr = getBaseDataIdSet(assits);
                // bd_materialcategory分类 => 判断在维度值中物料 => bizAssitmap => bd_material = assitSetStr
                if ("bd_materialcategory".equals(entityId)) {
                    // With no categories chosen the dimension is skipped, so neither
                    // bd_materialcategory nor bd_material is added for it.
                    if (assitSetStr.size() == 0) {
                        continue;
                    }
                    // The chosen categories are swapped for the materials that the material
                    // category service finds under them for orgId, and from here on the dimension
                    // is handled as bd_material. The detail also receives the category-to-position
                    // maps built there.
                    Set<String> materialStrSet = setMaterialCategory(recPlanDetil, assitSetStr, orgId);
                    entityId = "bd_material";
                    // 物料分类下没有物料时用-1占位
                    if (materialStrSet.size() == 0) {
                        // The version lookups below only add ids to the set, so "-1" stays in it.
                        // A category set with no materials therefore ends up as bd_material mapped
                        // to {"-1"} instead of dropping the dimension.
                        materialStrSet.add("-1");
                    }
                    assitSetStr = materialStrSet;
                }
                //查询维度值的所有版本
                if (assitSetStr.size() > 0) {
                    // Every value has to parse as a long. A non-numeric id throws
                    // NumberFormatException out of the whole plan load.
                    Set<Long> assitSet = new HashSet<>(assitSetStr.size());
                    for (String assistId : assitSetStr) {
                        assitSet.add(Long.parseLong(assistId));
                    }
                    Set<Long> masterIdSet = new HashSet<>(assitSet.size());
                    // 1 根据Id 查masterId
                    QFilter selfLeafFilter = new QFilter("id", "in", assitSet);
                    // Step 1 reads the masterid of each chosen version. The DataSet is closed by
                    // try-with-resources.
                    try (DataSet ds = QueryServiceHelper.queryDataSet(ReconciliationUtil.class.getName(), entityId, "masterid", new QFilter[] {selfLeafFilter}, null)) {
                        for (Row row = null; ds.hasNext();) {
                            row = ds.next();
                            masterIdSet.add(row.getLong("masterid"));
                        }
                    }

                    // 2 再根据masterId查Id, 可以把所有版本Id都找到
                    selfLeafFilter = new QFilter("masterid", "in", masterIdSet);
                    try (DataSet ds = QueryServiceHelper.queryDataSet(ReconciliationUtil.class.getName(), entityId, "id", new QFilter[] {selfLeafFilter}, null)) {
                        for (Row row = null; ds.hasNext();) {
                            row = ds.next();
                            // Both sets already hold the chosen ids, so this step only adds the
                            // other versions. For example, chosen id 11 with masterid 10 and
                            // versions 10 and 11 gives {"11", "10"}.
                            if ("bd_currency".equals(entityId)) {
                                assitSet.add(row.getLong("id"));
                            } else {
                                assitSetStr.add(row.getString("id"));
                            }
                        }
                    }
                    // 币别用long来执行
                    if ("bd_currency".equals(entityId)) {
                        // Currencies go to the detail as long ids and are kept out of bizAssitmap.
                        recPlanDetil.setCurrencyIds(assitSet);
                        continue;
                    }
                    // 添加到核算项值
                    bizAssitmap.put(entityId, assitSetStr);
                }
            }
            // 明细模型业务维度值
            recPlanDetil.setBizAssistMap(bizAssitmap);
            // Details are added in entry order: detail entries first, then assist entries, then
            // basedata entries. This matches the order in which task entry ids are taken.
            recPlanDetailModel.add(recPlanDetil);
        }

        // 核算维度
        for (DynamicObject modular : assistEntrys) {
            if (planDetailId != null && planDetailId != modular.getLong("id")) {
                continue;
            }
            BizReconPlanDetailModel recPlanDetil = new BizReconPlanDetailModel();
            recPlanDetil.setTaskEntryId(taskEntryIds[index]);
            index++;
            recPlanDetil.setId(modular.getLong("id"));
            recPlanDetil.setAssistType(AssistTypeEnum.Asstact);

            // An assist entry names one account, so its account set holds a single element.
            accountId = modular.getLong("tab1_account.id");
            Set<Long> accountIdSet = new HashSet<>(1);
            // 科目是否有对应核算组织的科目
            if (accountRelation.get(accountId) != null) {
                accountIdSet.add(accountRelation.get(accountId));
            } else {
                accountIdSet.add(accountId);
            }
            recPlanDetil.setAccountIds(accountIdSet);
            //金额类型
            DynamicObjectCollection amountTypes = modular.getDynamicObjectCollection("amounttype1");
            List<Long> amountTypeList = getBaseDataIdList(amountTypes);
            recPlanDetil.setAmountTypeList(amountTypeList);

            recPlanDetil.setIgnoreEmpty(modular.getBoolean("ignoreempty"));

            //过滤条件
            String assistTypes_json = modular.getString("mulassistinfo_tag");
            // The tag must hold a JSON list of objects with a numeric "assistId" and a
            // "conditionTag". Duplicate assistIds keep the last condition.
            List<Map<String, String>> assistTypes_conditionLst = (List<Map<String, String>>) SerializationUtils.fromJsonString(assistTypes_json, List.class);
            Map<String, String> assistTypes_conditionMap = new HashMap<>(assistTypes_conditionLst.size());
            for (Map<String, String> map : assistTypes_conditionLst) {
                assistTypes_conditionMap.put(map.get("assistId"), map.get("conditionTag"));
            }

            //过滤条件中的核算项目类型格式化
            List<Long> typesIds = assistTypes_conditionMap.keySet().stream().map(v -> Long.parseLong(v)).collect(Collectors.toList());
            // Assist type ids come from the JSON keys and must be numeric strings. getAssActTypes
            // resolves them to source entities and flex fields. As a side effect it fills the
            // per-thread flex field map that setAssistValueRange reads, which is why that call
            // comes after this one.
            Map<String, Object> asstActTypeMap = getAssActTypes(typesIds);
            Map<String, String> valueSourceMap = (Map<String, String>) asstActTypeMap.get("valuesource");
            // Ids whose assist type does not have value type "1" are absent from valueSourceMap,
            // so they contribute no entity here and no value range below.
            recPlanDetil.setAssistAcctTypeList(new ArrayList<>(valueSourceMap.values()));
            recPlanDetil.setAssistFlexIdList((List<String>) asstActTypeMap.get("flexid"));

            // 核算项目维度过滤条件
            setAssistValueRange(valueSourceMap, assistTypes_conditionMap, recPlanDetil);
            //业务过滤条件
            setBizAssist(modular, "bizassistinfo_tag", recPlanDetil);

            recPlanDetailModel.add(recPlanDetil);
        }

        //基础资料模型
        for (DynamicObject modular : basedataEntrys) {
            if (planDetailId != null && planDetailId != modular.getLong("id")) {
                continue;
            }
            // Unlike in the other two loops, the amount types, assist types and account set are
            // resolved before the detail is created. The task entry id is still taken in the same
            // overall order.
            DynamicObjectCollection amountTypes = modular.getDynamicObjectCollection("amounttype2");
            List<Long> amountTypeList = getBaseDataIdList(amountTypes);
            //过滤条件
            String assistTypes_json = modular.getString("mulassist2info_tag");
            List<Map<String, String>> assistTypes_conditionLst = (List<Map<String, String>>) SerializationUtils.fromJsonString(assistTypes_json, List.class);
            Map<String, String> assistTypes_conditionMap = new HashMap<>(assistTypes_conditionLst.size());
            for (Map<String, String> map : assistTypes_conditionLst) {
                assistTypes_conditionMap.put(map.get("assistId"), map.get("conditionTag"));
            }
            List<Long> typesIds = assistTypes_conditionMap.keySet().stream().map(v -> Long.parseLong(v)).collect(Collectors.toList());

            //过滤条件中的核算项目类型格式化
            Map<String, Object> asstActTypeMap = getAssActTypes(typesIds);
            Map<String, String> valueSourceMap = (Map<String, String>) asstActTypeMap.get("valuesource");
            //核算项目值
            DynamicObjectCollection accts = modular.getDynamicObjectCollection("assistacct");
            Set<Long> acctIds = new HashSet<>(accts.size());
            for (DynamicObject acct : accts) {
                accountId = ((DynamicObject) acct.get("fbasedataid")).getLong("id");
                if (accountRelation.get(accountId) != null) {
                    acctIds.add(accountRelation.get(accountId));
                } else {
                    acctIds.add(accountId);
                }
            }

            BizReconPlanDetailModel recPlanDetil = new BizReconPlanDetailModel();
            recPlanDetil.setTaskEntryId(taskEntryIds[index]);
            index++;
            recPlanDetil.setIgnoreEmpty(modular.getBoolean("ignoreempty2"));
            recPlanDetil.setId(modular.getLong("id"));
            // With no assist accounts chosen, the detail is marked as not bound to accounts.
            recPlanDetil.setHasAccount(acctIds.size() != 0);
            recPlanDetil.setAssistType(AssistTypeEnum.Assist);
            recPlanDetil.setAccountIds(acctIds);
            recPlanDetil.setAmountTypeList(amountTypeList);
            // The entity list is taken from a HashMap's values, so its order is not tied to the
            // order of the JSON entries.
            List<String> entitys = new ArrayList<>(valueSourceMap.values());
            recPlanDetil.setAssistAcctTypeList(entitys);
            recPlanDetil.setAssistFlexIdList((List<String>) asstActTypeMap.get("flexid"));
            // 核算项目维度过滤条件
            setAssistValueRange(valueSourceMap, assistTypes_conditionMap, recPlanDetil);
            //业务过滤条件
            setBizAssist(modular, "bizassist2info_tag", recPlanDetil);
            recPlanDetailModel.add(recPlanDetil);
        }
        // The returned model holds no details when a planDetailId matches none of the three entry
        // collections.
        return recplanModel;
    }

    /**
     * Maps each material returned by the material category service to the position of its category
     * in this call's category array. indexMaterialCategoryMap holds the reverse lookup from
     * position back to category id. A material found under two categories keeps the index of
     * whichever was written last. The service result must not be null, since its entries are
     * iterated directly.
     */
    private static Set<String> setMaterialCategory(BizReconPlanDetailModel recPlanDetil, Set<String> assitSetStr, Long orgId) {
        // Example: categories {"7", "9"} iterated in that order give positions 7→0 and 9→1. If the
        // service reports material 100 under 7 and 101 under 9, materialCategoryMap becomes
        // {"100"→0, "101"→1} and the method returns {"100", "101"}.
        Map<String, Integer> materialCategoryIndexMap = new HashMap<>(assitSetStr.size());
        Map<Integer, String> indexMaterialCategoryMap = new HashMap<>(assitSetStr.size());
        Set<Long> materialCategorySet = new HashSet<>(assitSetStr.size());

        // Positions follow the iteration order of the set, so they are only meaningful together
        // with the indexMaterialCategoryMap stored on the same detail.
        String[] strings = assitSetStr.toArray(new String[0]);
        for (int i = 0; i < strings.length; i++) {
            materialCategoryIndexMap.put(strings[i], i);
            indexMaterialCategoryMap.put(i, strings[i]);
            materialCategorySet.add(Long.parseLong(strings[i]));
        }
        recPlanDetil.setIndexMaterialCategoryMap(indexMaterialCategoryMap);

        // 调用bd基础平台单据API，根据核算组织和物料分类查询出所有物料 => key: 物料ID   value: index
        Map<Long, Set<Long>> paramMap = new HashMap<>(16);
        // The request holds a single entry: orgId mapped to the parsed category ids.
        paramMap.put(orgId, materialCategorySet);
        // The logger comes from the thread cache, so these lines go to whichever FrmLogger the
        // thread registered first.
        FrmLogger frmLogger = ReconciliationUtil.initFrmLoggerCache(new FrmLogger());
        frmLogger.begin("===== MaterialCategoryService start =====");
        frmLogger.log(String.format("MaterialCategoryService param : %s", SerializationUtils.toJsonString(paramMap)));
        Map<Long, Map<Long, Set<Long>>> orgCategoryMaterial =
            (Map<Long, Map<Long, Set<Long>>>) DispatchServiceHelper.invokeBizService("bd", "bd", "MaterialCategoryService", "getMaterialByOrgAndMaterialCategory", new Object[] {paramMap});
        frmLogger.log(String.format("MaterialCategoryService result : %s", SerializationUtils.toJsonString(orgCategoryMaterial)));
        frmLogger.end("===== MaterialCategoryService end =====");

        Map<String, Integer> materialCategoryMap = new HashMap<>(16);
        Set<String> materialStrSet = new HashSet<>(16);
        // 解析数据 例如：物料A => 物料分类1, 物料B => 物料分类2
        Set<Map.Entry<Long, Set<Long>>> categoryMaterialEntrySet;
        Set<Long> materialSet;
        Long materialCategoryId;
        // The result is nested as org, then category, then materials. The org level is iterated
        // too, although only orgId was requested.
        for (Map.Entry<Long, Map<Long, Set<Long>>> longMapEntry : orgCategoryMaterial.entrySet()) {
            categoryMaterialEntrySet = longMapEntry.getValue().entrySet();
            for (Map.Entry<Long, Set<Long>> longSetEntry : categoryMaterialEntrySet) {
                materialSet = longSetEntry.getValue();
                materialCategoryId = longSetEntry.getKey();
                if (materialSet != null && materialSet.size() > 0) {
                    for (Long materialId : materialSet) {
                        // 保存物料和物料分类关系
                        // key: 物料ID   value: index
                        materialCategoryMap.put(String.valueOf(materialId), materialCategoryIndexMap.get(String.valueOf(materialCategoryId)));
                        materialStrSet.add(String.valueOf(materialId));
                    }
                }
            }
        }
        recPlanDetil.setMaterialCategoryMap(materialCategoryMap);
        return materialStrSet;
    }

    /**
     * An empty tag leaves the detail's bizAssist unset rather than setting an empty map.
     */
    private static void setBizAssist(DynamicObject modular, String fieldName, BizReconPlanDetailModel recPlanDetil) {
        // The tag uses the same JSON shape as the assist tags: a list of objects with "assistId"
        // and "conditionTag". Duplicate ids keep the last condition.
        String bizAssistJson = modular.getString(fieldName);
        if (StringUtils.isNotEmpty(bizAssistJson)) {
            List<Map<String, String>> bizAssistList = (List<Map<String, String>>) SerializationUtils.fromJsonString(bizAssistJson, List.class);
            Map<String, String> bizAssist = new HashMap<>(bizAssistList.size());
            for (Map<String, String> map : bizAssistList) {
                bizAssist.put(map.get("assistId"), map.get("conditionTag"));
            }
            recPlanDetil.setBizAssist(bizAssist);
        }
    }

    /**
     * 查询科目与业务模型建立的关联关系
     */
    private static Map<Long, Long> getAccountRelation(Set<Long> allAccountIdSet, int accountSize, Long periodId, Long acctTableId, Long orgId) {
        // Works in two steps joined on account number. First the numbers of the plan's accounts
        // are read. Then it finds the accounts of acctTableId with those numbers that are valid on
        // the period end date and inside orgId's basedata scope. For example, plan account 5
        // numbered "1001" and a current version 9 numbered "1001" give 5→9.
        QFilter accountIdFilter = new QFilter("id", "in", allAccountIdSet);
        DataSet accountDataSet = QueryServiceHelper.queryDataSet(ReconciliationUtil.class.getName(), "bd_accountview", "id,number", new QFilter[] {accountIdFilter}, null);
        Map<String, Long> accountMap = new HashMap<>(accountSize);
        Set<String> accountNumberSet = new HashSet<>(accountSize);
        while (accountDataSet.hasNext()) {
            Row row = accountDataSet.next();
            // If two plan accounts share a number, the later row wins, so only that id gets
            // mapped.
            accountMap.put(row.getString("number"), row.getLong("id"));
            accountNumberSet.add(row.getString("number"));
        }
        accountDataSet.close();

        //根据账簿的科目表，找到对应的科目Id
        QFilter tableFilter = new QFilter("accounttable", "=", acctTableId);
        QFilter periodIdFilter = new QFilter("id", "=", periodId);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate", new QFilter[] {periodIdFilter});
        // periodId has to match a period. Its end date decides which account version counts as
        // current.
        Date endDate = period.getDate("enddate");
        // A version is current when it starts on or before the end date and ends strictly after
        // it.
        QFilter dateFilter = new QFilter("startdate", "<=", endDate).and(new QFilter("enddate", ">", endDate));
        QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);

        //实际平台账号（科目有版本）
        QFilter accountNumberFilter = new QFilter("number", "in", accountNumberSet);
        DataSet realAccountDataSet =
                QueryServiceHelper.queryDataSet(ReconciliationUtil.class.getName(), "bd_accountview", "id,number", new QFilter[] {tableFilter, dateFilter, acctFilter, accountNumberFilter},
                        null);
        Map<Long, Long> accountRelation = new HashMap<>(accountSize);
        String accountNumber;
        // If several current rows carry the same number, the last one read is kept.
        for (Row row : realAccountDataSet) {
            accountNumber = row.getString("number");
            if (accountNumber != null && accountMap.get(accountNumber) != null) {
                accountRelation.put(accountMap.get(accountNumber), row.getLong("id"));
            }
        }
        realAccountDataSet.close();
        return accountRelation;
    }

    /**
     * 根据过滤条件计算核算项目取值范围
     */
    private static void setAssistValueRange(Map<String, String> valueSourceMap, Map<String, String> assistTypes_conditionMap, BizReconPlanDetailModel recPlanDetil) {
        // For each assist type with a non-blank condition, the stored CRCondition JSON is turned
        // into a formula over the source entity. The matching ids are queried and collected under
        // the type's flex field. Types without a condition get no entry, so the range map is empty
        // when no condition is set. Types sharing one flex field have their ids unioned.
        Map<String, String> fFieldMap = flexFieldsMap.get();
        Map<String, Set<Long>> assistValueRange = new HashMap<>();
        for (Map.Entry<String, String> mapEntry : valueSourceMap.entrySet()) {
            String key = mapEntry.getKey();
            String condition = assistTypes_conditionMap.get(key);

            //存在过滤条件
            if (condition != null && !condition.trim().isEmpty()) {
                //拼接公式
                CRCondition crCondition = SerializationUtils.fromJsonString(condition, CRCondition.class);
                String entity = mapEntry.getValue();
                // The formula is built against the source entity's metadata, so the condition's
                // fields are resolved as fields of that entity.
                String expression = crCondition.buildFullFormula(EntityMetadataCache.getDataEntityType(entity));
                QFilter filter = QFilter.of(expression);
                // The flex field comes from the per-thread map that getAssActTypes filled for this
                // assist type id.
                String flexField = fFieldMap.get(key);

                //得到过滤后的值
                DynamicObjectCollection objs = QueryServiceHelper.query(entity, "id", filter.toArray());
                Set<Long> ids = objs.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
                Set<Long> assistValueSet = assistValueRange.get(flexField);
                if (assistValueSet == null) {
                    assistValueSet = new HashSet<>();
                    assistValueRange.put(flexField, assistValueSet);
                }
                assistValueSet.addAll(ids);
            }
        }
        recPlanDetil.setAssistValueRange(assistValueRange);
    }

    /**
     * 按核算类型获取方案明细
     */
    public static List<BizReconPlanDetailModel> getDetailModel(BizReconPlanModel planModel, AssistTypeEnum type) {
        // The result keeps the plan's detail order.
        List<BizReconPlanDetailModel> list = new ArrayList<>(10);
        for (BizReconPlanDetailModel detail : planModel.getDetail()) {
            if (type == detail.getAssistType()) {
                list.add(detail);
            }
        }
        return list;
    }

    /**
     * 按明细Id获取方案明细，找不到时返回空明细
     */
    public static BizReconPlanDetailModel getDetailModel(BizReconPlanModel planModel, Long planDetailId) {
        // Never returns null. An unknown id yields an empty detail. planDetailId must not be null,
        // because it is unboxed for the comparison.
        BizReconPlanDetailModel detailModel = null;
        for (BizReconPlanDetailModel detail : planModel.getDetail()) {
            if ((planDetailId - detail.getId()) == 0L) {
                detailModel = detail;
                break;
            }
        }
        if (detailModel == null) {
            detailModel = new BizReconPlanDetailModel();
        }
        return detailModel;
    }

    /**
     * 获取基础资料的标识集合
     */
    public static List<Long> getBaseDataIdList(DynamicObjectCollection mulBaseData) {
        List<Long> baseDataIdList = new ArrayList<>();
        for (DynamicObject baseData : mulBaseData) {
            // Reads the id through the "fbasedataid" reference and keeps duplicates and entry
            // order.
            baseDataIdList.add(baseData.getLong("fbasedataid.id"));
        }
        return baseDataIdList;
    }

    /**
     * 获取基础资料的标识集合
     */
    public static Set<String> getBaseDataIdSet(DynamicObjectCollection mulBaseData) {
        Set<String> baseDataIdSet = new HashSet<>();
        for (DynamicObject baseData : mulBaseData) {
            // Gives the same ids as getBaseDataIdList, but as strings in a set, so duplicates
            // collapse and order is lost. The id is read from the "fbasedataid_id" property.
            baseDataIdSet.add(Long.toString(baseData.getLong("fbasedataid_id")));
        }
        return baseDataIdSet;
    }

    /**
     * 获取基础资料的标识集合
     */
    public static Set<Long> getLongBaseDataIdSet(DynamicObjectCollection mulBaseData) {
        Set<Long> baseDataIdSet = new HashSet<>();
        for (DynamicObject baseData : mulBaseData) {
            // Long counterpart of getBaseDataIdSet: duplicates collapse and order is lost.
            baseDataIdSet.add(baseData.getLong("fbasedataid_id"));
        }
        return baseDataIdSet;
    }

    /**
     * 获取核算项目类型数据来源的缓存
     */
    private static Map<String, Object> getAssActTypes(List<Long> ids) {
        // Returns two views. "valuesource" maps assist type id to its source entity, and "flexid"
        // lists the flex fields found. Cached ids are answered from the per-thread maps. Only the
        // misses are queried, and the query results are written back to both caches.
        Map<String, Object> asstActTypeMap = new HashMap<>(2);
        Map<String, String> valueSorceTypes = new HashMap<>(ids.size());
        List<String> flexIds = new ArrayList<>(ids.size());
        asstActTypeMap.put("valuesource", valueSorceTypes);
        asstActTypeMap.put("flexid", flexIds);
        //key: id ,value: 数据来源实体
        Map<String, String> flexEntityMap = flexsMap.get();
        if (flexEntityMap == null) {
            flexEntityMap = new HashMap<>(16);
            flexsMap.set(flexEntityMap);
        }

        //key: id ,value: flexfield 核算项目fid
        Map<String, String> fFieldMap = flexFieldsMap.get();
        if (fFieldMap == null) {
            fFieldMap = new HashMap<>(16);
            flexFieldsMap.set(fFieldMap);
        }

        List<Long> newIds = new ArrayList<>();
        String flexEntity = null;
        String flexField = null;
        for (Long id : ids) {
            flexEntity = flexEntityMap.get(Long.toString(id));
            flexField = fFieldMap.get(Long.toString(id));
            // A cache hit needs both the entity and the flex field for the id. With either one
            // missing, the id is queried again.
            if (!StringUtils.isEmpty(flexEntity) && !StringUtils.isEmpty(flexField)) {
                valueSorceTypes.put(Long.toString(id), flexEntity);
                flexIds.add(flexField);
            } else {
                newIds.add(id);
            }
        }

        // When every id was cached, no query is made.
        if (newIds.size() == 0) {
            return asstActTypeMap;
        }

        //不存在于缓存，则到基础数据库获取
        QFilter idFilter = new QFilter("id", "in", newIds);
        // Assist types of another value type are not returned, so they are not cached here and are
        // queried again on later calls that ask for them.
        QFilter valueTypeFilter = new QFilter("valuetype", "=", "1");// 数据来源=基础资料
        DynamicObjectCollection asstActTypeColl = QueryServiceHelper.query("bd_asstacttype", "id,flexfield,valuetype,valuesource,assistanttype", new QFilter[] {idFilter, valueTypeFilter});
        if (null != asstActTypeColl && asstActTypeColl.size() > 0) {
            String id = null;
            String type = null;
            String entity = null;
            String ffield = null;
            for (DynamicObject asstActType : asstActTypeColl) {
                id = asstActType.getString("id");
                type = asstActType.getString("valuetype");
                ffield = asstActType.getString("flexfield");
                if ("1".equals(type)) {
                    entity = asstActType.getString("valuesource");
                }
                // Keys are the id as a string, matching the Long.toString keys used for the
                // lookups above.
                flexEntityMap.put(id, entity);
                fFieldMap.put(id, ffield);
                valueSorceTypes.put(id, entity);
                flexIds.add(ffield);
            }
        }

        return asstActTypeMap;
    }

    /**
     * The cache key is the concatenation of both sets in iteration order. Only a non-empty cached
     * map counts as a hit. flexfields must not be null, even though the key building tolerates
     * null.
     */
    public static Map<String, String> getFlexMap(Set<String> flexfields, Set<String> flexIds) {
        // Example: flexfields {"f1"} and flexIds {"a"} give the key "recon_flexmap_f1_a_".
        StringBuilder cacheKey = new StringBuilder("recon_flexmap_");
        if (flexfields != null) {
            for (String flexField : flexfields) {
                cacheKey.append(flexField).append("_");
            }
        }
        if (flexIds != null) {
            for (String flexId : flexIds) {
                cacheKey.append(flexId).append("_");
            }
        }
        CacheKey key = CacheKey.getCacheKey(CacheModule.aiReconBaseData, cacheKey.toString());
        Map<String, String> cachedMap = LocalCacheHelper.get(key, Map.class);
        // A cached empty map is treated as a miss, so an empty result is rebuilt on every call.
        if (cachedMap != null && !cachedMap.isEmpty()) {
            return cachedMap;
        }
        Map<String, String> flexMap = new HashMap<>();
        //key: flexfield ,value: 数据来源实体
        Map<String, String> flexEntityMap = flexsMap.get();
        if (flexEntityMap == null) {
            flexEntityMap = new HashMap<>();
            flexsMap.set(flexEntityMap);
        }
        String flexEntity = null;
        // Flex fields not yet known on this thread map to themselves until the query below
        // overwrites them with their source entity. This per-thread map is shared with
        // getAssActTypes, which keys it by assist type id instead of by flex field.
        for (String flex : flexfields) {
            flexEntity = flexEntityMap.get(flex);
            if (flexEntity == null) {
                flexMap.put(flex, flex);
                flexEntityMap.put(flex, flex);
                continue;
            }
            flexMap.put(flex, flexEntity);
        }
        List<QFilter> filters = new ArrayList<>(10);
        // With no flexIds every value-type "1" assist type is loaded.
        if (flexIds != null && !flexIds.isEmpty()) {
            filters.add(new QFilter("flexfield", "in", flexIds));
        }
        filters.add(new QFilter("valuetype", "=", "1"));//数据来源=基础资料

        // Rows are keyed by flex field. Each one replaces the placeholder or cached entity for its
        // field. The map can also gain flex fields that were not in flexfields, namely those
        // matched through flexIds.
        DynamicObjectCollection flexColl = QueryServiceHelper.query("bd_asstacttype", "flexfield,valuetype,valuesource,assistanttype", filters.toArray(new QFilter[0]));
        if (null != flexColl && flexColl.size() > 0) {
            String type = null;
            String entity = null;
            String flex = null;
            for (DynamicObject flexObj : flexColl) {
                type = flexObj.getString("valuetype");
                flex = flexObj.getString("flexfield");
                if ("1".equals(type)) {
                    entity = flexObj.getString("valuesource");
                }
                flexEntityMap.put(flex, entity);
                flexMap.put(flex, entity);
            }
        }
        // The thread already holds this map, so setting it again leaves the cache as it is.
        flexsMap.set(flexEntityMap);
        // The result, including entries added by the query, is stored under the key built above.
        LocalCacheHelper.put(key, flexMap);
        return flexMap;
    }

    /**
     * Returns, for each account masterid, the flex field→source entity map of all its assist
     * items. Items from every version of the account are merged. Items whose value type is not "1"
     * contribute nothing.
     */
    public static Map<Long, Map<String, String>> getAssistantName(Set<Long> accIdSet) {
        // accIdSet holds account ids, but the result is keyed by masterid, so the versions of one
        // account are merged.
        QFilter idFilter = new QFilter("id", "in", accIdSet);
        //id: 核算项目类型  fid: 核算项目
        DynamicObjectCollection acctColl = QueryServiceHelper.query("bd_accountview", "masterid, checkitementry.asstactitem asstactitem", new QFilter[] {idFilter});

        //key: 科目 value: 核算项目类型集合
        Map<Long, List<Long>> acctItemMap = new HashMap<>(acctColl.size());
        Set<Long> allItemIds = new HashSet<>();

        for (DynamicObject acct : acctColl) {
            List<Long> itemList = acctItemMap.get(acct.getLong("masterid"));
            if (itemList == null) {
                itemList = new ArrayList<>(10);
                acctItemMap.put(acct.getLong("masterid"), itemList);
            }
            // The query returns one row per check item of each account, so an account with several
            // items adds several rows here.
            itemList.add(acct.getLong("asstactitem"));

            allItemIds.add(acct.getLong("asstactitem"));
        }

        Map<Long, Map<String, String>> itemFlexMap = new HashMap<>(allItemIds.size());
        QFilter itemIdFilter = new QFilter("id", "in", allItemIds);
        // Item ids are collected across all accounts, so their assist types are read in one query.
        DynamicObjectCollection flexColl = QueryServiceHelper.query("bd_asstacttype", "id,flexfield,valuetype,valuesource,assistanttype", itemIdFilter.toArray());
        if (null != flexColl && flexColl.size() > 0) {
            String type = null;
            String entity = null;
            String flex = null;
            Long id = null;
            Map<String, String> flexMap = null;
            for (DynamicObject flexObj : flexColl) {
                id = flexObj.getLong("id");
                flexMap = itemFlexMap.get(id);
                if (flexMap == null) {
                    flexMap = new HashMap<>(5);
                    itemFlexMap.put(id, flexMap);
                }
                type = flexObj.getString("valuetype");
                flex = flexObj.getString("flexfield");
                if ("1".equals(type)) {
                    entity = flexObj.getString("valuesource");
                    flexMap.put(flex, entity);
                }
            }
        }

        Map<Long, Map<String, String>> acctItemFlexMap = new HashMap<>(acctItemMap.size());
        for (Map.Entry<Long, List<Long>> entry : acctItemMap.entrySet()) {
            List<Long> itemList = entry.getValue();
            Map<String, String> flexMap = new HashMap<>(itemList.size());
            for (Long itemId : itemList) {
                if (itemFlexMap.get(itemId) != null) {
                    // Items missing from the query result are skipped. When two items share a flex
                    // field, the entity of the item merged later wins.
                    flexMap.putAll(itemFlexMap.get(itemId));
                }
            }
            // An account whose items all lack value type "1" still appears, with an empty map.
            acctItemFlexMap.put(entry.getKey(), flexMap);
        }
        return acctItemFlexMap;
    }

    /**
     * 返回key=> [].id
     */
    public static String id(String str) {
        // A null argument is returned as null. Otherwise, for example, "org" becomes "org.id".
        if (str != null) {
            str = str + ".id";
        }
        return str;
    }

    /**
     * Each entry must contain ":" in the form "entity:id". Id "0" is skipped as the empty-value
     * placeholder.
     */
    public static Map<String, Set<String>> getDimDataMap(List<List<String>> dimKeyList) {
        // Example: [["bd_material:5", "bd_customer:0"], ["bd_material:6"]] gives
        // {bd_material={"5", "6"}}. The customer is dropped because its id is "0".
        Map<String, Set<String>> dimDataMap = new HashMap<>();

        String entity = null;
        String id = null;
        String[] dimArr = null;
        Set<String> idSet = null;
        for (List<String> dimKey : dimKeyList) {
            for (String each : dimKey) {
                dimArr = each.split(":");
                entity = dimArr[0];
                id = dimArr[1];
                if ("0".equals(id)) {
                    continue;
                }
                idSet = dimDataMap.get(entity);
                if (idSet == null) {
                    idSet = new HashSet<>();
                    dimDataMap.put(entity, idSet);
                }
                idSet.add(id);
            }
        }
        return dimDataMap;
    }

    /**
     * 获取业务维度的组合值
     */
    public static List<List<String>> getBizDimKeys(Map<String, Set<String>> bizAssistMap) {
        // Each dimension value is first expanded to its leaf descendants through getLeafs, falling
        // back to the values as given. The per-dimension lists are then multiplied out. For
        // example, {A={1, 2}, B={3}} with no leaves found gives [["A:1", "B:3"], ["A:2", "B:3"]],
        // in the iteration order of the maps.
        List<List<String>> result = new ArrayList<>(10);

        List<List<String>> firstResult = new ArrayList<>(bizAssistMap.size());
        List<String> tempList = null;
        Set<Long> dimIds = null;
        for (Map.Entry<String, Set<String>> dim : bizAssistMap.entrySet()) {
            tempList = new ArrayList<>(10);
            dimIds = new HashSet<>(dim.getValue().size());
            try {
                for (String val : dim.getValue()) {
                    dimIds.add(Long.parseLong(val));
                }
                //获取维度值的所有下级明细
                Map<Long, Set<Long>> allLeafs = getLeafs(dim.getKey(), dimIds);
                if (allLeafs != null && !allLeafs.isEmpty()) {
                    for (Map.Entry<Long, Set<Long>> leaf : allLeafs.entrySet()) {
                        for (Long leafId : leaf.getValue()) {
                            tempList.add(dim.getKey() + ":" + leafId);
                        }
                    }
                } else {
                    // When getLeafs returns an empty map or null for the dimension, the values are
                    // used as given.
                    for (String id : dim.getValue()) {
                        tempList.add(dim.getKey() + ":" + id);
                    }
                }
            } catch (Exception e) {
                // Any failure, such as a value that does not parse as a long or a failing lookup,
                // falls back to the values as given instead of stopping.
                for (String id : dim.getValue()) {
                    tempList.add(dim.getKey() + ":" + id);
                }
            }
            firstResult.add(tempList);
        }
        List<String> genList = new ArrayList<>();
        // An empty bizAssistMap yields one empty string. It splits to a single empty part, so the
        // result is one empty combination. A dimension whose list is empty yields no combinations
        // at all.
        generatePermutations(firstResult, genList, 0, "");
        String[] parts = null;
        // Each generated string starts with the "___" separator, so the first element after split
        // is empty and is skipped. Ids and entity keys must not contain "___" or they would be
        // split apart.
        for (String gen : genList) {
            parts = gen.split("___");
            tempList = new ArrayList<>(parts.length - 1);
            for (int i = 1; i < parts.length; i++) {
                tempList.add(parts[i]);
            }
            result.add(tempList);
        }
        return result;
    }

    /**
     * Depth-first product of the lists. "current" accumulates "___"-joined picks until every list
     * has contributed one value. The result size is the product of the list sizes.
     */
    public static void generatePermutations(List<List<String>> lists, List<String> result, int depth, String current) {
        // Recursion depth equals the number of lists. An empty list at any depth adds nothing to
        // the loop, so no strings are produced.
        if (depth == lists.size()) {
            result.add(current);
            return;
        }

        for (int i = 0; i < lists.get(depth).size(); i++) {
            generatePermutations(lists, result, depth + 1, current + "___" + lists.get(depth).get(i));
        }
    }

    /**
     * 获取业务组织与核算组织的关系
     */
    public static Map<Long, Set<Long>> getBizOrgIds(Set<Long> acctOrgIds, long bookType) {
        // Maps each accounting org to a set holding itself and its business orgs for the book
        // type. Business orgs come from the accounting system of the org's enabled account book.
        // Org relations of type "10" add business orgs that are not already placed in an
        // accounting system. Results are cached per thread under "orgId_bookType".
        Map<Long, Set<Long>> acctSysMap = new HashMap<>();
        Set<Long> queryAcctOrgIds = new HashSet<>();

        Set<Long> bizOrgs = null;
        Map<String, Set<Long>> orgRelations = orgRelationMap.get();
        if (orgRelations == null) {
            orgRelations = new HashMap<>(16);
            orgRelationMap.set(orgRelations);
        }
        for (Long orgId : acctOrgIds) {
            bizOrgs = orgRelations.get(orgId + "_" + bookType);
            if (bizOrgs == null) {
                queryAcctOrgIds.add(orgId);
            } else {
                acctSysMap.put(orgId, bizOrgs);
            }
        }

        // Every org was cached, so no query runs.
        if (queryAcctOrgIds.size() == 0) {
            return acctSysMap;
        }

        Map<Long, Set<Long>> queryAcctSysMap = new HashMap<>(queryAcctOrgIds.size());
        for (Long orgId : queryAcctOrgIds) {
            // Each uncached org starts with itself, so an org with no relations maps to a
            // one-element set.
            Set<Long> orgIds = new HashSet<>(1);
            orgIds.add(orgId);
            queryAcctSysMap.put(orgId, orgIds);
        }

        //指定账簿的核算体系
        Map<Long, Set<Long>> acctBookMap = new HashMap<>();
        QFilter bkFilter = new QFilter("bookstype", "=", bookType);
        QFilter orgFilter = new QFilter("org", "in", queryAcctOrgIds);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        // The enabled books of the book type for the uncached orgs give each org's accounting
        // system.
        Map<Object, DynamicObject> acctBookColl = BusinessDataServiceHelper.loadFromCache("gl_accountbook", "org,accountingsys", new QFilter[] {bkFilter, orgFilter, enableFilter});
        // With no enabled account book for the uncached orgs the method returns null, and hits
        // already found in the cache are discarded.
        if (null == acctBookColl || acctBookColl.size() == 0) {
            return null;
        }

        for (DynamicObject acctBook : acctBookColl.values()) {
            // Books are grouped by accounting system, so each system is queried once for all of
            // its orgs.
            Long acctSys = (Long) acctBook.get("accountingsys_id");
            Long orgId = (Long) acctBook.get("org_id");
            Set<Long> orgList = acctBookMap.get(acctSys);
            if (orgList == null) {
                orgList = new HashSet<>();
                acctBookMap.put(acctSys, orgList);
            }
            orgList.add(orgId);
        }

        //获取核算体系下核算组织与业务组织的关系
        Map<Long, Long> orgToAcctOrgMap = new HashMap<>();
        for (Map.Entry<Long, Set<Long>> entry : acctBookMap.entrySet()) {
            Long acctSys = entry.getKey();
            //查询核算体系下的数据
            DynamicObjectCollection acctsysColl = BaseDataServiceHelper.getAccountingSysBizOrg(acctSys, entry.getValue().toArray(new Long[] {}));
            if (null != acctsysColl && acctsysColl.size() > 0) {
                for (DynamicObject acctSysOrg : acctsysColl) {
                    Long acctorgId = (Long) acctSysOrg.get("bizacctorg");
                    Long orgId = (Long) acctSysOrg.get("bizorg");
                    // The accounting org reported for a business org may be outside the requested
                    // ones. It then gets its own entry, which is also cached and returned.
                    Set<Long> orgList = queryAcctSysMap.get(acctorgId);
                    if (orgList == null) {
                        orgList = new HashSet<>();
                        orgList.add(acctorgId);//对应的核算组织ID
                        queryAcctSysMap.put(acctorgId, orgList);
                    }
                    orgList.add(orgId);
                    // Records business orgs already placed in an accounting system, so the
                    // relation step below leaves them out.
                    orgToAcctOrgMap.put(orgId, acctorgId);
                }
            }

        }

        //查询应用与组织关系表
        QFilter relationTypeFilter = new QFilter("typerelation.totype", "=", "10");
        // The relation query uses all requested orgs, cached ones included, but only the sets
        // built in this call are extended.
        QFilter toOrgFilter = new QFilter("toorg", "in", acctOrgIds);
        Map<Object, DynamicObject> bizOrgColl = BusinessDataServiceHelper.loadFromCache("bos_org_orgrelation", "fromorg,toorg,id", new QFilter[] {toOrgFilter, relationTypeFilter});
        if (null != bizOrgColl && bizOrgColl.size() > 0) {
            Long fromOrg = null;
            Long toOrg = null;
            for (DynamicObject relOrg : bizOrgColl.values()) {
                fromOrg = relOrg.getLong("fromorg.id");
                toOrg = relOrg.getLong("toorg.id");
                //已在核算体系中的业务组织跳过
                if (orgToAcctOrgMap.containsKey(fromOrg)) {
                    continue;
                }
                bizOrgs = queryAcctSysMap.get(toOrg);
                if (bizOrgs != null) {
                    bizOrgs.add(fromOrg);
                }
            }
        }

        for (Map.Entry<Long, Set<Long>> entry : queryAcctSysMap.entrySet()) {
            // Each computed set is cached under its org and book type. The cached set is the same
            // object that is returned, so a caller that changes it also changes the cache.
            orgRelations.put(entry.getKey() + "_" + bookType, entry.getValue());
        }

        acctSysMap.putAll(queryAcctSysMap);
        return acctSysMap;
    }

    /**
     * Accepts either ids or masterids and returns the ids of every version that shares their
     * masterids.
     */
    public static Set<Long> getAllByMasterId(String entitykey, Set<Long> masterIds) {
        // Example: passing id 11, whose masterid is 10, finds masterid 10 in the first query. The
        // second query then returns the id of every version with masterid 10, 11 included.
        Set<Long> result = new HashSet<>(masterIds.size() * 2);
        Set<Long> masterIdSet = new HashSet<>(masterIds.size() * 2);

        DynamicObjectCollection masterRows =
            QueryServiceHelper.query(entitykey, "masterid", new QFilter("masterid", "in", masterIds).or(new QFilter("id", "in", masterIds)).toArray());
        for (DynamicObject masterRow : masterRows) {
            masterIdSet.add(masterRow.getLong("masterid"));
        }

        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entitykey, new QFilter("masterid", "in", masterIdSet).toArray(), null, -1);
        for (Object id : ids) {
            // Primary keys are cast to Long, so the entity needs a long key.
            result.add((Long) id);
        }

        return result;
    }

    /**
     * 获取所有的明细子节点，结果缓存在ThreadLocal中 key : 上级节点, value:所有下级明细节点
     */
    public static Map<Long, Set<Long>> getLeafs(String entityID, Set<Long> parentIDs) {
        // Results are cached per thread, first by entity and then by parent id, so repeated
        // dimension values do not query again. For tree entities the value is the set of leaf
        // descendants. For other entities it is the set of ids sharing a masterid, keyed by that
        // masterid.
        Map<Long, Set<Long>> result = new HashMap<>();
        Map<String, Map<Long, Set<Long>>> leafMap = allLeafsMap.get();
        if (leafMap == null) {
            leafMap = new HashMap<>();
            allLeafsMap.set(leafMap);
        }

        Set<Long> needQueryIds = new HashSet<>();
        // The cache lookup has two levels: entity first, then requested id. Ids without a cached
        // set make a query necessary.
        Map<Long, Set<Long>> eachLeafs = leafMap.get(entityID);
        if (eachLeafs == null) {
            needQueryIds.addAll(parentIDs);
        } else {
            Set<Long> allLeafs = null;
            for (Long id : parentIDs) {
                allLeafs = eachLeafs.get(id);
                if (allLeafs == null) {
                    needQueryIds.add(id);
                } else {
                    result.put(id, allLeafs);
                }
            }
        }

        if (!needQueryIds.isEmpty()) {
            MainEntityType meta = MetadataServiceHelper.getDataEntityType(entityID);
            // Whether the entity has an "isleaf" property decides between walking the tree and
            // grouping by masterid. The masterid branch queries the full parentIDs set, cached ids
            // included, and keys its result by masterid. A value that is not its own masterid is
            // therefore stored and returned under its masterid.
            IDataEntityProperty isLeafProp = meta.findProperty("isleaf");
            // 树形实体：逐级查询下级明细
            if (isLeafProp != null) {
                Map<Long, Long> nodeIDParentID = new HashMap<Long, Long>();
                // needQueryIds is passed both as the starting level and as the set of requested
                // ids, so results are keyed by the requested ids.
                ReconciliationUtil.querySubNode(result, entityID, needQueryIds, nodeIDParentID, needQueryIds);

                //把无下级缓存
                if (eachLeafs == null) {
                    eachLeafs = new HashMap<>(needQueryIds.size());
                }
                // Requested parents with no leaf found are cached with an empty set so they are
                // not queried again on this thread. getBizDimKeys treats an empty result as "use
                // the value itself".
                for (Long needId : needQueryIds) {
                    if (result.containsKey(needId)) {
                        continue;
                    }
                    eachLeafs.put(needId, new HashSet<Long>());
                }
            } else {
                //非树形实体，按masterid归类
                groupByMasterId(result, entityID, parentIDs);
            }
            if (eachLeafs == null) {
                eachLeafs = new HashMap<>();
            }
            // New results are merged into the entity's existing cache map instead of replacing it.
            eachLeafs.putAll(result);
            leafMap.put(entityID, eachLeafs);
            allLeafsMap.set(leafMap);
        }
        return result;
    }

    /**
     * Example: ids 11 and 12 that both have masterid 10 give {10={11, 12}}. Ids not found in the
     * entity add nothing.
     */
    private static void groupByMasterId(Map<Long, Set<Long>> result, String entityID, Set<Long> parentIDs) {
        QFilter selfLeafFilter = new QFilter("id", "in", parentIDs);
        try (DataSet ds = QueryServiceHelper.queryDataSet(ReconciliationUtil.class.getName(), entityID, "id,masterid", new QFilter[] {selfLeafFilter}, null)) {
            for (Row row = null; ds.hasNext();) {
                row = ds.next();
                Long id = row.getLong("id");
                Long masterid = row.getLong("masterid");
                result.computeIfAbsent(masterid, p -> new HashSet<>(16)).add(id);
            }
        }
    }

    /**
     * Finds all leaf descendants of the requested parents one level at a time. Results are keyed
     * by the original requested id, never by the intermediate parent. Each pass asks for the rows
     * whose parent is in the current set, or that are themselves leaves with an id in that set.
     * That way a requested id that is already a leaf is returned as its own leaf.
     */
    private static void querySubNode(Map<Long, Set<Long>> result, String entityID, Set<Long> parentIDs, Map<Long, Long> nodeIDParentID, Set<Long> oriParentIDs) {
        // The combined filter matches rows whose parent is in the current level, or leaf rows
        // whose own id is in the current level.
        QFilter selfIsLeafFilter = new QFilter("isleaf", "=", "1");
        QFilter selfLeafFilter = new QFilter("id", "in", parentIDs);
        selfIsLeafFilter.and(selfLeafFilter);
        QFilter parentFilter = new QFilter("parent", "in", parentIDs);
        parentFilter.or(selfIsLeafFilter);
        try (DataSet ds = QueryServiceHelper.queryDataSet(ReconciliationUtil.class.getName(), entityID, "id,parent,isleaf", new QFilter[] {parentFilter}, null)) {
            Row row = null;
            Set<Long> nextParentIDs = new HashSet<Long>();
            while (ds.hasNext()) {
                row = ds.next();
                boolean isLeaf = row.getBoolean("isleaf");
                Long id = row.getLong("id");
                Long parentid = row.getLong("parent");
                // The requested ids are mapped to themselves so that getTopNodeID stops at them.
                // For example, if A is requested, B is a non-leaf child and C is a leaf under B,
                // the map ends as A→A, B→A, C→B, and C is filed under A.
                if (oriParentIDs.contains(id)) {
                    nodeIDParentID.put(id, id);
                } else {
                    nodeIDParentID.put(id, parentid);
                }
                // A leaf is filed under the requested id that its chain of parents leads back to.
                // A non-leaf becomes part of the next level to query.
                if (isLeaf) {
                    Long topID = getTopNodeID(id, nodeIDParentID);
                    Set<Long> ids = result.get(topID);
                    if (ids == null) {
                        ids = new HashSet<>();
                        result.put(topID, ids);
                    }
                    ids.add(id);
                } else {
                    nextParentIDs.add(id);
                }
            }
            // Recursion ends when a level produces no non-leaf rows. The depth of the tree sets
            // the number of queries.
            if (!nextParentIDs.isEmpty()) {
                querySubNode(result, entityID, nextParentIDs, nodeIDParentID, oriParentIDs);
            }
        }
    }

    /**
     * Walks up the child-to-parent map built by querySubNode until it reaches a node mapped to
     * itself (a requested parent) or a node with no entry, and returns that node. For example,
     * with C→B, B→A and A→A it returns A for C.
     */
    private static Long getTopNodeID(Long nodeID, Map<Long, Long> nodeIDParentID) {
        Long parentid = nodeIDParentID.get(nodeID);
        if (parentid == null) {
            return nodeID;
        }
        if (parentid.equals(nodeID)) {
            return parentid;
        }
        return getTopNodeID(parentid, nodeIDParentID);
    }

    /**
     * 获取数据规则
     */
    public static DynamicObject getDataRule(Long ruleId, ReconAmountTypeEnum reconAmountType) {
        // A null ruleId returns null without a query. Whatever the amount type, Init entries are
        // kept in addition to the listed data types.
        if (ruleId == null) {
            return null;
        }
        StringBuilder selectors = new StringBuilder();
        selectors.append("bizapp.id,bizapp.number,createorg.id,useorg.org,preset,disable,bizassist");
        for (String field : ENTRYS) {
            selectors.append(",entryentity.").append(field);
        }

        //保留的数据类型
        Set<String> dataTypeSet = new HashSet<>(5);
        // With no amount type, or an unlisted one, opening, closing, debit and credit entries are
        // all kept.
        if (reconAmountType == null) {
            //期初
            dataTypeSet.add(String.valueOf(BizDataTypeEnum.PeriodStart.getValue()));
            //期末
            dataTypeSet.add(String.valueOf(BizDataTypeEnum.Close.getValue()));
            //借方
            dataTypeSet.add(String.valueOf(BizDataTypeEnum.Debit.getValue()));
            //贷方
            dataTypeSet.add(String.valueOf(BizDataTypeEnum.Credit.getValue()));
        } else {
            switch (reconAmountType) {
                case DEBIT:
                    //借方
                    dataTypeSet.add(String.valueOf(BizDataTypeEnum.Debit.getValue()));
                    break;
                case CREDIT:
                    //贷方
                    dataTypeSet.add(String.valueOf(BizDataTypeEnum.Credit.getValue()));
                    break;
                case DEBIT_CREDIT:
                    //借方、贷方
                    //借方
                    dataTypeSet.add(String.valueOf(BizDataTypeEnum.Debit.getValue()));
                    //贷方
                    dataTypeSet.add(String.valueOf(BizDataTypeEnum.Credit.getValue()));
                    break;
                default:
                    //其它（期初、期末、借方、贷方）
                    //期初
                    dataTypeSet.add(String.valueOf(BizDataTypeEnum.PeriodStart.getValue()));
                    //期末
                    dataTypeSet.add(String.valueOf(BizDataTypeEnum.Close.getValue()));
                    //借方
                    dataTypeSet.add(String.valueOf(BizDataTypeEnum.Debit.getValue()));
                    //贷方
                    dataTypeSet.add(String.valueOf(BizDataTypeEnum.Credit.getValue()));
                    break;
            }
        }
        //初始化
        dataTypeSet.add(String.valueOf(BizDataTypeEnum.Init.getValue()));

        //查询已有数据规则
        QFilter idFilter = new QFilter("id", "=", ruleId);
        // The rule is loaded through the cache. A rule that does not exist yields null.
        DynamicObject dataRule = BusinessDataServiceHelper.loadSingleFromCache("frm_recdatarule", selectors.toString(), new QFilter[] {idFilter});
        DynamicObject newDataRule = null;
        if (dataRule != null) {
            // Disabled entries and entries of unwanted data types are removed from the clone, not
            // from the loaded rule.
            newDataRule = (DynamicObject) (new CloneUtils(true, false)).clone(dataRule);
            DynamicObjectCollection cols = newDataRule.getDynamicObjectCollection("entryentity");
            Iterator<DynamicObject> ite = cols.iterator();
            DynamicObject entry = null;
            while (ite.hasNext()) {
                entry = ite.next();
                // Example: with DEBIT the kept data types are Debit and Init, so a Credit entry or
                // a disabled entry is removed.
                if (entry.getBoolean("disable") || !dataTypeSet.contains(entry.getString("datatype"))) {
                    ite.remove();
                }
            }
        }
        return newDataRule;
    }

    /**
     * Fallback order: a rule created by orgId, then one created by the plan's creating org, then
     * one created by the root org. Each must be enabled and belong to appId. Returns null when
     * none is found.
     */
    public static Long getRuleId(Object planId, String appId, Long orgId) {
        QFilter bizappFilter = new QFilter("bizapp", "=", appId);
        QFilter orgFilter = new QFilter("createorg", "=", orgId);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        String selectors = "id";
        DynamicObject dataRule = BusinessDataServiceHelper.loadSingleFromCache("frm_recdatarule", selectors, new QFilter[] {bizappFilter, orgFilter, enableFilter});
        // The plan step needs a planId and an enabled plan. Otherwise the search goes on to the
        // root org.
        if (dataRule == null && planId != null) {
            QFilter idFilter = new QFilter("id", "=", planId);
            DynamicObject plan = BusinessDataServiceHelper.loadSingleFromCache("frm_reconciliation_scheme", "createorg.id", new QFilter[] {idFilter, enableFilter});
            if (plan != null) {
                orgFilter = new QFilter("createorg", "=", plan.getLong("createorg.id"));
                dataRule = BusinessDataServiceHelper.loadSingleFromCache("frm_recdatarule", selectors, new QFilter[] {bizappFilter, orgFilter, enableFilter});
            }
        }
        if (dataRule == null) {
            // The root-org lookup runs whenever the earlier steps found nothing, including when
            // planId was null.
            orgFilter = new QFilter("createorg", "=", OrgUnitServiceHelper.getRootOrgId());
            dataRule = BusinessDataServiceHelper.loadSingleFromCache("frm_recdatarule", selectors, new QFilter[] {bizappFilter, orgFilter, enableFilter});
        }
        return dataRule == null ? null : dataRule.getLong("id");
    }

    /**
     * 获取业务维度描述 ,格式：维度名称:值1,值2;维度名称:值...
     */
    public static String getAssistDesc(Map<String, Map<String, String>> baseDataNameMap, Map<String, Set<String>> dataList) {
        // Builds "name:v1,v2;name:v3". Each dimension lists at most 21 distinct names followed by
        // "...". An empty value set is changed in place to {"0"}. baseDataNameMap must hold an
        // entry for every key of dataList.
        StringBuilder assistKey = new StringBuilder();
        Map<String, List<String>> assistMap = new HashMap<>(16);

        String name = null;
        for (Map.Entry<String, Set<String>> assist : dataList.entrySet()) {
            // The placeholder is added to the caller's set. A dimension with no data then shows
            // the name mapped to "0", or an empty name if there is none.
            if (assist.getValue().size() == 0) {
                //表示无档案数据
                assist.getValue().add("0");
            }

            for (String id : assist.getValue()) {
                name = baseDataNameMap.get(assist.getKey()).get(id);
                name = name == null ? "" : name;
                List<String> nameList = assistMap.get(assist.getKey());
                if (nameList == null) {
                    nameList = new ArrayList<>(10);
                    assistMap.put(assist.getKey(), nameList);
                }
                // Names are deduplicated per dimension, so different ids sharing one name appear
                // once. A missing name becomes an empty string and is deduplicated too.
                if (!nameList.contains(name)) {
                    nameList.add(name);
                }
            }
        }

        //根据维度实体名来获取名称
        Map<String, String> bizAssistNameMap = new HashMap<>(assistMap.size());
        //用于; 分隔，而不是全部,
        int assistIndex = 0;
        for (Map.Entry<String, List<String>> ety : assistMap.entrySet()) {
            if (assistIndex > 0) {
                assistKey.append(';');
            }
            // bizAssistNameMap is new for each call, so the display name is looked up once per
            // dimension.
            name = bizAssistNameMap.get(ety.getKey());
            if (name == null) {
                // Errors from metadata lookup are swallowed, and nothing is cached for that key.
                try {
                    name = EntityMetadataCache.getDataEntityType(ety.getKey()).getDisplayName().toString();
                    bizAssistNameMap.put(ety.getKey(), name);
                } catch (Throwable e) {
                    //实体不存在时不取实体名和缓存数据
                }
            }
            assistKey.append(name).append(':');
            int index = 0;
            // The loop variable holds display names from nameList, not ids.
            for (String id : ety.getValue()) {
                // Example: with 25 names, 21 are written separated by commas and then "..." is
                // appended.
                if (index > 20) {
                    assistKey.append('.').append('.').append('.');
                    break;
                }
                if (index > 0) {
                    assistKey.append(',');
                }
                assistKey.append(id);
                index++;
            }
            assistIndex++;
        }
        return assistKey.toString();
    }

    /**
     * 获取业务维度数据名称
     */
    public static Map<String, Map<String, String>> getBaseDataName(Map<String, Set<String>> baseDataMap, Long orgId) {
        // For each dimension, names are looked up by masterid first. Ids not found as masterids
        // are then looked up by id, so both master and version ids resolve. Example: id 11 whose
        // masterid is 10 finds nothing in the masterid pass. The id pass then finds it and stores
        // the name under both "10" and "11".
        Map<String, Map<String, String>> baseDataNameMap = new HashMap<>(16);
        Map<String, String> nameMap = null;
        //获取维度配置信息
        Map<String, String> dimConfigMap = getRecDimConfig(baseDataMap.keySet());

        for (Map.Entry<String, Set<String>> assist : baseDataMap.entrySet()) {
            Set<Long> ids = new HashSet<>(assist.getValue().size());
            for (String val : assist.getValue()) {
                ids.add(Long.parseLong(val));
            }
            // The "0" placeholder stands for no data and is not queried.
            ids.remove(0L);
            //基础资料
            QFilter idFilter = new QFilter("masterid", "in", ids);//考虑版本的分割
            nameMap = new HashMap<>(6);

            // A dimension with no configured display type shows the name field.
            String showType = dimConfigMap.get(assist.getKey());
            Set<Long> existIds = queryBaseDataName(assist.getKey(), showType, idFilter, nameMap, orgId);
            if (existIds != null) {
                ids.removeAll(existIds);
                if (ids.size() > 0) {
                    idFilter = new QFilter("id", "in", ids);//不存在的版本
                    queryBaseDataName(assist.getKey(), showType, idFilter, nameMap, orgId);
                }
            }
            baseDataNameMap.put(assist.getKey(), nameMap);
        }
        return baseDataNameMap;
    }

    /**
     * 获取基础资料的名称
     */
    private static Set<Long> queryBaseDataName(String entityKey, String showType, QFilter filter, Map<String, String> nameMap, Long orgId) {
        // Each row is stored under both its masterid and its id, as strings. The returned set
        // holds the masterids found, which the caller removes from its pending ids.
        Set<Long> idSet = new HashSet<>();
        // showtype
        // A: 编码
        // C: 编码+名称
        // D: 长编码
        // E: 全名
        // 其他: 名称
        DynamicObjectCollection collection = QueryServiceHelper.query(entityKey, getSelectFields(showType), new QFilter[] {filter});

        if (collection != null && collection.size() > 0) {
            String showName = "";
            for (DynamicObject dynamicObject : collection) {
                if ("A".equals(showType)) {
                    showName = dynamicObject.getString("number");
                } else if ("C".equals(showType)) {
                    showName = String.format("%s %s", dynamicObject.getString("number"), dynamicObject.getString("name"));
                } else if ("D".equals(showType)) {
                    showName = dynamicObject.getString("longnumber");
                } else if ("E".equals(showType)) {
                    showName = dynamicObject.getString("fullname");
                } else {
                    showName = dynamicObject.getString("name");
                }
                nameMap.put(dynamicObject.getString("masterid"), showName);
                nameMap.put(dynamicObject.getString("id"), showName);
                idSet.add(dynamicObject.getLong("masterid"));
            }
        }
        return idSet;
    }

    /**
     * Union per key. A key found only in the source is put in as the source set itself, while
     * merged keys get a new set.
     */
    public static void mergeBaseDataMap(Map<String, Set<String>> sourceMap, Map<String, Set<String>> targetMap) {
        // Example: merging source {a={"1"}} into target {a={"2"}, b={"3"}} leaves target {a={"1",
        // "2"}, b={"3"}}. The source map is not changed.
        sourceMap.forEach((k, v) -> {
            targetMap.merge(k, v, (v1, v2) -> {
                Set<String> set1 = new HashSet<>(v1);
                set1.addAll(v2);
                return new HashSet<>(set1);
            });
        });
    }

    /**
     * Merges source into target per key. When merging yields more than one value, zero is dropped,
     * so a placeholder never sits next to real values. For example, {"0"} with {"5"} gives {"5"},
     * and {"0"} with {"0"} stays {"0"}. A key found only in the source is put in as the source set
     * itself.
     */
    public static <T, E> void mergeAssistMap(Map<String, Set<T>> sourceMap, Map<String, Set<T>> targetMap, E zero) {
        sourceMap.forEach((k, v) -> {
            targetMap.merge(k, v, (v1, v2) -> {
                Set<T> set1 = new HashSet<>(v1);
                set1.addAll(v2);

                // 有其他值时不将zero合并到结果中
                if (set1.size() > 1) {
                    set1.remove(zero);
                }
                return new HashSet<>(set1);
            });
        });
    }

    public static Map<String, Set<Object>> mergeAssistStr(String sourceStr, String targetStr) {
        // Both strings are parsed with MapUtil.str2SetMap, and the source is merged into the
        // target with "0" as the placeholder. The returned map is the parsed target.
        Map<String, Set<Object>> sourceSetMap = MapUtil.str2SetMap(sourceStr);
        Map<String, Set<Object>> targetSetMap = MapUtil.str2SetMap(targetStr);
        mergeAssistMap(sourceSetMap, targetSetMap, "0");
        return targetSetMap;
    }

    /**
     * 获取基础资料的组织过滤条件
     */
    private static Map<String, QFilter> getBaseDataFilterMap(Set<String> keySet, Long orgId) {
        // Entities for which the platform gives no org filter are left out of the map.
        Map<String, QFilter> baseDataFilterMap = new HashMap<>(keySet.size());
        for (String entityName : keySet) {
            QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter(entityName, orgId);
            if (acctFilter != null) {
                baseDataFilterMap.put(entityName, acctFilter);
            }
        }
        return baseDataFilterMap;
    }

    //获取维度配置信息
    private static Map<String, String> getRecDimConfig(Set<String> entityKey) {
        Map<String, String> ret = new HashMap<>(16);
        if (entityKey == null || entityKey.isEmpty()) {
            return ret;
        }
        // The cache key joins the entity keys in set iteration order, so the same keys in another
        // order are cached separately. Dimensions with no enabled configuration are absent, and
        // callers then fall back to the name field.
        Object cacheKey = String.join(",", entityKey);
        return (Map<String, String>) ThreadCache.get(ThreadCacheKey.getDimConfigIdKey(cacheKey), () -> {
            QFilter dimFilter = new QFilter("recdimension", "in", entityKey);
            QFilter enableFilter = new QFilter("enable", "=", "1");
            try (DataSet ds = QueryServiceHelper.queryDataSet("ReconciliationUtil.getRecDimConfig", KEY_AI_DIMCONFIG, "recdimension,recdimshowtype", new QFilter[] {dimFilter, enableFilter},
                    null)) {
                Iterator<Row> iter = ds.iterator();
                Row row = null;
                while (iter.hasNext()) {
                    row = iter.next();
                    ret.put(row.getString("recdimension"), row.getString("recdimshowtype"));
                }
            }
            return ret;
        }, true);
    }

    /**
     * 根据展示类型获取查询字段
     */
    private static String getSelectFields(String showType) {
        // Example: "C" gives "id,masterid,number,name", and a null or unknown type gives
        // "id,masterid,name".
        StringBuilder sbRet = new StringBuilder("id,masterid,");
        if ("A".equals(showType)) {
            sbRet.append("number");
        } else if ("C".equals(showType)) {
            sbRet.append("number,name");
        } else if ("D".equals(showType)) {
            sbRet.append("longnumber");
        } else if ("E".equals(showType)) {
            sbRet.append("fullname");
        } else {
            sbRet.append("name");
        }
        return sbRet.toString();
    }

    /**
     * Collects every dimension id from the keys and queries names by id (not by masterid), per
     * entity. Ids must be numeric strings.
     */
    public static Map<String, Map<String, String>> getBaseDataName(Set<BizDataKey> bizKeys) {
        //使用id来查询，维度：维度值 集合，即维度实体名：id
        Map<String, Set<String>> assistMap = new HashMap<>(16);
        //临时
        Map<String, Set<String>> dimDataMap = null;
        Set<String> ids = null;
        // Ids of the same dimension from different keys are unioned, so each entity is queried
        // once.
        for (BizDataKey key : bizKeys) {
            dimDataMap = key.getDimDataMap();
            for (Map.Entry<String, Set<String>> entry : dimDataMap.entrySet()) {
                String dimEntity = entry.getKey();
                ids = assistMap.get(dimEntity);
                if (ids == null) {
                    ids = new HashSet<>();
                    assistMap.put(dimEntity, ids);
                }
                ids.addAll(dimDataMap.get(dimEntity));
            }
        }

        Map<String, Map<String, String>> baseDataNameMap = new HashMap<>(assistMap.size());
        Map<String, String> nameMap = null;
        //获取维度配置信息
        Map<String, String> dimConfigMap = getRecDimConfig(assistMap.keySet());

        for (Map.Entry<String, Set<String>> assist : assistMap.entrySet()) {
            Set<Long> assistIdSet = new HashSet<>(assist.getValue().size());
            Iterator<String> ite = assist.getValue().iterator();
            while (ite.hasNext()) {
                assistIdSet.add(Long.parseLong(ite.next()));
            }
            //基础数据查询条件
            QFilter idFilter = new QFilter("id", "in", assistIdSet);
            String showType = dimConfigMap.get(assist.getKey());
            //查询基础资料信息
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(assist.getKey(), assist.getKey(), getSelectFields(showType), new QFilter[] {idFilter}, null)) {
                Iterator<Row> childIte = dataSet.iterator();
                Row row = null;
                nameMap = new HashMap<>();
                String showName = "";
                while (childIte.hasNext()) {
                    row = childIte.next();
                    if ("A".equals(showType)) {
                        showName = row.getString("number");
                    } else if ("C".equals(showType)) {
                        showName = String.format("%s %s", row.getString("number"), row.getString("name"));
                    } else if ("D".equals(showType)) {
                        showName = row.getString("longnumber");
                    } else if ("E".equals(showType)) {
                        showName = row.getString("fullname");
                    } else {
                        showName = row.getString("name");
                    }
                    // Unlike the masterid-based overload, names are keyed only by the queried id.
                    nameMap.put(row.getString("id"), showName);
                }
                baseDataNameMap.put(assist.getKey(), nameMap);
            }
        }
        return baseDataNameMap;
    }

    public static BizReconPlanModel getPlanModel(Long bookTypeId, Long orgId, String appId, Long periodId, Long planDetailId) {
        //获取核算组织的当前版本的科目表(不分核算组织)
        Long acctTableId = AccountRefUtils.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
        logger.error(String.format("调用接口获取对应版本的科目表, %s, %s, %s, %s, %s", orgId, bookTypeId, periodId, acctTableId, appId));
        //方案id
        Long planId = getPlanModelId(bookTypeId, orgId, appId, acctTableId);
        // No matching plan yields null instead of an empty model.
        if (planId == null) {
            return null;
        }
        return ReconciliationUtil.getReconciliationPlanById(planId, periodId, acctTableId, orgId, planDetailId);
    }

    /**
     * 获取方案的Id
     */
    public static Long getPlanModelId(Long bookTypeId, Long orgId, String appId, Long acctTableId) {

        //1、优先以当前核算组织和账簿类型匹配
        //2、其次是以账簿类型匹配，找当前核算组织的下级
        //3、再次以账簿类型为空来匹配
        DynamicObject[] plans = getRecScheme(acctTableId, orgId, appId);
        // With no candidate plans, or a null array, no plan id is chosen.
        if (plans == null || plans.length == 0) {
            return null;
        }

        //优化匹配，获取最优方案Id
        return getOptimalPlanId(plans, orgId, bookTypeId);
    }

    /**
     * 获取最优方案Id
     */
    public static Long getOptimalPlanId(DynamicObject[] plans, Long orgId, Long bookTypeId) {
        // A plan created by orgId whose book type is empty or equals bookTypeId wins at once.
        // Failing that, the last plan from another org with a matching book type is used, then the
        // last plan from another org with no book type, then null. A plan of orgId with another
        // book type is passed over. Example: plans P1 (other org, book type 5) and P2 (other org,
        // none) with bookTypeId 5 give P1.
        Long planId = null;
        Long secondPlanId = null;
        Long thirdPlanId = null;
        DynamicObject bookType = null;
        for (DynamicObject plan : plans) {
            bookType = plan.getDynamicObject("booktype");
            if (orgId.equals(plan.getLong("createorg.id"))) {
                //local方案
                if (bookType == null || bookType.getLong("id") == bookTypeId.longValue()) {
                    planId = plan.getLong("id");
                    break;
                }
            } else if (bookType != null && bookType.getLong("id") == bookTypeId.longValue()) {
                //下级方案
                secondPlanId = plan.getLong("id");
            } else if (bookType == null) {
                //全部方案
                thirdPlanId = plan.getLong("id");
            }
        }
        if (planId == null) {
            if (secondPlanId != null) {
                //优选下级
                planId = secondPlanId;
            } else {
                planId = thirdPlanId;
            }
        }
        return planId;
    }

    /**
     * 获取共享的勾稽方案，不区分核算组织
     */
    public static DynamicObject[] getRecScheme(Long acctTableId, Long orgId, String appId) {

        // 当前的核算组织，无frm方案过滤条件时使用ai方案
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("frm_reconciliation_scheme", orgId);
        // When the platform gives an org filter for the frm scheme, frm schemes are searched.
        // Otherwise the ai scheme is searched. Both searches require an enabled scheme of appId on
        // acctTableId with bak false.
        if (orgFilter != null) {
            logger.info("frm-base-filter:" + orgFilter.toString());
            QFilter appFilter = new QFilter("bizapp", "=", appId);
            QFilter statusFilter = new QFilter("enable", "=", "1"); //是否启用
            QFilter acctTableFilter = new QFilter("accounttable", "=", acctTableId);
            QFilter bakFilter = new QFilter("bak", "=", false);
            return BusinessDataServiceHelper.load("frm_reconciliation_scheme", "id,createorg,booktype", new QFilter[] {acctTableFilter, orgFilter, statusFilter, appFilter, bakFilter}, null);
        } else {
            orgFilter = BaseDataServiceHelper.getBaseDataFilter("ai_reconciliation_scheme", orgId);
            logger.info("ai-base-filter:" + orgFilter.toString());
            QFilter appFilter = new QFilter("bizapp", "=", appId);
            QFilter statusFilter = new QFilter("enable", "=", "1"); //是否启用
            QFilter acctTableFilter = new QFilter("accounttable", "=", acctTableId);
            QFilter bakFilter = new QFilter("bak", "=", false);
            return BusinessDataServiceHelper.load("ai_reconciliation_scheme", "id,createorg,booktype", new QFilter[] {acctTableFilter, orgFilter, statusFilter, appFilter, bakFilter}, null);
        }
    }

    /**
     * 根据财务组织递归父级组织
     */
    public static void getOrgParentIds(Set<Long> orgIds, Set<Long> parentIds, String treeType) {
        // Recursively adds every ancestor in the tree type to parentIds. It stops when a level has
        // no parent above 0. The starting orgs themselves are not added.
        QFilter fOrg = new QFilter("org", "in", orgIds);
        QFilter fTreetype = new QFilter("view.treetype", "=", treeType);
        QFilter[] qFilters = {fTreetype, fOrg};
        Set<Long> curParentIds = new HashSet<>(12);
        // Example: if org 3 has parent 2, 2 has parent 1 and 1 has parent 0, parentIds gains {2,
        // 1} after three queries.
        try (DataSet ds = QueryServiceHelper.queryDataSet("getOrgParentId", ENTITY_BOS_STRUCTURE, "id,parent,parent.id", qFilters, null)) {
            for (Iterator<Row> rows = ds.iterator(); rows.hasNext();) {
                Row row = rows.next();
                Long parentId = row.getLong("parent.id");
                if (parentId != null && parentId > 0L) {
                    curParentIds.add(parentId);
                }
            }
            if (!curParentIds.isEmpty()) {
                parentIds.addAll(curParentIds);
                getOrgParentIds(curParentIds, parentIds, treeType);
            }
        }
    }

    /**
     * 正则处理公式取值条件，返回所有匹配内容
     */
    public static Set<String> resolveExpression(String content, String formulaPattern) {
        // With a lookbehind pattern only the text between the brackets is returned. Example:
        // "leaf['a','b'] + leaf['a','b']" with REGX_AI_LEAFPATTERM gives {"'a','b'"}, since
        // duplicates collapse. An invalid pattern is rethrown as a KDException.
        Set<String> ret = new HashSet<>(6);
        try {
            Pattern pattern = Pattern.compile(formulaPattern);
            Matcher matcher = pattern.matcher(content);
            while (matcher.find()) {
                ret.add(matcher.group());
            }
            return ret;
        } catch (Exception e) {
            logger.error(String.format("处理对账方案取数规则取值条件leaf|leafid函数出错，原因：%s", e));
            ErrorCode errCode =
                new ErrorCode("AI_HANDLE_LEAFMETHOD", ResManager.loadKDString("处理对账方案取数规则取值条件leaf|leafid函数出错", "ReconciliationUtil_0", "fi-ai-common", new Object[0]));
            throw new KDException(e, errCode, new Object[0]);
        }
    }

    /**
     * 根据id查询masterId
     */
    public static Long getBaseDataIdAndMasterIdMap(String entityName, String idStr) {
        // Returns 0 when idStr does not parse, parses to 0, or matches no record. Otherwise it
        // returns the masterid of the record with that id.
        Long masterId = 0L;
        Long id = 0L;
        try {
            id = Long.parseLong(idStr);
        } catch (Throwable e) {
            return 0L;
        }

        if (id == 0L) {
            return masterId;
        }

        QFilter idFilter = new QFilter("id", "=", id);
        Map<Object, DynamicObject> baseDataMap = BusinessDataServiceHelper.loadFromCache(entityName, "id,masterid", new QFilter[] {idFilter}, null);
        if (baseDataMap == null || baseDataMap.isEmpty()) {
            return masterId;
        }

        // The loop leaves the masterid of the last entry read.
        for (Map.Entry<Object, DynamicObject> ety : baseDataMap.entrySet()) {
            DynamicObject baseData = ety.getValue();
            masterId = baseData.getLong("masterid");
        }
        return masterId;
    }

    public static Set<String> getAppIds() {
        // Collects the app ids of bill form entities flagged for vouchers whose app has
        // deploystatus "2". The set removes the duplicates that the sorted load returns.
        QFilter modeltypeQfilter = new QFilter("modeltype", "=", "BillFormModel");
        QFilter voucherQfilter = new QFilter("voucher", "=", CheckBoxEnum.TRUE.getValue());
        QFilter appFilter = new QFilter("bizappid.deploystatus", "=", "2");
        DynamicObject[] entitys = BusinessDataServiceHelper.load("bos_entityobject", "bizappid.id", new QFilter[] {voucherQfilter, modeltypeQfilter, appFilter}, "bizappid.id");
        Set<String> appIds = new HashSet<>(entitys.length);
        for (DynamicObject entity : entitys) {
            appIds.add(entity.getString("bizappid.id"));
        }
        return appIds;
    }

    public static Set<Long> getAccountIdByMasterId(Set<Long> masterIdSet) {
        // A null or empty input returns an empty set without querying.
        Set<Long> accountIdSet = new HashSet<>(16);
        if (masterIdSet != null && masterIdSet.size() > 0) {
            QFilter masterIdFilter = new QFilter("masterid", "in", masterIdSet);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("getAccountIdByMasterId", "bd_accountview", "id", masterIdFilter.toArray(), null)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    accountIdSet.add(row.getLong("id"));
                }
            }
        }
        return accountIdSet;
    }

    /**
     * Expands the leaf accounts found to every version sharing their masterids.
     */
    public static void getDetailAccountId(Long orgId, Long accountTableId, Long periodId, Set<Long> accountIds, Set<Long> acctIdSet, Set<Long> acctMasterSet) {
        // initAccountInfo has to run first. It fills acctIdSet with leaf accounts and
        // acctMasterSet with their masterids, which the second step expands to every version.
        initAccountInfo(orgId, accountTableId, periodId, accountIds, acctIdSet, acctMasterSet);
        if (acctMasterSet.size() > 0) {
            Set<Long> accountIdByMasterId = getAccountIdByMasterId(acctMasterSet);
            if (accountIdByMasterId.size() > 0) {
                acctIdSet.addAll(accountIdByMasterId);
            }
        }
    }

    public static void initAccountInfo(Long orgId, Long acctTableId, Long periodId, Set<Long> accountIds, Set<Long> acctIdSet, Set<Long> acctMasterSet) {
        QFilter idFilter = new QFilter("id", "in", accountIds);
        // The DataSet stays open while the leaf lookup runs, since the call sits inside the try
        // block.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("initAccountInfo", "bd_accountview", "id,longnumber", idFilter.toArray(), null)) {
            Set<String> longNumberSet = new HashSet<>(5);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                longNumberSet.add(row.getString("longnumber"));
            }
            // 根据长编码获取当前科目表已有的明细科目id集合
            getLeafAccountByLongNumber(longNumberSet, periodId, orgId, acctTableId, acctIdSet, acctMasterSet);
        }
    }

    /**
     * Collects leaf accounts of the table that are valid on the period end date and in the org's
     * scope, and whose long number equals one of the given long numbers or starts with it plus
     * "_". A single long number is filtered in the query. Several are matched in memory against
     * every leaf of the table. For example, "1001" matches "1001_01" but not "10011". An empty set
     * matches nothing.
     */
    public static void getLeafAccountByLongNumber(Set<String> longNumberSet, Long periodId, Long orgId, Long acctTableId, Set<Long> acctIdSet, Set<Long> acctMasterSet) {
        //根据账簿的科目表，找到对应的科目Id
        QFilter tableFilter = new QFilter("accounttable", "=", acctTableId);
        QFilter periodIdFilter = new QFilter("id", "=", periodId);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate", new QFilter[] {periodIdFilter});
        // periodId has to match a period. Its end date picks the account versions in force.
        Date endDate = period.getDate("enddate");
        QFilter dateFilter = new QFilter("startdate", "<=", endDate).and(new QFilter("enddate", ">", endDate));
        QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        QFilter leafFilter = new QFilter("isleaf", "=", true);
        QFilter[] qFilters;
        DataSet dataSet;
        // Example: {"1001"} queries for "1001" itself or for long numbers starting with "1001_".
        // {"1001", "2001"} reads every leaf in scope for the table and matches them in the loop
        // below.
        if (longNumberSet.size() == 1) {
            QFilter longNumberFilter = new QFilter("longnumber", "like", longNumberSet.toArray(new String[0])[0] + "\\_%");
            longNumberFilter.or(new QFilter("longnumber", "=", longNumberSet.toArray(new String[0])[0]));
            qFilters = new QFilter[] {tableFilter, acctFilter, dateFilter, leafFilter, longNumberFilter};
            dataSet = QueryServiceHelper.queryDataSet("getLeafAccountByLongNumber_1", "bd_accountview", "id,masterid,longnumber", qFilters, "longnumber");
            while (dataSet.hasNext()) {
                Row leaf = dataSet.next();
                acctIdSet.add(leaf.getLong("id"));
                acctMasterSet.add(leaf.getLong("masterid"));
            }
        } else {
            qFilters = new QFilter[] {tableFilter, acctFilter, dateFilter, leafFilter};
            dataSet = QueryServiceHelper.queryDataSet("getLeafAccountByLongNumber_2", "bd_accountview", "id,masterid,longnumber", qFilters, "longnumber");
            String leafLongNumber = null;
            while (dataSet.hasNext()) {
                Row leaf = dataSet.next();
                leafLongNumber = leaf.getString("longnumber");
                // The exact test is case-sensitive, while the prefix test compares in lower case
                // with the English locale. A leaf matching several long numbers is added once,
                // since the targets are sets.
                for (String longNumber : longNumberSet) {
                    // 精确匹配或者以该长编码开头匹配
                    if (longNumber.equals(leafLongNumber) || leafLongNumber.toLowerCase(Locale.ENGLISH).startsWith(longNumber.toLowerCase(Locale.ENGLISH) + "_")) {
                        acctIdSet.add(leaf.getLong("id"));
                        acctMasterSet.add(leaf.getLong("masterid"));
                    }
                }
            }
        }
        // Both branches leave dataSet open until this point.
        dataSet.close();
    }

    /**
     * The first logger cached on the thread is returned from then on, and later arguments are
     * ignored.
     */
    public static FrmLogger initFrmLoggerCache(FrmLogger frmLogger) {
        return (FrmLogger) ThreadCache.get("init.frmlogger.cache", () -> {
            return frmLogger;
        });
    }
}
