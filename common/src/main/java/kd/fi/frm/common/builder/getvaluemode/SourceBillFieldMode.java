/*
 * Variable bound to a property of the source entity, as chosen in FormulaMode.buildVarMode. It
 * records the property and a path-qualified name. It reads its value from the row through the
 * field map entry keyed by the variable text.
 */
package kd.fi.frm.common.builder.getvaluemode;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;

public class SourceBillFieldMode extends UnknownVariableMode {

    private IDataEntityProperty sourceField;
    private String fullPropName;

    public SourceBillFieldMode(String var, String[] keyItems, IDataEntityProperty sourceField) {
        super(var, keyItems);
        this.sourceField = sourceField;
        // The path depends on where the property sits. On the main entity the text stays as is; on
        // a subentry it is prefixed by the grandparent and parent names; otherwise by the parent
        // name. Example: "amount" on an entry named entryentity gives "entryentity.amount".
        if (sourceField.getParent() instanceof MainEntityType) {
            this.fullPropName = var;
        } else if (sourceField.getParent() instanceof SubEntryType) {
            this.fullPropName = sourceField.getParent().getParent().getName() + "." + sourceField.getParent().getName() + "." + var;
        } else {
            this.fullPropName = sourceField.getParent().getName() + "." + var;
        }

    }

    public IDataEntityProperty getSourceField() {
        return sourceField;
    }

    public String getFullPropName() {
        return fullPropName;
    }

    @Override
    public Object GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        // Looks up by the variable text, not fullPropName, and returns null when the map has no
        // such entry; extRow is not used.
        DynamicProperty prop = fldProperties.get(this.var);
        if (prop != null) {
            return prop.getValueFast(sourceRow);
        }
        return null;
    }
}
