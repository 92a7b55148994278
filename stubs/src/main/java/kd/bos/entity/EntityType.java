// Stand-in for the host platform: an entity type that can find a property in itself or its entries.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = getProperty(name);
        for (int i = 0; p == null && i < getProperties().size(); i++) {
            IDataEntityProperty c = getProperties().get(i);
            if (c instanceof EntryProp && !(c instanceof MulBasedataProp)
                    && ((EntryProp) c).getItemType() instanceof EntityType) {
                p = ((EntityType) ((EntryProp) c).getItemType()).findProperty(name);
            }
        }
        return p;
    }
}
