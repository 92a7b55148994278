/*
 * Runs a reconciliation data preview for one business object and rule entry, and shows the result
 * rows in a grid built on the client. The opener passes the plan context as custom parameters, and
 * beforeBindData copies them into the org, book type, period, app and filter fields. It also
 * caches the parameter model JSON in the page cache, which exec later reads back through
 * getParamModel, so binding must happen before any query. Two conditions are edited in a modal
 * frm_condition form and stored as JSON in the datafilter_tag and diffdatafilter_tag fields. exec
 * applies the data filter to the first source config, and selectBills turns the difference filter
 * into a QFilter passed to the preview handler.
 */
package kd.fi.frm.formplugin;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.Expression;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.ReturnData;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.util.DateUtil;
import kd.fi.frm.common.util.EntityFieldTreeOption;
import kd.fi.frm.common.util.EntityFieldTreeResult;
import kd.fi.frm.common.util.EntityTreeUtil;
import kd.fi.frm.common.util.ExpressionType;
import kd.fi.frm.common.util.ReconciliationParmUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.mservice.bizdata.BizDataService;
import kd.fi.frm.mservice.bizdata.BizDataServicePreviewHandler;
import kd.fi.frm.mservice.bizdata.BizDataServicePreviewHandler.Column;

/**
 * 对账预览(预览)
 * 
 */
public class ReconciliationPreviewFormPlugin extends AbstractFormPlugin {

    // 取数过滤条件
    private static final String DATA_FILTER_DESC = "datafilterdesc";
    /**
     * Used both as a model field prefix (DATA_FILTER + "_tag" holds the CRCondition JSON) and as
     * the close-callback action id that routes the editor's result back.
     */
    private static final String DATA_FILTER = "datafilter";
    // 差异过滤条件
    private static final String DIFF_DATA_FILTER_DESC = "diffdatafilterdesc";
    private static final String DIFF_DATA_FILTER = "diffdatafilter";
    /**
     * Custom parameter and field key for the description of the amount expression, which
     * beforeBindData copies into the form.
     */
    public static final String AMOUNT_DESC = "amountdesc";
    /**
     * Custom parameter holding the amount expression that exec hands to the preview handler.
     */
    public static final String AMOUNT = "amount";

    // 源表头取数实体标识
    private static final String BIZ_OBJ = "bizobj";
    // grid field
    private static final String TABLE_KEY_ENTRYENTITY = "entryentity";
    /**
     * Data index of the sequence column, which getDataIndex places at position 1, right after the
     * hidden rk column.
     */
    private static final String FSEQ_NAME = "fseq";

    /**
     * Page size reported to the grid; setGridData sends all rows at once with isSplitPage false,
     * so this only drives the page count.
     */
    private static final int PAGE_ROW = 50;

    // key
    public static final String KEY_ORG = "org";
    private static final String KEY_BOOKTYPE = "booktype";
    private static final String KEY_PERIODTYPE = "periodtype";
    public static final String KEY_CURRENCY = "currency";
    public static final String KEY_PERIOD = "period";
    private static final String KEY_APP = "bizapp";
    // 实体
    private static final String ENTITY_GL_ACCOUNTBOOK = "gl_accountbook";

    /**
     * Key for the JSON ReconciliationParamModel, used both as a custom parameter name and as the
     * page cache key read by getParamModel.
     */
    public static final String MODEL = "model";

    /**
     * Lazy group so each DATE('...') literal matches on its own: in "DATE('x') or DATE('y')" the
     * groups are x and y, not one span covering both literals.
     */
    private static final String EXPR_DATE_REGEX = "DATE\\('(.+?)'\\)";
    private static final Pattern EXPR_DATE_PATTERN = Pattern.compile(EXPR_DATE_REGEX);

