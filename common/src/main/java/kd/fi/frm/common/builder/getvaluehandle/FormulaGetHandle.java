/*
 * Chooses how a value is obtained from a formula string: a blank formula becomes a constant
 * holding the default value, and any other formula becomes a formula-evaluating mode. The mode is
 * built in the constructor, and every later call delegates to valueMode. matchFunction lets a
 * FormulaMode gather batch functions from a row before values are read.
 */
package kd.fi.frm.common.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.frm.common.builder.ISingleTaskContext;
import kd.fi.frm.common.builder.getvaluemode.ConstMode;
import kd.fi.frm.common.builder.getvaluemode.FormulaMode;
import kd.fi.frm.common.builder.getvaluemode.IGetValueMode;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;

public class FormulaGetHandle<T> extends AbstractGetValueHandle<T> {
    protected String formula;
    protected T defValue;
    protected IGetValueMode<T> valueMode;

    public FormulaGetHandle(ISingleTaskContext taskContext, String formula, T defValue) {
        super(taskContext);
        this.formula = formula;
        this.defValue = defValue;
        // Calls Compile while constructing, so a subclass override of Compile runs before that
        // subclass's constructor body.
        preCompile();

    }
    //预先匹配收集批处理函数
    public void matchFunction(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        // Only a FormulaMode has batch functions to collect; with a ConstMode this method does
        // nothing.
        if (valueMode  instanceof FormulaMode) {
            FormulaMode<T> formulaMode = (FormulaMode<T>) valueMode;
            formulaMode.matchBatchFunction(fldProperties, sourceRow);
        }
    }

    public IGetValueMode<T> getValueMode() {
        return valueMode;
    }

    @Override
    public List<IVariableMode> getVars() {
        return valueMode.getVars();
    }

    @Override
    public void Compile() {
        // A null or blank formula gives ConstMode(defValue), and the description then says that no
        // expression is set.
        if (StringUtils.isBlank(this.formula)) {
            valueMode = new ConstMode<>(defValue);
            description = ResManager.loadKDString("未设置表达式", "FormulaGetHandle_0", "fi-ai-mservice", new Object[0]);
        } else {
            valueMode = new FormulaMode<>(this.taskContext, this.formula);
            description = String.format(ResManager.loadKDString("计算表达式的值：%s", "FormulaGetHandle_1", "fi-frm-common", new Object[0]), this.formula);
        }
    }

    @Override
    public T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        // The result depends on the mode chosen by the most recent Compile.
        return valueMode.GetValue(fldProperties, sourceRow, extRow);
    }

    private void  preCompile() {
        Compile();
    }

}
