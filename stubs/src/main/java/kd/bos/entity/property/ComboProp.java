// Stand-in for the host platform: a combo field with its items (value, name).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ComboProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    private List<Map<String, Object>> items = new ArrayList<>();

    public List<Map<String, Object>> getItems() {
        return items;
    }

    public void setItems(List<Map<String, Object>> items) {
        this.items = items;
    }
}
