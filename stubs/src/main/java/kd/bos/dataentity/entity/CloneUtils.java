// Stand-in for the host platform: deep copy of a data entity (entries copied, references shared).
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class CloneUtils {
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKey;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKey) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKey = clearPrimaryKey;
    }

    public Object clone(DynamicObject src) {
        return copy(src);
    }

    private DynamicObject copy(DynamicObject src) {
        DynamicObject dst = new DynamicObject(src.getDynamicObjectType());
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            IDataEntityProperty p = src.getDynamicObjectType() == null ? null
                    : src.getDynamicObjectType().getProperty(e.getKey());
            Object v = e.getValue();
            if (onlyDbProperty && p != null && p.getAlias() == null && !(p instanceof EntryProp)) {
                dst.values().remove(e.getKey());
            } else if (v instanceof DynamicObjectCollection && p instanceof EntryProp) {
                DynamicObjectCollection from = (DynamicObjectCollection) v;
                DynamicObjectCollection to = (DynamicObjectCollection) dst.values().get(e.getKey());
                for (DynamicObject row : from) {
                    to.add(copy(row));
                }
            } else {
                dst.values().put(e.getKey(), v);
            }
        }
        if (clearPrimaryKey && dst.getDynamicObjectType() != null && dst.getDynamicObjectType().getPrimaryKey() != null) {
            dst.set(dst.getDynamicObjectType().getPrimaryKey().getName(), 0L);
        }
        return dst;
    }
}
