/*
 * Supplies a fixed value regardless of the rows passed in, and reports no variables.
 */
package kd.fi.frm.common.builder.getvaluemode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ConstMode<T> implements IGetValueMode<T>  {

    private T constValue;


    public ConstMode(T constValue) {
        this.constValue = constValue;
    }
    public T getConstValue() {
        return constValue;
    }

    public void setConstValue(T constValue) {
        this.constValue = constValue;
    }

    @Override
    public List<IVariableMode> getVars() {
        // Returns a new empty list on each call, so callers that add to it change nothing here.
        return  new ArrayList<IVariableMode>() ;
    }

    @Override
    public T GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        // The rows are ignored; the value is null if the mode was constructed with null.
        return constValue;
    }
}
