/*
 * Evaluates a condition formula as a Boolean, reusing the parent's compile and treating a missing
 * result as false.
 */
package kd.fi.frm.common.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.frm.common.builder.ISingleTaskContext;
import kd.fi.frm.common.builder.getvaluemode.ConstMode;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;

public class ConditionGetHandle extends FormulaGetHandle<Boolean> {
    public ConditionGetHandle(ISingleTaskContext taskContext, String condition, Boolean defValue) {
        super(taskContext, condition, defValue);
    }

    @Override
    public void Compile() {
        super.Compile();
        // A blank condition compiles to ConstMode, so the description is replaced with a
        // no-condition label.
        if (super.valueMode instanceof ConstMode) {
            description = ResManager.loadKDString("(无条件)", "ConditionGetHandle_0", "fi-ai-mservice", new Object[0]);
        }
    }

    @Override
    public List<IVariableMode> getVars() {
        return super.getVars();
    }

    @Override
    public Boolean GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        Boolean value = super.GetVchFldValue(fldProperties, sourceRow, extRow);
        // Null comes back when the mode returns null, for example a blank condition built with a
        // null defValue; such a result is read as false.
        if (value == null) {
            return false;
        }
        return value;
    }
}
