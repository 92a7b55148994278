/*
 * Contract for one named variable in a formula: its text, its dotted key segments, a field key,
 * and reading its value from a source row and field map.
 */
package kd.fi.frm.common.builder.getvaluemode;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public interface IVariableMode {
    public String getVar();

    public void setVar(String var);

    public String[] getKeyItems();

    public void setKeyItems(String[] keyItems);

    public String getFldKey();

    public Object GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow);
}
