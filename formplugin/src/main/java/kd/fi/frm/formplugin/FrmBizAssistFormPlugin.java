/*
 * Dialog for editing a grid of business dimensions, each with an optional condition expression.
 * The dimension F7 is limited to the numbers passed in "bizAssistNumber" and excludes pk values
 * already used in the grid. Clicking a row's condition description builds that dimension's field
 * tree into the page cache and opens "frm_condition". Its close callback writes the expression and
 * description back to the current row. On confirm the rows become MulassistArgs inside a
 * ReturnData JSON for the parent. On new data, rows are prefilled from "entryData".
 */
package kd.fi.frm.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.frm.common.model.Expression;
import kd.fi.frm.common.model.ReturnData;
import kd.fi.frm.common.model.mulassist.MulassistArgs;
import kd.fi.frm.common.model.mulassist.MulassistConfigModel;
import kd.fi.frm.common.util.EntityFieldTreeOption;
import kd.fi.frm.common.util.EntityFieldTreeResult;
import kd.fi.frm.common.util.EntityTreeUtil;
import kd.fi.frm.common.util.ExpressionType;

/**
 * 多核算维度弹框
 */
public class FrmBizAssistFormPlugin extends AbstractFormPlugin {
    /**
     * 实体标识-多核算维度
     */
    private static final String BIZ_ASSIST_ENTRY = "entryentity";
    /**
     * 字段名称-核算维度
     */
    private static final String BIZ_ASSIST = "bizassist";
    /**
     * 字段名称-条件（描述）
     */
    private static final String BIZ_ASSIST_CONDITION_DESC = "conditiondesc";
    /**
     * 字段名称-条件
     */
    private static final String BIZ_ASSIST_CONDITION = "condition";
    /**
     * 按钮标识-确认
     */
    private static final String BTN_OK = "btnok";
    /**
     * 按钮标识-取消
     */
    private static final String BTN_CANCEL = "btncancel";
    /**
     * 最大描述长度
     */
    public static final int MAX_DESC_LENGTH = 1000;
    /**
     * 表达式标识
     */
    public static final String EXPRESSION = "exprTran";

    /**
     * Page-cache key for a JSON set of node keys that cannot be picked as fields; each fillFields
     * call merges into it, and the set is passed to the condition form.
     */
    private static final String NON_FIELDS = "nonFields";


    /**
     * Custom-param key for the dimension numbers allowed in the F7; no filter is added when it is
     * absent.
     */
    public static final  String BIZ_ASSIST_NUMBER = "bizAssistNumber";

    /**
     * Custom-param key for a JSON array of earlier MulassistConfigModel entries used to prefill
     * the grid.
     */
    public static final String BIZ_ASSIST_ENTRY_DATA = "entryData";

