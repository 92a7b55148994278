/*
 * Changes the business assist dialog in two ways. The bizassist F7 is limited to the assistant
 * type ids passed in as assistId, minus any type already chosen on a row. The condition button
 * opens frm_condition with a field tree built from the chosen type's value source entity and the
 * row's current condition. Every other click goes to the superclass.
 */
package kd.fi.frm.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.frm.common.util.EntityFieldTreeOption;
import kd.fi.frm.common.util.EntityFieldTreeResult;
import kd.fi.frm.common.util.EntityTreeUtil;
import kd.fi.frm.common.util.ExpressionType;

/**
 * 对账方案核算维度弹框：行为核算维度类型（bd_asstacttype），可选范围为方案传入的 assistId，
 * 条件按维度的值来源实体编辑；确认、取消与回填沿用业务维度弹框
 */
public class FrmMulassistPlugin extends FrmBizAssistFormPlugin {

    /** 取代业务维度弹框按实体编码的过滤（此处行为核算维度类型，按 id 过滤） */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit assist = this.getControl("bizassist");
        assist.addBeforeF7SelectListener(evt -> {
            // The list's own filter list is changed in place, so the F7 that opens applies these
            // filters.
            List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
            Object assistIds = this.getView().getFormShowParameter().getCustomParam("assistId");
            // Without assistId there is no range limit, only the exclusion below.
            if (assistIds != null) {
                filters.add(new QFilter("id", "in", assistIds));
            }
            // Every row counts, the current one included; once a row has a type, reopening its F7
            // lists nothing when that was the only allowed type.
            Set<Object> selected = new HashSet<>();
            for (DynamicObject row : this.getModel().getEntryEntity("entryentity")) {
                DynamicObject type = row.getDynamicObject("bizassist");
                if (type != null) {
                    selected.add(type.getPkValue());
                }
            }
            // Skipped when nothing is chosen, so no empty "not in" filter is added.
            if (!selected.isEmpty()) {
                filters.add(new QFilter("id", "not in", selected));
            }
        });
    }

    @Override
    public void click(EventObject evt) {
        if (!"conditiondesc".equals(((Control) evt.getSource()).getKey())) {
            super.click(evt);
            return;
        }
        int row = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject type = (DynamicObject) this.getModel().getValue("bizassist", row);
        DynamicObject source = type == null ? null : type.getDynamicObject("valuesource");
        // Without a chosen type, or when that type has no value source, the click does nothing.
        if (source == null) {
            return;
        }
        String entityNumber = source.getString("number");
        EntityFieldTreeOption option = EntityFieldTreeOption.create();
        option.setEntityType(EntityMetadataCache.getDataEntityType(entityNumber));
        option.setReadEntryEntity(false);
        option.setExprType(ExpressionType.Condition);
        EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
        // The bill tree is hung under an extra root node that starts open.
        TreeNode rootNode = new TreeNode("", "root", "");
        rootNode.setIsOpened(true);
        rootNode.addChild(EntityTreeUtil.buildBillTree(result.getNodes()));
        // The root node's key is listed with the non-field nodes sent to the dialog.
        result.getNonFields().add("root");

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("frm_condition");
        // The row's current condition is sent as "formula", which FrmConditionFormPlugin uses to
        // prefill its field.
        showParameter.getCustomParams().put("formula", this.getModel().getValue("condition", row));
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", SerializationUtils.toJsonString(rootNode));
        showParameter.getCustomParams().put("treeViewRootVisible", Boolean.FALSE);
        showParameter.getCustomParams().put("nonFields", SerializationUtils.toJsonString(result.getNonFields()));
        showParameter.getCustomParams().put("functiontypes", FunctionTypes.serializeToXML(DapFunctionTypes.get()));
        // The dialog's result comes back through a close callback tagged "condition".
        showParameter.setCloseCallBack(new CloseCallBack(this, "condition"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
}
