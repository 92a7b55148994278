// Stand-in for the host platform: a dynamic type (name, table alias, properties, primary key).
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String alias;
    private IDataEntityType parent;
    private LocaleString displayName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private IDataEntityProperty primaryKey;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    public IDataEntityType getParent() { return parent; }
    public void setParent(IDataEntityType parent) { this.parent = parent; }
    public LocaleString getDisplayName() { return displayName; }
    public void setDisplayName(LocaleString displayName) { this.displayName = displayName; }
    public DataEntityPropertyCollection getProperties() { return properties; }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public void addProperty(IDataEntityProperty p) {
        if (p instanceof DynamicProperty) {
            ((DynamicProperty) p).setParent(this);
        }
        properties.add(p);
    }

    public IDataEntityProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(IDataEntityProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
