// Stand-in for the host platform: a reference to another entity, stored as its id.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    private String baseEntityId;
    private DynamicObjectType complexType;
    private IDataEntityProperty refIdProp;
    private String refIdPropName;
    private String orgProp;

    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }
    public void setRefIdProp(IDataEntityProperty refIdProp) { this.refIdProp = refIdProp; }
    public void setRefIdPropName(String refIdPropName) { this.refIdPropName = refIdPropName; }
    public void setOrgProp(String orgProp) { this.orgProp = orgProp; }
    public void setComplexType(DynamicObjectType complexType) { this.complexType = complexType; }

    /** The referenced type: by default the referenced entity's own scalar fields. */
    public DynamicObjectType getComplexType() {
        if (complexType == null) {
            complexType = EntityMetadataCache.getRefType(baseEntityId);
        }
        return complexType;
    }
}
