// Stand-in for the host platform: the type of a main entity, built from its metadata JSON.
package kd.bos.entity;

import java.util.Map;

public class MainEntityType extends EntityType implements Cloneable {
    private static final long serialVersionUID = 1L;
    private Map<String, Object> metadataJson;

    public Map<String, Object> getMetadataJson() {
        return metadataJson;
    }

    void setMetadataJson(Map<String, Object> metadataJson) {
        this.metadataJson = metadataJson;
    }

    /** A deep copy: the type is built again from its metadata. */
    @Override
    public MainEntityType clone() throws CloneNotSupportedException {
        return EntityMetadataCache.build(metadataJson);
    }
}
