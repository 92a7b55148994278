/*
 * Variable that the source entity does not define, and the base class of SourceBillFieldMode. It
 * keeps the text and its dot-split segments and yields null as its value.
 */
package kd.fi.frm.common.builder.getvaluemode;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;

public class UnknownVariableMode implements IVariableMode {

    protected String var;
    protected String[] keyItems;

    public UnknownVariableMode(String propName) {
        this.var = propName;
        this.keyItems = StringUtils.split(propName, ".");
    }

    public UnknownVariableMode(String propName, String[] keyItems) {
        this.var = propName;
        this.keyItems = keyItems;
    }

    @Override
    public String getVar() {
        return var;
    }

    @Override
    public void setVar(String var) {
        this.var = var;
        // Re-splits so the segments follow the new text; setKeyItems, by contrast, leaves the text
        // alone.
        this.keyItems = StringUtils.split(var, ".");
    }

    @Override
    public String[] getKeyItems() {
        return keyItems;
    }

    @Override
    public void setKeyItems(String[] keyItems) {
        this.keyItems = keyItems;
    }

    @Override
    public String getFldKey() {
        // First segment, for example "entryentity" for "entryentity.amount".
        return this.keyItems[0];
    }

    @Override
    public Object GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        return null;
    }

}
