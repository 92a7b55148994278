/*
 * Resolves a field value of type T from sourceRow and extRow through GetVchFldValue; Compile
 * prepares the handle, getVars lists the variables it reads and getDescription describes it.
 */
package kd.fi.frm.common.builder;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;

public interface IGetValueHandle<T> {

    List<IVariableMode>  getVars();

    String getDescription();

    void Compile();

    T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow);
}
