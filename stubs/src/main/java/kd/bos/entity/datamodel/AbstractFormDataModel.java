// Stand-in for the host platform: the data model of a form; holds one data entity and finds a field's entry row.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private final Map<String, String> fieldEntry = new HashMap<>();    // field (lower case) -> entry key, "" = header
    private final Map<String, String> entryParent = new HashMap<>();   // entry key -> parent entry key, "" = header
    private final Map<String, EntryProp> entryProps = new HashMap<>();
    private final Map<String, IDataEntityProperty> props = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, int[]> selectedRows = new HashMap<>();
    private int init;
    private boolean dataChanged;
    private IDataModelChangeListener listener;

    public AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        index(type, "");
    }

    private void index(DynamicObjectType t, String entry) {
        for (IDataEntityProperty p : t.getProperties()) {
            String name = p.getName().toLowerCase();
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                entryParent.put(name, entry);
                entryProps.put(name, (EntryProp) p);
                index(((EntryProp) p).getItemType(), name);
            } else {
                fieldEntry.putIfAbsent(name, entry);
                props.putIfAbsent(name, p);
            }
        }
    }

    public void setListener(IDataModelChangeListener listener) { this.listener = listener; }

    public void createNewData() {
        dataEntity = (DynamicObject) type.createInstance();
        currentRows.clear();
        dataChanged = false;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
        dataChanged = false;
    }

    /** The field's property, or null when the form has no such field. */
    public IDataEntityProperty getProperty(String key) {
        return props.get(base(key));
    }

    public boolean isEntry(String key) { return entryProps.containsKey(key.toLowerCase()); }

    public EntryProp getEntryProp(String key) { return entryProps.get(key.toLowerCase()); }

    /** The entry a field lives in ("" for the header), or null for an unknown field. */
    public String getEntryOf(String key) {
        return fieldEntry.get(base(key));
    }

    private static String base(String key) {
        String k = key.toLowerCase();
        int dot = k.indexOf('.');
        if (dot > 0) {
            k = k.substring(0, dot);
        }
        return k.endsWith("_id") ? k.substring(0, k.length() - 3) : k;
    }

    private DynamicObject target(String key, int row) {
        String entry = getEntryOf(key);
        if (entry == null || entry.isEmpty()) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int r = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    @Override
    public Object getValue(String key) { return getValue(key, -1); }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject obj = target(key, row);
        return obj == null ? null : obj.get(key);
    }

    @Override
    public void setValue(String key, Object value) { setValue(key, value, -1); }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject obj = target(key, row);
        if (obj == null) {
            return;
        }
        IDataEntityProperty prop = getProperty(key);
        Object old = obj.get(key);
        if (prop instanceof MulBasedataProp && !(value instanceof DynamicObjectCollection)) {
            DynamicObjectCollection coll = obj.getDynamicObjectCollection(key);
            coll.clear();
            for (Object id : ids(value)) {
                coll.addNew().set("fbasedataid", id);
            }
        } else {
            obj.set(key, value);
        }
        Object now = obj.get(key);
        if (init > 0) {
            return;
        }
        dataChanged = true;
        if (listener != null && prop != null && !same(old, now)) {
            listener.propertyChanged(new PropertyChangedArgs(prop, new ChangeData[]{new ChangeData(now)}));
        }
    }

    private static List<Object> ids(Object value) {
        List<Object> ids = new ArrayList<>();
        if (value instanceof Object[]) {
            ids.addAll(Arrays.asList((Object[]) value));
        } else if (value instanceof Collection) {
            ids.addAll((Collection<?>) value);
        } else if (value != null) {
            ids.add(value);
        }
        for (int i = 0; i < ids.size(); i++) {
            if (ids.get(i) instanceof DynamicObject) {
                ids.set(i, ((DynamicObject) ids.get(i)).getPkValue());
            }
        }
        return ids;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObjectCollection || b instanceof DynamicObjectCollection) {
            return false;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof Comparable && b != null && a.getClass() == b.getClass()) {
            @SuppressWarnings("unchecked")
            Comparable<Object> c = (Comparable<Object>) a;
            return c.compareTo(b) == 0;
        }
        return Objects.equals(a, b);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        int index = rows.size() - 1;
        fireAddRows(entryKey, index, 1);
        return index;
    }

    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int first = rows.size();
        for (Map<String, Object> values : setter.getRows()) {
            DynamicObject row = rows.addNew();
            for (Map.Entry<String, Object> v : values.entrySet()) {
                row.set(v.getKey(), v.getValue());
            }
        }
        fireAddRows(entryKey, first, setter.getRows().size());
    }

    private void fireAddRows(String entryKey, int first, int count) {
        if (init > 0 || listener == null || count == 0) {
            return;
        }
        dataChanged = true;
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            added[i] = new RowDataEntity(first + i);
        }
        listener.afterAddRow(new AfterAddRowEventArgs(getEntryProp(entryKey), added));
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey.toLowerCase());
        selectedRows.remove(entryKey.toLowerCase());
    }

    /** Rows selected in the grid of an entry. */
    public int[] getSelectRows(String entryKey) { return selectedRows.getOrDefault(entryKey.toLowerCase(), new int[0]); }
    public void setSelectRows(String entryKey, int[] rows) { selectedRows.put(entryKey.toLowerCase(), rows); }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = entryParent.get(entryKey.toLowerCase());
        if (parent == null || parent.isEmpty()) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        DynamicObject parentRow = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
        if (parentRow == null) {
            return new DynamicObjectCollection();
        }
        return parentRow.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject[] getEntryEntity(String entryKey, int start, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int from = Math.max(0, Math.min(start, rows.size()));
        int to = Math.max(from, Math.min(rows.size(), start + count));
        return rows.subList(from, to).toArray(new DynamicObject[0]);
    }

    @Override
    public int getEntryRowCount(String entryKey) { return getEntryEntity(entryKey).size(); }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryEntity(entryKey).size();
        int r = currentRows.getOrDefault(entryKey.toLowerCase(), 0);
        return size == 0 ? -1 : Math.min(r, size - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) { currentRows.put(entryKey.toLowerCase(), row); }

    @Override
    public DynamicObject getDataEntity() { return dataEntity; }

    /**
     * includeEntry is ignored in this stub, which returns the same data entity with whatever entry
     * rows it holds; the platform's model uses the flag to decide whether entry rows are included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) { return dataEntity; }

    @Override
    public MainEntityType getDataEntityType() { return type; }

    @Override
    public void beginInit() { init++; }

    @Override
    public void endInit() { init = Math.max(0, init - 1); }

    @Override
    public void setDataChanged(boolean changed) { dataChanged = changed; }

    @Override
    public boolean getDataChanged() { return dataChanged; }
}
