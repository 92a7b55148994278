/*
 * Builds the parameters used to fetch business data for reconciliation from a data rule, its entry
 * rows and the shared common-filter settings. getDataRuleParam first prepares assist-dimension
 * filters from the optional detail model and picks the allowed business data types from the
 * reconciliation parameters. It then walks the rule's entry rows and groups the rows that pass its
 * checks into one BizDataParam per app, business object and common filter. Each kept row adds its
 * own source config with an amount expression, a bill filter and dimension field mappings.
 * getAllCommonFilter supplies the common-filter records that every kept row must reference.
 */
package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.constant.ReconciliationFormConstant;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;

public class ReconciliationParmUtil implements ReconciliationFormConstant {
    private static final Log logger = LogFactory.getLog(ReconciliationParmUtil.class);

    /**
     * Returns one BizDataParam per distinct app, business object and common filter, each holding
     * one source config per qualifying entry row. detailModel may be null; then currency ids, task
     * entry id and assist filters stay unset and every mapped dimension is kept. paramModel is
     * changed in place: a currency field mapping switches off local currency for all later rows
     * and for the caller. Throws KDException when a row is kept but local currency is off and no
     * currency field is mapped.
     */
    public static List<BizDataParam> getDataRuleParam(BizReconPlanDetailModel detailModel,
                                                      DynamicObject dataRule, Set<Long> amountTypes, ReconciliationParamModel paramModel,
                                                      Long orgId, ReconAmountTypeEnum reconAmountType) {
        List<BizDataParam> params = new ArrayList<>();
        Map<String, BizDataParam> paramMap = new HashMap<>();
        Map<String, List<String>> param2Config = new HashMap<>();
        // Loaded once for the whole call; rows whose common filter id is not in this map are
        // skipped.
        Map<Object, DynamicObject> commonFilterMap = getAllCommonFilter();
        String uniqueKey = null;
        String appId = null;
        String appNumber = null;
        String entity = null;
        Integer dataType = null;
        Long amountType = null;
        DynamicObjectCollection entrys = null;
        DynamicObject entryInfo = null;
        BizDataParam bizParam = null;
        Long commonFilterId = null;
        DynamicObject commonFilterInfo = null;
        String itemClassType = null;
        String uniqueEntity = null;
        List<String> uniqueList = null;




        // Maps entity key to tree ids from the detail model, then entity key to all leaf ids under
        // those ids; the leaf sets become the default assist id filter of each new parameter.
        Map<String, Set<String>> bizAssistMap = new HashMap<>();
        Map<String, Set<Long>> bizLeafAssistMap = new HashMap<>();
        // Dimension entities the detail model asks for; they limit which field mappings reach each
        // source config.
        Set<String> dimEntitys = new HashSet<>();
        // Maps entity key to the ids of records that match that entity's stored condition.
        Map<String, Set<Object>> bizAssistIdSetMap = new HashMap<>(6);
        if (detailModel != null) {
            if (detailModel.getBizAssistMap() != null && detailModel.getBizAssistMap().size() > 0) {
                Set<String> ids = null;
                for (Map.Entry<String, Set<String>> bizAssist : detailModel.getBizAssistMap().entrySet()) {
                    ids = bizAssistMap.get(bizAssist.getKey());
                    if (bizAssist.getValue() != null) {
                        if (ids == null) {
                            bizAssistMap.put(bizAssist.getKey(), bizAssist.getValue());
                        } else {
                            ids.addAll(bizAssist.getValue());
                            bizAssistMap.put(bizAssist.getKey(), ids);
                        }
                    }
                }
                Set<Long> treeIds = null;
                Set<Long> allLeafs = null;
                Map<Long, Set<Long>> leafMap = null;
                for (Map.Entry<String, Set<String>> assist : bizAssistMap.entrySet()) {
                    treeIds = new HashSet<>(assist.getValue().size());
                    for (String treeId : assist.getValue()) {
                        // Tree ids arrive as strings and must be numeric, otherwise Long.parseLong
                        // throws NumberFormatException.
                        treeIds.add(Long.parseLong(treeId));
                    }
                    // The returned map is flattened: the union of all its value sets is kept as
                    // the entity's leaf ids.
                    leafMap = ReconciliationUtil.getLeafs(assist.getKey(), treeIds);
                    allLeafs = new HashSet<>();
                    for (Map.Entry<Long, Set<Long>> leafs : leafMap.entrySet()) {
                        allLeafs.addAll(leafs.getValue());
                    }
                    bizLeafAssistMap.put(assist.getKey(), allLeafs);
                }
            }

            // Assist-accounting types join the assist entity keys here, so both kinds of dimension
            // get past the mapping check further down.
            dimEntitys.addAll(detailModel.getBizAssistMap().keySet());
            dimEntitys.addAll(detailModel.getAssistAcctTypeList());

            Map<String, String> bizAssist = detailModel.getBizAssist();
            if (!CollectionUtils.isEmpty(bizAssist)) {
                for (Map.Entry<String, String> entry : bizAssist.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // Blank conditions are skipped, so that entity gets no entry in
                    // bizAssistIdSetMap.
                    if (value != null && !value.trim().isEmpty()) {
                        CRCondition crCondition = SerializationUtils.fromJsonString(value, CRCondition.class);
                        // The JSON condition becomes a full formula against the entity's metadata
                        // and is run as a query; only the matching ids are kept.
                        String expression = crCondition.buildFullFormula(EntityMetadataCache.getDataEntityType(key));
                        QFilter filter = QFilter.of(expression);
                        DynamicObjectCollection objs = QueryServiceHelper.query(key, "id", filter.toArray());
                        Set<Object> ids = new HashSet<>(objs.size());
                        for (DynamicObject obj : objs) {
					    ids.add(obj.get("id"));
                        }
						bizAssistIdSetMap.put(key, ids);
                    }
                }
            }
        }
        Set<Integer> dataTypes = null;

        // Init runs use the init types. Otherwise detail runs and close-period runs each take the
        // types allowed for the reconciliation amount type, and a clicked detail item can narrow
        // the set further.
        if (paramModel.isInit()) {
            dataTypes = BizDataTypeEnum.getInitTypes();
        } else {
            if (DataTypeEnum.Detail == paramModel.getDataType()) {
                dataTypes = BizDataTypeEnum.getDetailTypesByReconAmountType(reconAmountType);
            } else {
                dataTypes = BizDataTypeEnum.getClosePeriodTypesByReconAmountType(reconAmountType);
            }
        }
        if (paramModel.getDetailTypeEnum() != null) {
            dataTypes = BizDataTypeEnum.filterDataTypeByClickItem(paramModel.getDetailTypeEnum(), dataTypes);
        }

        appId = dataRule.getString("bizapp.id");


        appNumber = dataRule.getString("bizapp.number");
        entrys = dataRule.getDynamicObjectCollection("entryentity");
	
    // 是否要过滤固定资产拆分（合并明细）行 
        boolean needSpFilter = "83bfebc800001aac".equals(appId);
		// The switch is only read when the rule's app id equals the literal above. It comes from
		// the org's app parameter, and a missing value counts as false, not as the true default.
		boolean faDepreBySum = true;
		if(needSpFilter){
			AppParam param = new AppParam(appId, "10", orgId, 0L);
			Object faParam = SystemParamServiceHelper.loadAppParameterFromCache(param, "isuse_depredetail");
			faDepreBySum =  faParam==null? false:Boolean.parseBoolean(faParam.toString());			
		}
		
        for (Iterator<DynamicObject> iterator = entrys.iterator(); iterator.hasNext();) {
            entryInfo = iterator.next();
            entity = entryInfo.getString("bizobj.id");
            
		    if( "fa_depre_sum".equalsIgnoreCase(entity) && needSpFilter ){
					// "totalsplitamount" contains "splitamount", so rule_SplitDetail is true
					// whenever rule_SplitSum is. With the switch on, a tag like "splitamount"
					// alone is skipped and a "totalsplitamount" tag is kept; with it off, any tag
					// containing "totalsplitamount" is skipped.
					boolean rule_SplitSum =  entryInfo.getString("amount_tag").indexOf("totalsplitamount") > -1;
					boolean rule_SplitDetail =  entryInfo.getString("amount_tag").indexOf("splitamount") > -1;
					if((faDepreBySum && !rule_SplitSum && rule_SplitDetail) ||(!faDepreBySum && rule_SplitSum && rule_SplitDetail) ){						
						continue;
					}			  
		    }

            // A row is kept only if its data type is in the allowed set and its amount type is in
            // the caller's amountTypes.
            dataType = entryInfo.getInt("datatype");
            if (!dataTypes.contains(dataType)) {
                continue;
            }
            amountType = entryInfo.getLong("amttype.id");
            if (!amountTypes.contains(amountType)) {
                continue;
            }
            commonFilterId = entryInfo.getLong("commonfilter.id");
            // uniqueEntity groups rows into one parameter; uniqueKey also carries data type and
            // amount type and is recorded per group in param2Config. Both are plain
            // concatenations, e.g. app "A", entity "E" and filter 5 give "AE5".
            uniqueEntity = appId + entity + commonFilterId;
            uniqueKey = appId + entity + dataType + amountType + commonFilterId;
            commonFilterInfo = commonFilterMap.get(commonFilterId);
            if (commonFilterInfo == null) {
                continue;
            }
            bizParam = paramMap.get(uniqueEntity);
            // The first row of a group creates the parameter and fixes its currency ids,
            // ignore-empty flag and assist id filter; later rows of the group reuse it.
            if (bizParam == null) {
                bizParam = new BizDataParam();
                bizParam.setCurrencyIds(detailModel == null ? null : detailModel.getCurrencyIds());
                bizParam.setIgnoreEmpty(detailModel == null ? false : detailModel.isIgnoreEmpty());
                paramMap.put(uniqueEntity, bizParam);
                String detailAssist = paramModel.getAssist();
                // An assist JSON string on paramModel replaces the leaf sets from the detail model
                // entirely.
                if (StringUtils.isNotEmpty(detailAssist)) {
                    bizParam.setAssIdSetMap(
                            (Map<String, Set<Object>>) SerializationUtils.fromJsonString(paramModel.getAssist(), Map.class));
                } else {
                    // Each entity's leaf ids are copied into a new Set<Object> for the parameter.
                    Map<String, Set<Object>> leafIdSetMap = new HashMap<>(bizLeafAssistMap.size());
                    Set<Object> leafIds = null;
                    for (Map.Entry<String, Set<Long>> assist : bizLeafAssistMap.entrySet()) {
                        leafIds = new HashSet<>();
                        leafIds.addAll(assist.getValue());
                        leafIdSetMap.put(assist.getKey(), leafIds);
                    }
                    bizParam.setAssIdSetMap(leafIdSetMap);
                }
            }
            // Set on every kept row, each time with the same map built before the loop.
            bizParam.setBizAssistIdSetMap(bizAssistIdSetMap);
            uniqueList = param2Config.get(uniqueEntity);
            if (uniqueList == null) {
                uniqueList = new ArrayList<>();
                param2Config.put(uniqueEntity, uniqueList);
            }
            uniqueList.add(uniqueKey);
            // These setters run for every kept row and overwrite earlier values; within a group
            // the app, entity, common filter and paramModel are the same, so the values match.
            bizParam.setInit(paramModel.isInit());
            bizParam.setDataType(paramModel.getDataType());
            bizParam.setAcctBookTypeID(paramModel.getBookTypeId());
            bizParam.setAppNumber(appNumber);
            bizParam.setBizOrgField(commonFilterInfo.getString("bizorg"));
            bizParam.setEntityKey(entity);
            bizParam.setPeriodid(paramModel.getPeriodId());
            // Each kept row gets its own source config on the shared parameter, carrying the row's
            // amount expression, amount type, task size and rule entry id.
            BizDataSourceConfig dynConfig = new BizDataSourceConfig();
            bizParam.addSourceConfig(dynConfig);
            dynConfig.setTaskEntryId(detailModel == null ? null : detailModel.getTaskEntryId());
			
            dynConfig.setBizDateField(commonFilterInfo.getString("bizdate"));
            
            dynConfig.setPeriodField(commonFilterInfo.getString("period"));
            dynConfig.setTaskSize(entryInfo.getInt("tasksize"));
            dynConfig.setAmountExp(entryInfo.getString("amount_tag"));
            dynConfig.setAmountTypeID(entryInfo.getLong("amttype.id"));
            dynConfig.setRuleEntryId(entryInfo.getLong("id"));
            CRCondition crCondition = null;
            String exp = entryInfo.getString("datafilter_tag");

            // Without a stored filter an empty condition is used, so the item-class and currency
            // clauses below can still be attached.
            if (StringUtils.isNotEmpty(exp)) {
                crCondition = SerializationUtils.fromJsonString(exp, CRCondition.class);
            } else {
                crCondition = new CRCondition();
            }
            itemClassType = commonFilterInfo.getString("itemclasstype");
            if (StringUtils.isNotEmpty(itemClassType)) {
                // itemclasstype has the form field:value and needs a colon, since both halves are
                // read. For "f:v" the map gets v -> f and the filter gains f='v'.
                String[] itemClass = itemClassType.split(":");
                Map<String, String> itemClassTypeMap = new HashMap<>();
                itemClassTypeMap.put(itemClass[1], itemClass[0]);
                dynConfig.setItemClassType(itemClassTypeMap);
                exp = crCondition.getExpression();
                // An expression-based condition gets the clause appended with "and"; otherwise the
                // clause becomes the first filter row, and the condition and row list are created
                // when absent.
                if (StringUtils.isNotEmpty(exp)) {
                    exp += " and " + itemClass[0] + "='" + itemClass[1] + "'";
                    crCondition.setExpression(exp);
                } else {
                    SimpleFilterRow filterRow = new SimpleFilterRow();
                    filterRow.setFieldName(itemClass[0]);
                    filterRow.setCompareType("=");
                    FilterValue filterValue = new FilterValue();
                    filterValue.setValue(itemClass[1]);
                    List<FilterValue> filterValues = new ArrayList<>(1);
                    filterValues.add(filterValue);
                    filterRow.setValue(filterValues);
                    filterRow.setLogic("and");
                    FilterCondition cond = crCondition.getFilterCondition();
                    if (cond == null) {
                        cond = new FilterCondition();
                        crCondition.setFilterCondition(cond);
                    }
                    List<SimpleFilterRow> rows = cond.getFilterRow();
                    if (rows == null) {
                        rows = new ArrayList<>();
                        cond.setFilterRow(rows);
                    }
                    rows.add(0, filterRow);
                }
            }
            dynConfig.setBillFilter(crCondition);
            dynConfig.setType(BizDataTypeEnum.getEnum(entryInfo.getInt("datatype")));
            DynamicObject dimObject = null;
            // Only the first row of the common filter's entry entity supplies field names. Each
            // fieldmapentry row gives a dimension entity and the key of the column in that row
            // that holds the business field.
            DynamicObjectCollection propEntrys = commonFilterInfo.getDynamicObjectCollection("entryentity");
            if (propEntrys.size() > 0) {
                DynamicObject entryEntity = propEntrys.get(0);
                DynamicObjectCollection dimProps = commonFilterInfo.getDynamicObjectCollection("fieldmapentry");
                String entityId = null;
                String prop = null;
                for(Iterator<DynamicObject> dimPropIterator = dimProps.iterator();dimPropIterator.hasNext();) {
                    dimObject = dimPropIterator.next();
                    entityId = dimObject.getString("entityid");
                    // A currency mapping sets the parameter's currency field and turns off local
                    // currency on paramModel, which then stays off for all later rows.
                    if ("bd_currency".equalsIgnoreCase(entityId)) {
                        paramModel.setLocalCurrency(false);
                        bizParam.setCurrencyField(entryEntity.getString(dimObject.getString("fieldkey")));
                        continue;
                    }
                    // With a detail model, mappings for entities it did not ask for are dropped.
                    if (detailModel!=null && !dimEntitys.contains(entityId)) {
                        continue;
                    }
                    prop = entryEntity.getString(dimObject.getString("fieldkey"));
                    dynConfig.getDimPropMap().put(entityId, prop);
                    // Each dimension is stored both as the field and as its masterid subfield,
                    // e.g. "org" and "org.masterid".
                    dynConfig.getDimPropMasterIdMap().put(entityId, prop + ".masterid");
                }
            }
            if (paramModel.isLocalCurrency()) {
                String fieldName = bizParam.getCurrencyField();
                // A currency clause field=currency is added only when a currency field is known
                // and the currency id is not 0.
                if (StringUtils.isNotEmpty(fieldName) && paramModel.getCurrency() != 0) {
                    exp = crCondition.getExpression();
                    if (StringUtils.isNotEmpty(exp)) {
                        exp += " and " + fieldName + "=" + paramModel.getCurrency() + " ";
                        crCondition.setExpression(exp);
                    } else {
                        // With no expression, an existing filter condition gets the clause as its
                        // first row; with neither, the clause becomes the whole expression.
                        if (crCondition.getFilterCondition() != null) {
                            SimpleFilterRow filterRow = new SimpleFilterRow();
                            filterRow.setFieldName(fieldName);
                            filterRow.setCompareType("=");
                            FilterValue filterValue = new FilterValue();
                            filterValue.setValue(paramModel.getCurrency().toString());
                            List<FilterValue> filterValues = new ArrayList<>(1);
                            filterValues.add(filterValue);
                            filterRow.setValue(filterValues);
                            filterRow.setLogic("and");
                            crCondition.getFilterCondition().getFilterRow().add(0, filterRow);
                        } else {
                            exp = fieldName + "=" + paramModel.getCurrency() + " ";
                            crCondition.setExpression(exp);
                        }
                    }
                }
            } else {
                // With local currency off, a currency field is required; the message names the
                // rule's name and number, the row's data type and its business object.
                if (bizParam.getCurrencyField() == null) {

                    String dataRuleName = dataRule.getLocaleString("name").getLocaleValue();
                    String dataRuleNumber = dataRule.getString("number");
                    String bizObjName = entryInfo.getLocaleString("bizobj.name").getLocaleValue();
                    String datatype = BizDataTypeEnum.getEnum(entryInfo.getInt("datatype")).getName();
                    String msg = String.format(ResManager.loadKDString("[名称:编码]为[%1$s:%2$s]的取数规则，取数类型为[%3$s]，业务对象为[%4$s]的分录行，通用设置未配置币别", "ReconciliationParmUtil_0", "fi-frm-common", new Object[0]), dataRuleName, dataRuleNumber, datatype, bizObjName);
					throw new KDException(msg);
                }

            }

        }
        // Parameters come out in HashMap order, not in entry row order.
        params.addAll(paramMap.values());
        return params;
    }

    /**
     * Loads every common-filter record from the cache with no filter, keyed by id, with only the
     * fields getDataRuleParam reads.
     */
    private static Map<Object, DynamicObject> getAllCommonFilter() {
        final StringBuilder selectors = new StringBuilder();
        selectors.append("bizobj.id,period,bizdate,bizorg,assist,itemclasstype");
        // Loads columns basedata0 to basedata7 of the entry entity; getDataRuleParam reads
        // dimension field names from that row by fieldmapentry key.
        for (int i = 0; i < 8; i++) {
            selectors.append(",");
            selectors.append("entryentity.basedata").append(i);
        }
        selectors.append(',').append("fieldmapentry").append('.').append("fieldkey");
        selectors.append(',').append("fieldmapentry").append('.').append("entityid");
        return BusinessDataServiceHelper.loadFromCache("frm_rec_common_filter", selectors.toString(), null);
    }

}
