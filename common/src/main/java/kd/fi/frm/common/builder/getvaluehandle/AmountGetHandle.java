/*
 * Evaluates a formula and coerces its result to BigDecimal, falling back to zero whenever no
 * number can be obtained.
 */
package kd.fi.frm.common.builder.getvaluehandle;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.frm.common.builder.ISingleTaskContext;
import kd.fi.frm.common.builder.getvaluemode.FormulaMode;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;

public class AmountGetHandle extends FormulaGetHandle<BigDecimal> {

    private boolean autoCal;

    public AmountGetHandle(ISingleTaskContext taskContext, String formula) {
        // Passes zero as the default. Compile runs during this super call, so it may rely only on
        // fields the superclass has already set.
        super(taskContext, formula, BigDecimal.ZERO);
    }

    public boolean isAutoCal() {
        return autoCal;
    }

    @Override
    public void Compile() {
        // Unlike the parent, always builds a FormulaMode, even for a blank formula, so no
        // ConstMode fallback is built here.
        super.valueMode = new FormulaMode<>(taskContext, super.formula);
        description = String.format(ResManager.loadKDString("取计算公式的值：%s", "AmountGetHandle_0", "fi-frm-common", new Object[0]), super.formula);
    }

    @Override
    public List<IVariableMode> getVars() {
        return super.getVars();
    }

    @Override
    public BigDecimal GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        Object value = super.GetVchFldValue(fldProperties, sourceRow, extRow);
        if (value == null) {
            return BigDecimal.ZERO;
        }

        if (value instanceof BigDecimal) {
            return (BigDecimal)value;
        }

        // Other types are parsed from their text: Integer 5 becomes 5, and Double 0.1 becomes
        // exactly 0.1. Text such as abc throws, and the result is zero.
        try {
            return new BigDecimal(value.toString());
        }
        catch (java.lang.NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

}
