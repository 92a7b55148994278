/*
 * Reads the value of one source property name, following the same pattern as FormulaGetHandle but
 * building an AutoMode instead of a formula mode. A blank name yields a ConstMode that returns
 * defValue. Otherwise the name is resolved against the task's source entity type during
 * compilation, which happens in the constructor.
 */
package kd.fi.frm.common.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.frm.common.builder.ISingleTaskContext;
import kd.fi.frm.common.builder.getvaluemode.AutoMode;
import kd.fi.frm.common.builder.getvaluemode.ConstMode;
import kd.fi.frm.common.builder.getvaluemode.IGetValueMode;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;

public class SourceFieldGetHandle<T> extends AbstractGetValueHandle<T>  {

    protected String propName;
    protected T defValue;
    protected IGetValueMode<T> valueMode;


    public SourceFieldGetHandle(ISingleTaskContext taskContext, String propName, T defValue) {
        super(taskContext);
        this.propName = propName;
        this.defValue = defValue;
        // Compiles immediately, so the context's source entity type must already be set whenever a
        // non-blank name is given.
        preCompile();

    }

    @Override
    public void Compile() {
        // An empty propName gives a constant of defValue with a none description; no entity lookup
        // occurs, so no entity type is needed.
        if (StringUtils.isBlank(this.propName)) {
            valueMode = new ConstMode<>(defValue);
            description = ResManager.loadKDString("(无)", "SourceFieldGetHandle_0", "fi-ai-mservice", new Object[0]);
        } else {
            valueMode = new AutoMode<>(this.taskContext, this.propName);
            description = String.format(ResManager.loadKDString("取源单字段值：%s", "SourceFieldGetHandle_1", "fi-frm-common", new Object[0]), this.propName);
        }
    }

    public IGetValueMode<T> getValueMode() {
        return valueMode;
    }

    @Override
    public List<IVariableMode> getVars() {
        return valueMode.getVars();
    }

    @Override
    public T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        return valueMode.GetValue(fldProperties, sourceRow, extRow);
    }

    private void  preCompile() {
        Compile();
    }
}
