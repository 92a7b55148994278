// Stand-in for the host platform: a data entity; values by property name, ignoring case.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.DataStore;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DataEntityState dataEntityState;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type == null) {
            return;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            String key = p.getName().toLowerCase();
            if (p instanceof MulBasedataProp) {
                values.put(key, new MulBasedataDynamicObjectCollection(((EntryProp) p).getItemType(), this));
            } else if (p instanceof EntryProp) {
                values.put(key, new DynamicObjectCollection(((EntryProp) p).getItemType(), this));
            } else if (p instanceof DynamicProperty && ((DynamicProperty) p).getDefaultValue() != null) {
                values.put(key, ((DynamicProperty) p).getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        if (dataEntityState == null) {
            dataEntityState = new DataEntityState();
        }
        return dataEntityState;
    }

    /** As JSON a data entity is its values by property name. */
    @com.fasterxml.jackson.annotation.JsonValue
    Map<String, Object> values() {
        return values;
    }

    /** Literal key first, then "ref_id", then dotted navigation "a.b.c"; unknown keys give null. */
    public Object get(String key) {
        String k = key.toLowerCase();
        if (values.containsKey(k)) {
            return resolve(k);
        }
        if (k.endsWith("_id") && (values.containsKey(k.substring(0, k.length() - 3)) || refProp(k.substring(0, k.length() - 3)) != null)) {
            Object v = values.get(k.substring(0, k.length() - 3));
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        }
        int dot = k.indexOf('.');
        if (dot > 0) {
            String head = k.substring(0, dot);
            String rest = k.substring(dot + 1);
            Object raw = values.get(head);
            if ("id".equals(rest) && refProp(head) != null && !(raw instanceof DynamicObject)) {
                return raw;
            }
            Object h = get(head);
            return h instanceof DynamicObject ? ((DynamicObject) h).get(rest) : null;
        }
        return null;
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public void set(String key, Object value) {
        String k = key.toLowerCase();
        if (k.endsWith("_id") && refProp(k.substring(0, k.length() - 3)) != null) {
            k = k.substring(0, k.length() - 3);
        }
        values.put(k, value);
    }

    private BasedataProp refProp(String k) {
        IDataEntityProperty p = type == null ? null : type.getProperty(k);
        return p instanceof BasedataProp ? (BasedataProp) p : null;
    }

    /** A basedata value known only by its id is loaded on first read. */
    private Object resolve(String k) {
        Object v = values.get(k);
        BasedataProp p = refProp(k);
        if (v == null || v instanceof DynamicObject || p == null) {
            return v;
        }
        String entity = p instanceof ItemClassProp ? getString(((ItemClassProp) p).getTypePropName()) : p.getBaseEntityId();
        if (entity == null || entity.isEmpty() || "".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0)) {
            return null;
        }
        DynamicObject[] found = DataStore.load(EntityMetadataCache.getDataEntityType(entity), Collections.singletonList(v));
        if (found.length == 0) {
            return null;
        }
        values.put(k, found[0]);
        return found[0];
    }

    public Object getPkValue() {
        IDataEntityProperty pk = type == null ? null : type.getPrimaryKey();
        return get(pk == null ? "id" : pk.getName());
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObject getDynamicObject(int index) {
        return (DynamicObject) get(index);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    public long getLong(String key) {
        Object v = get(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        return DataStore.isTrue(get(key));
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public LocaleString getLocaleString(String key) {
        Object v = get(key);
        return v == null || v instanceof LocaleString ? (LocaleString) v : new LocaleString(v.toString());
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