    /**
     * Toolbar items start a preview, and clicks on the two description fields open the condition
     * editor for the matching filter.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[] {"toolbarap"});
        this.addClickListeners(new String[] {DATA_FILTER_DESC, DIFF_DATA_FILTER_DESC});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Query all runs the preview without a difference filter, while analyze difference first
        // builds that filter from the saved condition.
        if ("bar_queryall".equals(itemKey)) {
            this.exec(null);
        } else if ("bar_analyzediff".equals(itemKey)) {
            this.selectBills();
        }
    }

    /*
     * 选择分析差异单据
     */
    private void selectBills() {
        // Turns the saved difference condition into a QFilter and runs the preview with it; with
        // no saved condition it only shows a tip and runs nothing.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String entityName = (String)formShowParameter.getCustomParam(BIZ_OBJ);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        // A cleared description also drops the stored condition JSON, so blanking the text field
        // means no difference filter.
        if (ObjectUtils.isEmpty(this.getModel().getValue(DIFF_DATA_FILTER_DESC))) {
            this.getModel().setValue(DIFF_DATA_FILTER + "_tag", null);
        }
        QFilter billFilter = null;
        String conditionJson = (String)this.getModel().getValue(DIFF_DATA_FILTER + "_tag");
        if (!StringUtils.isEmpty(conditionJson)) {
            CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
            FilterCondition filterCondition = condition.getFilterCondition();
            List<SimpleFilterRow> rows = filterCondition.getFilterRow();
            if (rows != null) {
                String fieldName = null;
                IDataEntityProperty prop = null;
                for (SimpleFilterRow each : rows) {
                    if (each == null) {
                        continue;
                    }
                    // Only the first segment of a dotted name is looked up. For "q_basedata.id" on
                    // an entry named entryentity, getFieldName gives "entryentity.q_basedata" and
                    // the loop below appends ".id". Rows whose first segment is not a property of
                    // the entity keep their name.
                    fieldName = each.getFieldName();//q_basedata.id
                    String[] names=fieldName.split("\\.");
                    fieldName = names[0];
                    prop = mainEntityType.findProperty(fieldName);
                    if (prop != null) {
                        fieldName = getFieldName(prop.getParent(), mainEntityType.getName(), fieldName);
                        StringBuilder fieldNameBuilder = new StringBuilder(fieldName); 
                        for(int i=1;i<names.length;i++) {
                        	fieldNameBuilder.append('.');
                            fieldNameBuilder.append(names[i]);
                        }
                        each.setFieldName(fieldNameBuilder.toString());
                    }
                }
            }
            // The formula is built after the renaming, so it carries entry-qualified names. Leaf
            // placeholders are expanded first, and a QFilter is built only if non-blank text
            // remains.
            String expression = condition.buildFullFormula(mainEntityType);
            if (StringUtils.isNotBlank(expression)) {
                expression = this.dealLeafFormular(expression);
                if (expression != null && StringUtils.isNotBlank(expression)) {
                    billFilter = this.dealConFormular(expression);
                }
            }
            // billFilter is still null when the formula is blank, and the preview then runs
            // without a difference restriction.
            this.exec(billFilter);
        } else {
            this.getView().showTipNotification(
                ResManager.loadKDString("请录入差异分析过滤。", "ReconciliationPreviewFormPlugin_16", "fi-frm-formplugin", new Object[0]));
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        // The base key (datafilter or diffdatafilter) is passed on so it can serve as the editor's
        // action id.
        String key = control.getKey();
        switch (key) {
            case DATA_FILTER_DESC:
                this.showConditionForm(DATA_FILTER);
                break;
            case DIFF_DATA_FILTER_DESC:
                this.showConditionForm(DIFF_DATA_FILTER);
                break;
            default:
                break;
        }
    }

    /*
     * 打开过滤录入界面
     */
    private void showConditionForm(String key) {
        // Builds the editor's field tree from the header only, since entry entities are not read.
        // It adds a synthetic period node whose ids (con_period, con_startdate and so on) are the
        // placeholders that dealConFormular later substitutes, so renaming a node id needs the
        // same change there.
        if (ObjectUtils.isEmpty(this.getModel().getValue(key + "desc"))) {
            this.getModel().setValue(key + "_tag", null);
        }
        String conditionJson = (String)this.getModel().getValue(key + "_TAG");
        String entityName = (String)this.getView().getFormShowParameter().getCustomParam(BIZ_OBJ);
        BillEntityType billEntityType = (BillEntityType)EntityMetadataCache.getDataEntityType(entityName);
        EntityFieldTreeOption option = EntityFieldTreeOption.create();
        option.setEntityType(billEntityType);
        option.setReadEntryEntity(false);
        option.setExprType(ExpressionType.Condition);
        option.setFieldType(null);

        EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
        // The root id is added to the non-field list sent to the editor, together with the
        // non-field ids from the tree result.
        TreeNode rootNode = new TreeNode("", "root", "");

        TreeNode conPeriodNode = new TreeNode("String", "con_period",
            ResManager.loadKDString("对账期间", "ReconciliationPreviewFormPlugin_6", "fi-ai-formplugin", new Object[0]));
        TreeNode conPeriodStart = new TreeNode("String", "con_startdate",
            ResManager.loadKDString("开始日期", "ReconciliationPreviewFormPlugin_7", "fi-ai-formplugin", new Object[0]));
        TreeNode conPeriodEnd = new TreeNode("String", "con_enddata",
            ResManager.loadKDString("结束日期", "ReconciliationPreviewFormPlugin_8", "fi-ai-formplugin", new Object[0]));
        TreeNode conPeriodYear = new TreeNode("String", "con_period_year",
            ResManager.loadKDString("会计年度", "ReconciliationPreviewFormPlugin_9", "fi-ai-formplugin", new Object[0]));
        TreeNode conPeriodMonth = new TreeNode("String", "con_period_number",
            ResManager.loadKDString("期间数", "ReconciliationPreviewFormPlugin_10", "fi-ai-formplugin", new Object[0]));
        TreeNode prePeriodEndDate = new TreeNode("String", "con_preperiod_enddate",
            ResManager.loadKDString("上一期间最后一天", "ReconciliationPreviewFormPlugin_5", "fi-frm-formplugin", new Object[0]));
        conPeriodNode.addChild(conPeriodStart);
        conPeriodNode.addChild(conPeriodEnd);
        conPeriodNode.addChild(conPeriodYear);
        conPeriodNode.addChild(conPeriodMonth);
        conPeriodNode.addChild(prePeriodEndDate);
        rootNode.addChild(conPeriodNode);

        // The bill field tree is attached under the root after the period node, so the period
        // variables appear first.
        TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
        rootNode.addChild(tree);
        rootNode.setIsOpened(Boolean.valueOf(true));
        result.getNonFields().add("root");

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("frm_condition");

        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("functiontypes", conditionJson);
        String srcFormNumber = (String)this.getView().getFormShowParameter().getCustomParam(BIZ_OBJ);
        showParameter.getCustomParams().put("entitynumber", srcFormNumber);

        String fieldNodes = SerializationUtils.toJsonString(rootNode);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        showParameter.getCustomParams().put("treeViewRootVisible", Boolean.FALSE);
        showParameter.setCustomParam("nonFields", SerializationUtils.toJsonString(result.getNonFields()));

        // The function type XML is serialized once per page and kept in the page cache for later
        // editor opens. This put under functiontypes replaces the value set earlier under the same
        // key.
        String funcsXML = this.getPageCache().get("functiontypes");
        if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = DapFunctionTypes.get();
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            this.getPageCache().put("functiontypes", funcsXML);
        }

        showParameter.getCustomParams().put("functiontypes", funcsXML);
        // The base key as action id lets closedCallBack tell which of the two filters the editor
        // was editing.
        showParameter.setCloseCallBack(new CloseCallBack(this, key));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (DATA_FILTER.equals(e.getActionId())) {
            this.receiveExpressionSet(e, DATA_FILTER, DATA_FILTER_DESC, 0);
        } else if (DIFF_DATA_FILTER.equals(e.getActionId())) {
            this.receiveExpressionSet(e, DIFF_DATA_FILTER, DIFF_DATA_FILTER_DESC, 0);
        }
    }

