/*
 * Contract for producing a typed value from a source row, with access to the variables that value
 * depends on.
 */
package kd.fi.frm.common.builder.getvaluemode;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public interface IGetValueMode<T> {

    public T GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow);

    public List<IVariableMode> getVars();
}
