/*
 * Wraps a nested formula that appears as a variable of another formula. The variable's text is the
 * formula itself. Evaluation is delegated to an inner FormulaMode with the same row and field map,
 * and key items and field key are not provided.
 */
package kd.fi.frm.common.builder.getvaluemode;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.frm.common.builder.ISingleTaskContext;

public class FormulaVariableMode<T> implements IVariableMode {
    protected String var;
    private FormulaMode<T> mode;

    public FormulaMode<T> getMode() {
        return mode;
    }

    public void setMode(FormulaMode<T> mode) {
        this.mode = mode;
    }

    public FormulaVariableMode(ISingleTaskContext taskContext, String formula) {
        mode = new FormulaMode<T>(taskContext, formula);
        mode.CompileFormula(formula);
        this.var = formula;
    }

    @Override
    public T GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        return mode.GetValue(fldProperties, sourceRow, extRow);
    }

    @Override
    public String getVar() {
        return var;
    }

    @Override
    public void setVar(String var) {
        // Changes only the name; the compiled inner formula stays as it was.
        this.var = var;
    }

    @Override
    public String[] getKeyItems() {
        return null;
    }

    @Override
    public void setKeyItems(String[] keyItems) {
    }

    @Override
    public String getFldKey() {
        return null;
    }

}
