/*
 * Base for value handles that holds the shared task context and a description. Subclasses supply
 * Compile, getVars and GetVchFldValue, and set description when compiling.
 */
package kd.fi.frm.common.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.frm.common.builder.IGetValueHandle;
import kd.fi.frm.common.builder.ISingleTaskContext;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;

public abstract class AbstractGetValueHandle<T> implements IGetValueHandle<T> {
    /**
     * Null until a subclass's Compile assigns it; getDescription returns whatever was set last.
     */
    protected String description;
    protected ISingleTaskContext taskContext;


    public AbstractGetValueHandle(ISingleTaskContext taskContext) {
        this.taskContext = taskContext;
    }

    @Override
    public abstract List<IVariableMode> getVars() ;

    @Override
    public abstract void Compile();

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public abstract T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow);

}
