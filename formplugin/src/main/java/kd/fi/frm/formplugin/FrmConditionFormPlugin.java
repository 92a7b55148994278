/*
 * Edits a filter expression in a dialog. It prefills from a JSON Expression passed as the custom
 * param "formula", and on OK wraps the trimmed text in an Expression and then a ReturnData, both
 * as JSON, and returns it to the parent.
 */
package kd.fi.frm.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.frm.common.model.Expression;
import kd.fi.frm.common.model.ReturnData;

/**
 * 条件编辑：录入过滤表达式，确认后以 ReturnData(dataStr = Expression) 返回；清空确认返回空串
 */
public class FrmConditionFormPlugin extends AbstractFormPlugin {
    private static final String EXPRESSION = "expression";

    @Override
    public void initialize() {
        super.initialize();
        // Without registering both buttons, click would not be called for them.
        this.addClickListeners(new String[]{"btnok", "btncancel"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object formula = this.getView().getFormShowParameter().getCustomParam("formula");
        // A missing or blank formula leaves the field empty.
        if (formula != null && StringUtils.isNotBlank(formula.toString())) {
            Expression old = SerializationUtils.fromJsonString(formula.toString(), Expression.class);
            this.getModel().setValue(EXPRESSION, old.getExpression());
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            Object text = this.getModel().getValue(EXPRESSION);
            // Null becomes an empty string and the text is trimmed, so input of only spaces counts
            // as a cleared condition.
            String expr = text == null ? "" : text.toString().trim();
            String ret = "";
            if (!expr.isEmpty()) {
                Expression expression = new Expression();
                expression.setExpression(expr);
                // The same text is used as expression, translated expression and description.
                expression.setExprTran(expr);
                expression.setDescription(expr);
                ReturnData returnData = new ReturnData();
                returnData.setDataStr(SerializationUtils.toJsonString(expression));
                ret = SerializationUtils.toJsonString(returnData);
            }
            // The data is returned before closing so the parent receives it; cancel closes without
            // returning anything.
            this.getView().returnDataToParent(ret);
            this.getView().close();
        } else if ("btncancel".equals(key)) {
            this.getView().close();
        }
    }
}
