// Stand-in for the host platform: the primary key property ("id") of a type.
package kd.bos.dataentity.metadata.dynamicobject;

public class PrimaryKeyProperty extends DynamicSimpleProperty {
    private static final long serialVersionUID = 1L;

    public PrimaryKeyProperty(String name, Class<?> propertyType, String alias) {
        super(name, propertyType, propertyType == String.class ? "" : (Object) 0L);
        setAlias(alias);
    }
}
