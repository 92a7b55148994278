// Stand-in for the host platform: an entity type (main entity, entry or referenced type).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    String getAlias();

    IDataEntityType getParent();

    DataEntityPropertyCollection getProperties();
}
