// Stand-in for the host platform: hands formula variables their values from the active row.
package kd.bos.entity.botp.runtime;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.formula.OutValue;

public class CRExpressionContext {
    private DynamicObject activeRow;
    private Map<String, DynamicProperty> fldProperties;

    /** srcType is not needed by the stand-in: values come from the active row itself. */
    public CRExpressionContext(IDataEntityType srcType, DynamicObject activeRow, Map<String, DynamicProperty> fldProperties) {
        this.activeRow = activeRow;
        this.fldProperties = fldProperties;
    }

    public void setActiveRow(DynamicObject activeRow) {
        this.activeRow = activeRow;
    }

    public void setFldProperties(Map<String, DynamicProperty> fldProperties) {
        this.fldProperties = fldProperties;
    }

    /**
     * Reads name from the active row: through its entry in fldProperties when it has one, otherwise
     * by (dotted) field name. False when there is no active row.
     */
    public boolean tryGetValue(String name, OutValue<Object> value) {
        if (activeRow == null) {
            return false;
        }
        DynamicProperty prop = fldProperties == null ? null : fldProperties.get(name);
        value.set(prop != null ? prop.getValueFast(activeRow) : activeRow.get(name));
        return true;
    }
}