    /**
     * 公式处理
     */
    private String dealLeafFormular(String expr) {
        // The leafid[ pass runs before the leaf[ pass; an expression with neither prefix is
        // returned unchanged.
        if(expr != null && expr.indexOf("leafid[") > -1) {
            expr = this.dealAllLeafIdFilter(expr);
        }
        if(expr != null && expr.indexOf("leaf[") > -1) {
            expr = this.dealAllLeafFilter(expr);
        }
        return expr;
    }

    private String dealAllLeafFilter(String expression) {
        // For each leaf[...] argument list, the first item is an entity number and the rest are
        // record numbers with quotes stripped. Ids of those records are fetched, their leaf
        // descendants are collected with getLeafs, and the leaves' numbers are queried. The
        // placeholder is then replaced by a quoted, comma-separated list of those numbers.
        Set<String> paramSet = ReconciliationUtil.resolveExpression(expression, ReconciliationUtil.REGX_AI_LEAFPATTERM);
        Iterator<String> iter = paramSet.iterator();
        while(iter != null && iter.hasNext()) {
            String leafArgs = iter.next();
            String[] items = StringUtils.split(leafArgs, ",");
            Set<String> numbers = new HashSet<>(items.length - 1);
            for(int i = 1;i < items.length;i++) {
                if(items[i].contains("'")) {
                    items[i] = items[i].replaceAll("'", "");
                }
                numbers.add(items[i]);
            }
            QFilter filter = new QFilter("number", "in", numbers);
            if(items[0].contains("'")) {
                items[0] = items[0].replaceAll("'", "");
            }
            // Finds the primary keys of the named records; their ids are the parents whose leaves
            // are collected next.
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys(items[0], new QFilter[] {filter}, null, -1);
            Set<Long> parentIds = new HashSet<>(ids.size());
            for(Object id : ids) {
                parentIds.add(Long.parseLong(id.toString()));
            }
            Map<Long,Set<Long>> leafIds = ReconciliationUtil.getLeafs(items[0],parentIds);
            Set<Long> allLeafIds = new HashSet<>();
            for(Set<Long> leaf : leafIds.values()) {
                allLeafIds.addAll(leaf);
            }

            DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), items[0], "number",
                new QFilter[] {new QFilter("id", "in", allLeafIds)}, null);
            // try-with-resources closes the DataSet even when reading a row throws.
            try (ds){
                Row row = null;
                StringBuilder leafList = new StringBuilder();
                while(ds.hasNext()) {
                    row = ds.next();
                    leafList.append('\'').append(row.getString("number")).append('\'').append(',');
                }

                if(leafList.length() > 0) {
                    leafList.deleteCharAt(leafList.length() - 1);
                }else {
                    // With no leaf numbers found, a single quoted value is substituted so the
                    // resulting list still has one element.
                    leafList.append("'0_0'");
                }
                // The check looks at the whole expression: if the quoted prefix occurs anywhere,
                // this placeholder is replaced in its quoted form, including the trailing "]'";
                // otherwise the bare leaf[...] form is replaced.
                if(expression.contains(ReconciliationUtil.REGX_AI_LEAPREFIX_QUOTE)) {
                    expression = expression.replace(ReconciliationUtil.REGX_AI_LEAPREFIX_QUOTE + leafArgs + "]'", leafList.toString());
                }else {
                    expression = expression.replace("leaf[" + leafArgs + "]", leafList.toString());
                }

            }

        }
        return expression;
    }

    private String dealAllLeafIdFilter(String expression) {
        // Works like dealAllLeafFilter but substitutes bare numeric leaf ids, with 0 when none are
        // found. It also trims each record number and needs no second query for numbers.
        Set<String> paramSet = ReconciliationUtil.resolveExpression(expression, ReconciliationUtil.REGX_AI_LEAFIDPATTERM);
        Iterator<String> iter = paramSet.iterator();
        Set<Long> allLeafIds = new HashSet<>(10);
        while(iter != null && iter.hasNext()) {
            String leafArgs = iter.next();
            String[] items = StringUtils.split(leafArgs, ",");
            Set<String> numbers = new HashSet<>(items.length - 1);
            for(int i = 1;i < items.length;i++) {
                if(items[i].contains("'")) {
                    items[i] = items[i].replaceAll("'", "");
                }
                numbers.add(items[i].trim());
            }
            QFilter filter = new QFilter("number", "in", numbers);
            if(items[0].contains("'")) {
                items[0] = items[0].replaceAll("'", "");
            }
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys(items[0], new QFilter[] {filter}, null, -1);
            Set<Long> parentIds = new HashSet<>(ids.size());
            for(Object id : ids) {
                parentIds.add(Long.valueOf(id.toString()));
            }
            Map<Long,Set<Long>> leafIds = ReconciliationUtil.getLeafs(items[0],parentIds);
            for(Set<Long> leaf : leafIds.values()) {
                allLeafIds.addAll(leaf);
            }

            StringBuilder leafList = new StringBuilder();
            // Example: leaves 11 and 12 give "11,12" after the trailing comma is removed below.
            for(Long id : allLeafIds) {
                leafList.append(id).append(',');
            }

            if(leafList.length() > 0) {
                leafList.deleteCharAt(leafList.length() - 1);
            }else {
                leafList.append('0');
            }
            if(expression.contains(ReconciliationUtil.REGX_AI_LEAFIDPREFIX_QUOTE)) {
                expression = expression.replace(ReconciliationUtil.REGX_AI_LEAFIDPREFIX_QUOTE + leafArgs + "]'", leafList.toString());
            }else {
                expression = expression.replace("leafid[" + leafArgs + "]", leafList.toString());
            }
            // Clearing per placeholder keeps the ids of one leafid[...] out of the list written
            // for the next one.
            allLeafIds.clear();
        }

        return expression;
    }

    private List<Date> handleExprContainsDate(String expr) {
        // Returns the parsed DATE('...') values in their order of appearance; dealConFormular
        // merges them with the period date parameters by position.
        Matcher matcher = EXPR_DATE_PATTERN.matcher(expr);
        List<Date> dateLst = new ArrayList<Date>();
        DateFormat dateFormat = DateUtil.getShortFormat();
        DateFormat dateTimeFormat = new SimpleDateFormat(DateUtil.LONG);
        // Each literal is tried with a time part first, then as yyyy-MM-dd, which would also take
        // the date of a literal with a time. When neither format parses, the whole preview fails
        // with a KDBizException carrying the error result index as its code.
        while(matcher.find()) {
            try {
                dateLst.add(dateTimeFormat.parse(matcher.group(1)));
            }catch(ParseException parseException) {
                try {
                    dateLst.add(dateFormat.parse(matcher.group(1)));
                }catch(ParseException parseException2) {
                    throw new KDBizException(parseException2,
                        new ErrorCode(String.valueOf(ReconcilationResultEnum.error.getIndex()), parseException2.getMessage()),new Object[0]);
                }
            }
        }
        return dateLst;
    }

    /**
     * 构造过滤条件
     */
    private QFilter dealConFormular(String expr) {
        // Replaces the con_* placeholders with values of the form's current period. It then turns
        // period date placeholders and DATE literals into ? parameters in left-to-right order and
        // builds the QFilter. This needs the period field to hold a value.
        QFilter filter = null;
        // period
        DynamicObject period = (DynamicObject)this.getModel().getValue(KEY_PERIOD);
        // Order matters. With period id 1001, replacing con_period first would turn
        // con_period_year into "1001_year", so the longer keys are replaced before con_period
        // below.
        if(expr.indexOf("con_period_year") > -1) {
            expr = expr.replaceAll("con_period_year", period.getString("periodyear"));
        }
        if(expr.indexOf("con_period_number") > -1) {
            expr = expr.replaceAll("con_period_number", period.getString("periodnumber"));
        }
        if(expr.indexOf("con_period") > -1) {// 确保con_period_*匹配成功再匹配con_period
            expr = expr.replaceAll("con_period", period.getString("id"));
        }

        // date
        Map<String,Date> dateMap = new HashMap<>();
        // con_preperiod_enddate is the day before the period's begin date.
        dateMap.put("con_startdate", period.getDate("begindate"));
        dateMap.put("con_enddata", period.getDate("enddate"));
        dateMap.put("con_preperiod_enddate", DateUtil.addDay(period.getDate("begindate"), -1));
        // One value is added per occurrence in text order, and only then are the keys replaced by
        // ?. "a >= con_startdate and a <= con_enddata" gives [begin, end] and "a >= ? and a <= ?".
        List<Date> dateValues = buildDateParams(expr,dateMap);
        if(!dateValues.isEmpty()) {
            for(String key : dateMap.keySet()) {
                expr = expr.replace(key, "?");
            }
        }

        List<Date> dateLst = this.handleExprContainsDate(expr);
        if(!dateLst.isEmpty()) {
            // Each segment before a DATE literal is checked for ? marks, and index tracks the
            // parameter slot. For "x = ? and y = DATE('d')" the segment "x = ? and y = " has one
            // mark, so d is inserted at slot 1 after the begin date, and index moves to 2.
            String[] segments = expr.split(EXPR_DATE_REGEX);
            int index = 0;
            for(int i = 0;i < dateLst.size();i++) {
                int count = segments[i].split("\\?").length - 1; // 前面有多少个标记
                dateValues.add(index + count,dateLst.get(i));
                index = index + count + 1;
            }
            // The literals become ? only after their slots are fixed, because the counting above
            // relies on the literal text still being there.
            expr = expr.replaceAll(EXPR_DATE_REGEX, "?");
        }

        if(dateValues.isEmpty()) {
            // Without date values the expression is parsed with no parameters.
            filter = QFilter.of(expr);
        }else {
            filter = QFilter.of(expr,dateValues.toArray());
        }

        return filter;
    }

    /**
     * Repeatedly finds the key that starts earliest in the remaining text, records its date and
     * cuts the text just after it. It stops when no key is left or the key ends the text. "b <=
     * con_enddata and a >= con_startdate" yields [end, begin], and a key that appears twice yields
     * two entries.
     */
    private List<Date> buildDateParams(String exp,Map<String,Date> dateMap){
        List<Date> result = new ArrayList<Date>();
        while(!exp.isEmpty()){
            String firstOccurKey = null;
            int firstOccurIndex = exp.length() - 1;
            for(String key : dateMap.keySet()){
                int index = exp.indexOf(key);
                if(index >= 0 && index < firstOccurIndex){
                    firstOccurIndex = index;
                    firstOccurKey =key;
                }
            }
            if(firstOccurKey == null){
                break;
            }
            result.add(dateMap.get(firstOccurKey));
            int nextBeginIndex = firstOccurIndex + firstOccurKey.length();
            if(nextBeginIndex >= exp.length()){
                break;
            }
            exp = exp.substring(nextBeginIndex);
        }
        return result;
    }

    /**
     * Walks up the parent chain and prefixes each entity name until it reaches the main entity. A
     * header field is returned unchanged; a field f on subentry s under entry e becomes "e.s.f".
     */
    private static String getFieldName(IDataEntityType parent, String entityName, String fieldName) {
        if (!entityName.equals(parent.getName())) {
            fieldName = getFieldName(parent.getParent(), entityName, parent.getName() + "." + fieldName);
        }
        return fieldName;
    }

    /**
     * 接收配置返回值
     */
    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent, String expressionFldKey, String descFldKey, int type) {
        // A null return (editor closed without confirming) leaves both fields untouched, and a
        // blank string clears both. Otherwise the JSON goes to the tag field and the translated
        // expression text becomes the description, which is empty when that text is blank.
        if (closedCallBackEvent.getReturnData() != null) {
            String returnStr = (String)closedCallBackEvent.getReturnData();
            if (StringUtils.isBlank(returnStr)) {
                this.getModel().setValue(expressionFldKey + "_TAG", "");
                this.getModel().setValue(descFldKey, "");
            } else {
                ReturnData returnData = SerializationUtils.fromJsonString(returnStr, ReturnData.class);
                Expression filterExpr = SerializationUtils.fromJsonString(returnData.getDataStr(), Expression.class);
                if (type == 1) {
                    this.getModel().setValue(expressionFldKey + "_TAG", filterExpr.getExpression());
                } else {
                    this.getModel().setValue(expressionFldKey + "_TAG", returnData.getDataStr());
                }
                String description = filterExpr.getDescription().toString();
                if (StringUtils.isNotEmpty(filterExpr.getExprTran().trim())) {
                    description = filterExpr.getExprTran();
                } else {
                    description = "";
                }
                // Descriptions over 1000 characters are cut to their first 999 characters.
                if (description.length() > 1000) {
                    description = description.substring(0, 999);
                }

                this.getModel().setValue(descFldKey, description);
            }
        }
    }

    /**
     * Merges the cached parameter model with the current form fields, then loads the plan and its
     * rule and keeps only the previewed rule entry. It derives the amount types, gets the data
     * parameters, attaches the data filter and runs the preview. Finally it renders the grid and
     * shows the applied filter in readable form. Only _PreviewException is caught; other
     * exceptions propagate.
     */
    private void exec(QFilter diffFilter) {
        try {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Long planDetailId = (Long)formShowParameter.getCustomParam("planDetailId");
            // The cast to primitive long unboxes the parameter, so ruleEntryId must be present,
            // while planDetailId may be null.
            long ruleEntryId = (long)formShowParameter.getCustomParam("ruleEntryId");

            ReconciliationParamModel paramModel = this.getParamModel();
            // org
            DynamicObject org = (DynamicObject)this.getModel().getValue(KEY_ORG);
            DynamicObject period = (DynamicObject)this.getModel().getValue(KEY_PERIOD);
            DynamicObject bookType = (DynamicObject)this.getModel().getValue(KEY_BOOKTYPE);
            DynamicObject app = (DynamicObject)this.getModel().getValue(KEY_APP);
            // Exactly one org and one app are set, so the first-element reads below give back
            // these same values.
            Set<Long> orgIds = new HashSet<>();
            orgIds.add(Long.valueOf(org.getLong("id")));

            Set<String> appIds = new HashSet<>();
            appIds.add(app.getString("id"));

            paramModel.setOrgIds(orgIds);
            paramModel.setPeriodId(Long.valueOf(period.getLong("id")));
            paramModel.setBookTypeId(Long.valueOf(bookType.getLong("id")));
            paramModel.setAppIds(appIds);

            Long orgId = paramModel.getOrgIds().toArray(new Long[0])[0];
            String appId = paramModel.getAppIds().toArray(new String[0])[0];
            //初始化日志输出缓存
            ReconciliationUtil.initFrmLoggerCache(paramModel.getFrmLogger());
            BizReconPlanModel planModel = ReconciliationUtil.getPlanModel(paramModel.getBookTypeId(), orgId, appId,
                paramModel.getPeriodId(), planDetailId);

            // 根据规则id获取规则实体
            DynamicObject dataRule = ReconciliationUtil.getDataRule(planModel.getRuleId(), planModel.getReconAmountType());
            // Keeps only the rule entry whose primary key equals ruleEntryId; if none is left the
            // preview stops with a tip.
            dataRule.getDynamicObjectCollection(TABLE_KEY_ENTRYENTITY)
                .removeIf(v -> ((Long)v.getPkValue()).longValue() != ruleEntryId);
            if (dataRule.getDynamicObjectCollection(TABLE_KEY_ENTRYENTITY).isEmpty()) {
                throw new _PreviewException(ResManager.loadKDString("根据核算组织获取的取数规则不包含预览选择的取数规则",
                    "ReconciliationPreviewFormPlugin_11", "fi-ai-formplugin", new Object[0]));
            }

            BizReconPlanDetailModel detail = new BizReconPlanDetailModel();
            Set<Long> amountTypes = new HashSet<>();
            // With a plan detail, the remaining rule entry's amount type must be among the
            // detail's types, and all the detail's types are used. Without a detail, only that
            // entry's type is used and the detail stays empty.
            if(planDetailId != null) {
                detail = ReconciliationUtil.getDetailModel(planModel, planDetailId);
                List<Long> amountTypeList = detail.getAmountTypeList();
                Object amttypeId = dataRule.getDynamicObjectCollection(TABLE_KEY_ENTRYENTITY).get(0).get("amttype.id");
                if (!amountTypeList.contains(amttypeId)) {
                    throw new _PreviewException(ResManager.loadKDString("对账方案分录的取数类型不包含取数规则的取数类型，请重新选择取数规则预览。",
                        "ReconciliationPreviewFormPlugin_12", "fi-ai-formplugin", new Object[0]));
                }
                amountTypes.addAll(amountTypeList);
            }else {
                long amttypeId = dataRule.getDynamicObjectCollection(TABLE_KEY_ENTRYENTITY).get(0).getLong("amttype.id");
                amountTypes.add(amttypeId);
            }

            List<BizDataParam> bizDataParams = ReconciliationParmUtil.getDataRuleParam(detail, dataRule, amountTypes,
                paramModel, orgId,planModel.getReconAmountType());
            // Type 1 makes the catch below show an error notification instead of a tip.
            if(bizDataParams.isEmpty() || bizDataParams.get(0).getSourceConfigs().isEmpty()) {
                throw new _PreviewException(ResManager.loadKDString("系统内部错误：获取BizDataParam失败，请联系管理员。",
                    "ReconciliationPreviewFormPlugin_13", "fi-ai-formplugin", new Object[0]), 1);
            }

            // Only the first data parameter and its first source config are used, so the data
            // filter affects that source alone.
            BizDataSourceConfig sourceConfig = bizDataParams.get(0).getSourceConfigs().get(0);
            String dataFilterJson = (String)this.getModel().getValue(DATA_FILTER + "_tag");
            if (StringUtils.isNotBlank(dataFilterJson)) {// 取数过滤条件
                CRCondition condition = SerializationUtils.fromJsonString(dataFilterJson, CRCondition.class);
                sourceConfig.setBillFilter(condition);
            }
            bizDataParams.get(0).setAcctOrgID(orgId);
            BizDataService bizDataService = new BizDataService(bizDataParams.get(0), paramModel, null,null);
            String entityName = (String)formShowParameter.getCustomParam(BIZ_OBJ);
            String amountExpr = (String)formShowParameter.getCustomParam(AMOUNT);
            BizDataServicePreviewHandler previewHandler = new BizDataServicePreviewHandler(entityName, amountExpr);
            previewHandler.setDiffFilter(diffFilter);
            // querytop is read as an Integer from the form and passed on as the row limit setting.
            previewHandler.setQueryTop((Integer)this.getModel().getValue("querytop"));
            
            String bizAssist = (String) formShowParameter.getCustomParam("bizassist");
            String assist = (String) formShowParameter.getCustomParam("assist");
             // Assist dimensions from both parameters are merged per entity, and their master ids
             // are mapped to record ids before the handler receives them.
             Map<String,Set<Object>> assistMap = ReconciliationUtil.mergeAssistStr(bizAssist,assist);
            Map<String,Set<Long>> assistIdMap = this.getIdByMasterId(assistMap);
            previewHandler.setBizAssistMap(assistIdMap); 
               
            bizDataService.preview(previewHandler);
            List<Column> columnLst = previewHandler.getColumns();

            this.createGrid(columnLst);

            // 设置Grid数据
            this.setGridData(columnLst, previewHandler.getDataLst());
            // All original filters are ANDed into one, and a readable form goes to recfilterdesc;
            // an empty array leaves that field as it was.
            QFilter[] originalFilterArr = previewHandler.getOriginalFilter();
            QFilter originalFilter = null;
            for(QFilter qFilter : originalFilterArr) {
                if(originalFilter == null) {
                    originalFilter = qFilter;
                }else {
                    originalFilter = originalFilter.and(qFilter);
                }
            }
            if(originalFilter != null) {
                this.getModel().setValue("recfilterdesc", tranExpression(originalFilter.toString()));
            }

        }catch(_PreviewException e) {
            if(e.getType() == 1) {
                this.getView().showErrorNotification(e.getMessage());
            }else {
                this.getView().showTipNotification(e.getMessage());
            }
        }
    }
    
    private Map<String,Set<Long>> getIdByMasterId(Map<String,Set<Object>>  assistMap){
        // Runs one query per assist entity for rows whose masterid is in the given set, and maps
        // the entity to the ids found, possibly an empty set. Values are parsed from their string
        // form, so numeric strings and longs both work.
        Map<String,Set<Long>> assistIdMap = new HashMap<>(assistMap.size());
        for( Map.Entry<String,Set<Object>> entry : assistMap.entrySet()) {
            String assistEntity = entry.getKey();
            Set<Object> masterIds = entry.getValue();
            Set<Long> masterIdSet = new HashSet<>(masterIds.size());
            for(Object assistId : masterIds) {
                masterIdSet.add(Long.parseLong(String.valueOf(assistId)));
            }
            QFilter masterIdFilter = new QFilter("masterid","in",masterIdSet);
            DynamicObjectCollection assistRows = QueryServiceHelper.query(assistEntity,"id",new QFilter[] {masterIdFilter});
            
            Set<Long> allAssistId = new HashSet<>(assistRows.size());
            for(DynamicObject dynamicObject : assistRows) {
                allAssistId.add(dynamicObject.getLong("id"));
                
            }
            assistIdMap.put(assistEntity,allAssistId);
        }
        return assistIdMap;
    }

    /**
     * 常见业务类异常
     */
    private static class _PreviewException extends Exception {

        /**
         * Checked exception that only exec throws and catches; type 0 shows a tip and type 1 an
         * error notification.
         */
        private static final long serialVersionUID = 1L;
        // 0：文本提示；1：Error提示
        private int type = 0;

        public _PreviewException(String msg) {
            this(msg, 0);
        }

        public _PreviewException(String msg, int type) {
            super(msg);
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Returns the current data filter JSON, its description and the rule entry id to the
        // parent form as a map.
        super.beforeClosed(e);
        Object dataFilterTag = this.getModel().getValue("datafilter_tag");
        Object dataFilterDesc = this.getModel().getValue(DATA_FILTER_DESC);
        Object ruleEntryId = this.getView().getFormShowParameter().getCustomParam("ruleEntryId");
        Map<String, Object> ret = new HashMap<>();
        ret.put("dataFilterTag", dataFilterTag);
        ret.put("dataFilterDesc", dataFilterDesc);
        ret.put("ruleEntryId", ruleEntryId);
        this.getView().returnDataToParent(ret);
    }

    public void beforeBindData(EventObject e) {
        // Without a model parameter an empty model is cached and the fields stay editable.
        // Otherwise the JSON is cached as passed, and app, org, book type, period and currency are
        // filled from it, with org, book type and period locked. In both cases the data filter and
        // descriptions come from the custom parameters.
        ReconciliationParamModel paramModel = null;
        String param = (String)getView().getFormShowParameter().getCustomParam(MODEL);
        if (StringUtils.isEmpty(param)) {
            paramModel = new ReconciliationParamModel();
            getView().getPageCache().put(MODEL, SerializationUtils.toJsonString(paramModel));
        } else {
            paramModel = SerializationUtils.fromJsonString(param, ReconciliationParamModel.class);
            getView().getPageCache().put(MODEL, param);
            // Only the first app and first org of the passed model are shown in the form.
            String appId = paramModel.getAppIds().toArray(new String[0])[0];
            Long orgId = paramModel.getOrgIds().toArray(new Long[0])[0];
            Long bookTypeId = paramModel.getBookTypeId();
            Long periodId = paramModel.getPeriodId();
            this.getModel().setValue(KEY_APP, appId);
            this.getModel().setValue(KEY_ORG, orgId);
            this.getModel().setValue(KEY_BOOKTYPE, bookTypeId);

            this.getModel().setValue(KEY_PERIOD, periodId);
            this.getModel().setValue(KEY_CURRENCY, paramModel.getCurrency());

            // orgId,booktypeId,periodId 设置只读
            this.getView().setEnable(false, new String[] {KEY_ORG, KEY_BOOKTYPE, KEY_PERIOD});
        }
        this.getModel().setValue("datafilter_TAG", getView().getFormShowParameter().getCustomParam(DATA_FILTER));
        this.getModel().setValue(DATA_FILTER_DESC, getView().getFormShowParameter().getCustomParam(DATA_FILTER_DESC));
        this.getModel().setValue(AMOUNT_DESC, getView().getFormShowParameter().getCustomParam(AMOUNT_DESC));

    }

    /**
     * Replaces field keys in a filter string with captions from the field tree, entries included.
     * Keys are replaced longest first with ###n### tokens, and the tokens are then swapped for
     * captions. With "amount" and "amountfor", "amountfor" becomes ###1### before "amount" is
     * touched, and captions are never rescanned for keys. Input with no variables is returned
     * unchanged.
     */
    private String tranExpression(String expression) {
        if (StringUtils.isBlank(expression)) {
            return "";
        }
        String expressionDesc = expression;

        String[] vars = FormulaEngine.extractVariables(expression);
        if ((vars.length == 0) || (StringUtils.isBlank(vars[0]))) {
            return expressionDesc;
        }
        // 展现表达式，将其字段换成友好名称
        EntityFieldTreeOption option = EntityFieldTreeOption.create();
        String entityName = (String)this.getView().getFormShowParameter().getCustomParam(BIZ_OBJ);
        MainEntityType srcMainET = EntityMetadataCache.getDataEntityType(entityName);
        option.setEntityType(srcMainET);
        option.setReadEntryEntity(true);
        option.setExprType(ExpressionType.Condition);
        option.setFieldType(null);
        EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
        TreeNode rootNode = new TreeNode("", "root", "");
        TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
        rootNode.addChild(tree);

        List<String> orderVars = new ArrayList<String>(10);
        for (String var : vars) {
            orderVars.add(var);
        }
        // 按照字长大小的排序，从大到小
        orderVars.sort(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                if (o1.length() > o2.length()) {
                    return -1;
                } else if (o1.length() < o2.length()) {
                    return 1;
                }
                // Keys of equal length are ordered in reverse lexical order, which makes the token
                // numbering fixed for a given set of keys.
                return o2.compareTo(o1);
            }
        });

        Map<String, String> tmpVariables = new HashMap<>(16);
        int i = 1;
        for (String var : orderVars) {
            String tempVariable = String.format("###%s###", String.valueOf(i));
            String varCaption = var;
            TreeNode node = rootNode.getTreeNode(var, 5);
            // A key with no matching tree node keeps its own text as its caption.
            if (node != null) {
                varCaption = node.getText();
            }
            tmpVariables.put(tempVariable, varCaption);

            expressionDesc = expressionDesc.replace(var, tempVariable);
            i++;
        }
        for (Map.Entry<String, String> tmpVariable : tmpVariables.entrySet()) {
            expressionDesc = expressionDesc.replace(tmpVariable.getKey(), tmpVariable.getValue());
        }

        return expressionDesc;
    }

    /**
     * Sends a client action that builds the grid columns: a hidden rk column, a fixed sequence
     * column and then one per preview column, in the same order as getDataIndex.
     */
    private void createGrid(List<Column> columns) {
        // 设置grid的列
        Map<String, Object> meta = new HashMap<>();
        meta.put("key", TABLE_KEY_ENTRYENTITY);
        meta.put("methodname", "createGridColumns");

        Map<String, Object> args = new HashMap<>();

        args.put("rk", "rk");
        // 序号列
        args.put("seq", FSEQ_NAME);
        args.put("columns", this.createColumns(columns));
        meta.put("args", new Map[] {args});

        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("InvokeControlMethod", meta);
    }

    private List<Map<String, Object>> createColumns(List<Column> columns) {
        // Capacity counts the two fixed columns added before the preview columns.
        List<Map<String, Object>> cols = new ArrayList<>(2 + columns.size());
        cols.add(this.genRKColumn());
        cols.add(this.genSeqColumn());

        Iterator<Column> colIt = columns.iterator();
        while (colIt.hasNext()) {
            cols.add(this.createColumn(colIt.next()));
        }
        return cols;
    }

    /**
     * create seq column
     */
    private Map<String, Object> genSeqColumn() {
        Map<String, Object> col = new HashMap<>();
        col.put("dataIndex", FSEQ_NAME);
        col.put("header", new LocaleString(ResManager.loadKDString("序号", "ReconciliationPreviewFormPlugin_14", "fi-ai-formplugin", new Object[0])));
        col.put("isColPageFixed", Boolean.TRUE);
        col.put("type", "numberfield");// 以数字字段展示
        col.put("width", 100);
        return col;
    }

    /**
     * create RK column
     */
    private Map<String, Object> genRKColumn() {
        Map<String, Object> col = new HashMap<>();
        col.put("dataIndex", "rk");
        col.put("header", new LocaleString("rk"));
        col.put("visible", Boolean.FALSE);
        col.put("width", "50");
        return col;
    }

    /**
     * create Column
     */
    private Map<String, Object> createColumn(Column column) {
        Map<String, Object> col = new HashMap<>();
        col.put("dataIndex", column.name);
        col.put("header", column.displayName);
        col.put("visible", true);
        return col;
    }

    /**
     * grid set datas
     */
    private void setGridData(List<Column> columns, List<List<Object>> rows) {
        // Sends all rows to the client in one call, with a dataindex map telling which row
        // position belongs to each column name.
        Map<String, Object> data = new HashMap<>();
        data.put("dataindex", this.getDataIndex(columns));

        data.put("rows", rows);
        data.put("datacount", rows.size());
        data.put("isSelectedAll", Boolean.FALSE);
        data.put("isSplitPage", Boolean.FALSE);
        data.put("pagerows", PAGE_ROW);
        data.put("pageindex", 1);
        // total page count
        int pageCount = this.getPageCount(PAGE_ROW, rows.size());
        data.put("pagecount", pageCount);
        data.put("realPageCount", pageCount);
        data.put("rowcount", PAGE_ROW);

        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.setEntryProperty(TABLE_KEY_ENTRYENTITY, "data", data);
    }

    private int getPageCount(int pageRow, int total) {
        int pageCount = total / pageRow;
        if (total % pageRow > 0) {
            pageCount++;
        }
        // pageCount falls below zero only if total is negative, and it is then clamped to 0.
        if (pageCount < 0) {
            pageCount = 0;
        }
        return pageCount;
    }

    /**
     * get grid data index
     */
    private Map<String, Integer> getDataIndex(List<Column> columns) {
        // Insertion order follows the column order: rk at 0, seq at 1, and preview column i at i +
        // 2. A repeated column name keeps its first position in the map but takes the later index.
        Map<String, Integer> dataIndex = new LinkedHashMap<>(2 + columns.size());
        dataIndex.put("rk", 0);
        dataIndex.put(FSEQ_NAME, 1);
        for (int i = 0; i < columns.size(); i++) {
            dataIndex.put(columns.get(i).name, i + 2);
        }
        return dataIndex;
    }
    
    private ReconciliationParamModel getParamModel() {
        // Reads the JSON cached by beforeBindData and returns a new deserialized copy each call,
        // so changes made in exec are not written back to the cache.
        String param = getView().getPageCache().get(MODEL);
        return SerializationUtils.fromJsonString(param, ReconciliationParamModel.class);
    }
}
