/*
 * Resolves a dotted property path to a single variable and returns that variable's value for each
 * row. The first path segment decides whether a SourceBillFieldMode or an UnknownVariableMode is
 * used.
 */
package kd.fi.frm.common.builder.getvaluemode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.fi.frm.common.builder.ISingleTaskContext;

public class AutoMode<T> implements IGetValueMode<T>  {


    protected String propName;
    protected ISingleTaskContext taskContext;

    protected List<IVariableMode> vars ;
    protected IVariableMode var;

    public AutoMode(ISingleTaskContext taskContext, String propName) {
        this.vars = new ArrayList<>();
        this.taskContext = taskContext;
        preSetPropName(propName);
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName =  propName;
        String[] keyItems = StringUtils.split(propName, ".");
        // Requires the context's source entity type to be set; if it is null, the next line throws
        // NullPointerException.
        MainEntityType mainEntityType = this.taskContext.getSrcEntityType();
        // Only the first segment is looked up: for a.b, only a is checked on the entity type.
        IDataEntityProperty property = mainEntityType.findProperty(keyItems[0]);
        if (property != null) {
            this.var = new SourceBillFieldMode(propName, keyItems, property);
        }
        else {
            this.var = new UnknownVariableMode(propName, keyItems);
        }
        // Each call appends to vars. GetValue uses only the latest var, while earlier entries stay
        // listed.
        this.vars.add(this.var);
    }

    @Override
    public List<IVariableMode> getVars() {
        return vars;
    }

    @Override
    public T GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        return (T) var.GetValue(fldProperties, sourceRow, extRow);
    }

    private void preSetPropName(String propName) {
        setPropName(propName);
    }
}
