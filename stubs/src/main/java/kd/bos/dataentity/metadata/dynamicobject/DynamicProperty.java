// Stand-in for the host platform: a named property of a dynamic type; the alias is its column.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty, Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String alias;
    private IDataEntityType parent;
    private LocaleString displayName;
    private Class<?> propertyType = String.class;
    private Object defaultValue;
    private boolean dbIgnore;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    public IDataEntityType getParent() { return parent; }
    public void setParent(IDataEntityType parent) { this.parent = parent; }
    public LocaleString getDisplayName() { return displayName; }
    public void setDisplayName(LocaleString displayName) { this.displayName = displayName; }
    public Class<?> getPropertyType() { return propertyType; }
    public void setPropertyType(Class<?> propertyType) { this.propertyType = propertyType; }
    public Object getDefaultValue() { return defaultValue; }
    public void setDefaultValue(Object defaultValue) { this.defaultValue = defaultValue; }
    public boolean isDbIgnore() { return dbIgnore; }
    public void setDbIgnore(boolean dbIgnore) { this.dbIgnore = dbIgnore; }

    public Object getValueFast(DynamicObject obj) {
        return obj.get(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