    @Override
    public void initialize() {
        super.initialize();
        // The description field is registered as a click target, so clicking it opens the
        // condition editor.
        this.addClickListeners(new String[]{BIZ_ASSIST_CONDITION_DESC, BTN_OK, BTN_CANCEL});
        this.getView().addCustomControls(new String[]{BIZ_ASSIST_ENTRY});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit bizAssist = this.getControl(BIZ_ASSIST);
        // The listener adds QFilters to the F7 list parameter before the selection list opens.
        bizAssist.addBeforeF7SelectListener(evt -> {
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();

            //将option参数中配置的业务单据加入过滤条件中
            Object bizAssistNumber = this.getView().getFormShowParameter().getCustomParams().get(BIZ_ASSIST_NUMBER);
            if(bizAssistNumber != null){
                QFilter numberFilter = new QFilter("number", "in",bizAssistNumber);
                filters.add(numberFilter);
            }

            //已选的业务维度排除
            int entryRowCount = getModel().getEntryRowCount(BIZ_ASSIST_ENTRY);
            // Collects the pk value of every row's dimension, including the current row's, and
            // excludes them with "not in" on number, so a dimension cannot appear twice.
            Set<Object> selectedBizAssist = new HashSet<>(entryRowCount);
            DynamicObject assist = null;
            for (int i = 0; i < entryRowCount; i++) {
                assist = getModel().getEntryRowEntity(BIZ_ASSIST_ENTRY,i).getDynamicObject(BIZ_ASSIST);
                if (assist != null) {
                    Object assistNumber = assist.getPkValue();
                    if (assistNumber != null) {
                        selectedBizAssist.add(assistNumber);
                    }
                }
            }
            if (selectedBizAssist.size() > 0) {
                QFilter numberFilter = new QFilter("number", "not in", selectedBizAssist);
                filters.add(numberFilter);
            }
        });


    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control)evt.getSource()).getKey();
        //固定分录配置的取数规则
        if (BIZ_ASSIST_CONDITION_DESC.equals(key)) {
            // fillFields and readSrcMainEntityType also read the current row, so the tree always
            // matches the row being edited.
            int index = getModel().getEntryCurrentRowIndex(BIZ_ASSIST_ENTRY); // 固定分录行索引
            //找出当前业务模型对应原始模型，并读取对应里面的字段；
            this.fillFields(BIZ_ASSIST_CONDITION, ExpressionType.Condition, false, null);
            showConditionForm(index, BIZ_ASSIST_CONDITION, this.getPageCache().get(BIZ_ASSIST_CONDITION));
        }
        //确认处理流程
        if (BTN_OK.equals(key)) {
            passBizAssistConfig();
        }
        //取消处理流程
        if (BTN_CANCEL.equals(key)) {
            getView().close();
        }
    }

    /**
     * Each row becomes a MulassistConfigModel with the dimension pk as assistId. The tag is the
     * condition JSON when a description exists, otherwise "". A row with no dimension throws,
     * using its 1-based row number. Example: rows A/Alpha with description "x>1" and B/Beta
     * without one give the description "A,Alpha(x>1);B,Beta;".
     */
    private void passBizAssistConfig() {
        //返回值：ReturnData【MulassistArgs 转 json】
        int rowCount = getModel().getEntryRowCount(BIZ_ASSIST_ENTRY);
        List<MulassistConfigModel> list = new ArrayList<>(6);
        StringBuilder stringBuilder = new StringBuilder();
        DynamicObject entryRowEntity, assist;
        for (int i = 0; i < rowCount; i++) {
            MulassistConfigModel mulassistConfigModel = new MulassistConfigModel();
            entryRowEntity = getModel().getEntryRowEntity(BIZ_ASSIST_ENTRY, i);
            assist = entryRowEntity.getDynamicObject(BIZ_ASSIST);
            if (assist == null) {
                throw new KDBizException(
                    String.format(ResManager.loadKDString("第%s行未填写业务维度，请重新填写或删除该行。",
                        "FrmMulassistPlugin_0", "fi-frm-formplugin", new Object[0]), i + 1));
            }
            Object pkValue = assist.getPkValue();
            // A null primary key is stored as an empty assistId.
            String assistId = pkValue == null ? "" : String.valueOf(pkValue);
            mulassistConfigModel.setAssistId(assistId);
            String number = String.valueOf(assist.get("number"));
            String name = String.valueOf(assist.get("name"));
            stringBuilder.append(number).append(',').append(name);
            String conditionDesc = String.valueOf(entryRowEntity.get(BIZ_ASSIST_CONDITION_DESC));
            if (StringUtils.isNotEmpty(conditionDesc)) {
                stringBuilder.append('(').append(conditionDesc).append(')').append(';');
                String conditionStr = String.valueOf(entryRowEntity.get(BIZ_ASSIST_CONDITION));
                mulassistConfigModel.setConditionTag(conditionStr);
            } else {
                mulassistConfigModel.setConditionTag("");
                stringBuilder.append(';');
            }
            list.add(mulassistConfigModel);
        }
        MulassistArgs mulassistArgs = new MulassistArgs();
        mulassistArgs.setList(list);
        String desc = stringBuilder.toString();
        // Example: a 1005-character description is cut to substring(0, 999), which is 999
        // characters.
        if (desc.length() > MAX_DESC_LENGTH) {
            desc = desc.substring(0, MAX_DESC_LENGTH - 1);
        }
        mulassistArgs.setDesc(desc);

        ReturnData returnData = new ReturnData();
        // Serialized twice: MulassistArgs becomes the dataStr text, and the ReturnData holding it
        // is then serialized again for the parent.
        returnData.setDataStr(SerializationUtils.toJsonString(mulassistArgs));
        getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
        getView().close();
    }

    /**
     * Without a dimension on the current row, an empty string is cached under key. Otherwise the
     * field tree of that dimension's entity is built with the given options, hung under an opened
     * wrapper root node and cached as JSON.
     */
    private void fillFields(String key, ExpressionType type, boolean readChildEntity, Class<?> cls) {
        MainEntityType mainEntityType = readSrcMainEntityType();
        if (mainEntityType == null) {
            this.getPageCache().put(key, "");
        } else {
            EntityFieldTreeOption option = EntityFieldTreeOption.create();
            option.setEntityType(mainEntityType);
            option.setReadEntryEntity(readChildEntity);
            option.setExprType(type);
            option.setFieldType(cls);
            EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);

            TreeNode rootNode = new TreeNode("", "root", "");
            rootNode.setIsOpened(true);
            TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
            rootNode.addChild(tree);

            this.getPageCache().put(key, SerializationUtils.toJsonString(rootNode));
            String nonFdStr = getPageCache().get(NON_FIELDS);
            // The wrapper node's key "root" joins the non-field set. The result is merged with any
            // set cached earlier, so keys build up across calls instead of being replaced.
            result.getNonFields().add("root");
            if (nonFdStr != null) {
                Set<String> nonSet = SerializationUtils.fromJsonString(nonFdStr, Set.class);
                nonSet.addAll(result.getNonFields());
                this.getPageCache().put(NON_FIELDS, SerializationUtils.toJsonString(nonSet));
            } else {
                this.getPageCache().put(NON_FIELDS, SerializationUtils.toJsonString(result.getNonFields()));
            }
        }

    }

    /**
     * Opens the condition editor only when the row has a dimension, passing the existing condition
     * JSON as "formula" along with the cached tree and non-field set.
     */
    private void showConditionForm(int rowIndex, String sourceCtrlKey, String fieldNodes) {
        FormShowParameter showParameter = new FormShowParameter();
        // 公式编辑器
        showParameter.setFormId("frm_condition");

        String conditionJson = (String)getModel().getValue(sourceCtrlKey,rowIndex);
        showParameter.getCustomParams().put("formula", conditionJson);
        DynamicObject sourceBill = (DynamicObject)getModel().getValue(BIZ_ASSIST,rowIndex);
        if (sourceBill != null) {
            String srcFormNumber = sourceBill.getString("number");
            showParameter.getCustomParams().put("entitynumber", srcFormNumber);
            showParameter.getCustomParams().put("treenodes", fieldNodes);
            showParameter.getCustomParams().put("treeViewRootVisible", Boolean.FALSE);
            showParameter.setCustomParam(NON_FIELDS, getPageCache().get(NON_FIELDS));
            showParameter.getCustomParams().put("functiontypes", conditionJson);
            String funcsXML = this.getPageCache().get("functiontypes");
            // The function types are serialized to XML once and reused from the page cache on
            // later opens. The earlier "functiontypes" entry is replaced by this XML.
            if (StringUtils.isBlank(funcsXML)) {
                FunctionTypes functionTypes = DapFunctionTypes.get();
                funcsXML = FunctionTypes.serializeToXML(functionTypes);
                this.getPageCache().put("functiontypes", funcsXML);
            }

            showParameter.getCustomParams().put("functiontypes", funcsXML);
            // The action id is the source field key; closedCallBack handles it only when that key
            // is "condition".
            showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(showParameter);
        }
    }

    /**
     * Returns null when the current row has no dimension. Otherwise looks up the metadata of the
     * entity named by the dimension's number.
     */
    private MainEntityType readSrcMainEntityType() {
        MainEntityType mainEntityType = null;
        int index = getModel().getEntryCurrentRowIndex(BIZ_ASSIST_ENTRY);
        DynamicObject sourceBill = (DynamicObject)getModel().getValue(BIZ_ASSIST,index);
        if (sourceBill != null) {
            String srcFormNumber = sourceBill.getString("number");
            mainEntityType = EntityMetadataCache.getDataEntityType(srcFormNumber);
        }
        return mainEntityType;
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object data = e.getReturnData();
        if (data == null) {
            return;
        }
        // Results from editors other than the condition editor are ignored, as is a null return
        // value.
        if ("condition".equals(e.getActionId())) {
            this.receiveExpressionSet(e, BIZ_ASSIST_ENTRY, BIZ_ASSIST_CONDITION, BIZ_ASSIST_CONDITION_DESC);
        }
    }

    /**
     * Writes to the row that is current when the callback fires. A blank reply clears both fields.
     * Otherwise the ReturnData is parsed, its dataStr is stored unchanged as the condition, and
     * exprTran becomes the description.
     */
    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent, String entityKey, String expressionFldKey, String descFldKey) {
        if (closedCallBackEvent.getReturnData() != null) {
            String returnJson = (String)closedCallBackEvent.getReturnData();
            int row = getModel().getEntryCurrentRowIndex(entityKey);
            if (StringUtils.isBlank(returnJson)) {
                getModel().setValue(expressionFldKey, "", row);
                getModel().setValue(descFldKey, "", row);
            } else {
                ReturnData returnData = SerializationUtils.fromJsonString(returnJson, ReturnData.class);
                Expression expression = SerializationUtils.fromJsonString(returnData.getDataStr(), Expression.class);
                getModel().setValue(expressionFldKey, returnData.getDataStr(), row);
                String desc;
                // An exprTran of only spaces counts as empty; any other value is kept as is,
                // without trimming.
                if (StringUtils.isNotEmpty(expression.getExprTran().trim())) {
                    desc = expression.getExprTran();
                } else {
                    desc = "";
                }

                // Same cut as in passBizAssistConfig: over 1000 characters leaves the first 999.
                if (desc.length() > MAX_DESC_LENGTH) {
                    desc = desc.substring(0, MAX_DESC_LENGTH - 1);
                }

                getModel().setValue(descFldKey, desc, row);
            }
        }

    }

    /**
     * 从页面参数中获取多核算配置，回填到分录
     * @param e 事件参数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Object entryData = this.getView().getFormShowParameter().getCustomParams().get(BIZ_ASSIST_ENTRY_DATA);
        // A missing or empty "entryData" leaves the grid without prefilled rows.
        if (entryData != null && !"".equals(entryData)) {
            List list = JSONArray.parseObject(entryData.toString(),List.class);
            fillEntry(list);
            this.getView().updateView(BIZ_ASSIST_ENTRY);
        }
    }

    /**
     * Each element is turned to text and parsed as a MulassistConfigModel. Row i gets its assistId
     * as the dimension, its tag as the condition and, when the tag is non-empty, the tag's
     * exprTran as the description. For example, a tag with exprTran "amount > 0" gives that
     * description. All rows are created in one batch between beginInit and endInit.
     */
    private void fillEntry(List list){
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        TableValueSetter tableValueSetter = new TableValueSetter(new String[0]);

        for(int i = 0;i<list.size();i++){
            MulassistConfigModel mulassistConfigModel = JSONObject.toJavaObject(JSONObject.parseObject(String.valueOf(list.get(i))),MulassistConfigModel.class);
            tableValueSetter.set(BIZ_ASSIST,mulassistConfigModel.getAssistId(),i);
            String conditionTag = mulassistConfigModel.getConditionTag();
            tableValueSetter.set(BIZ_ASSIST_CONDITION,conditionTag,i);
            if (StringUtils.isNotEmpty(conditionTag))
            {
                tableValueSetter.set(BIZ_ASSIST_CONDITION_DESC, String.valueOf(JSONObject.parseObject(conditionTag).get(EXPRESSION)), i);
            }
        }
        model.batchCreateNewEntryRow(BIZ_ASSIST_ENTRY, tableValueSetter);
        model.endInit();

    }
}
