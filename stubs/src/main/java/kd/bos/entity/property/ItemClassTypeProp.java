// Stand-in for the host platform: the field naming the entity of an item-class reference.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

public class ItemClassTypeProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    private List<String> baseEntityIds = new ArrayList<>();

    public List<String> getBaseEntityIds() {
        return baseEntityIds;
    }

    public void setBaseEntityIds(List<String> baseEntityIds) {
        this.baseEntityIds = baseEntityIds;
    }
}
