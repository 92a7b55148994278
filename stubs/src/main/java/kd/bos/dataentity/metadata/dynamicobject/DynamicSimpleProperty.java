// Stand-in for the host platform: a simple (scalar) property with a value class and default value.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        setName(name);
        setPropertyType(propertyType);
        setDefaultValue(defaultValue);
    }
}
