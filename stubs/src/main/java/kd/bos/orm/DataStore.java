// Stand-in for the host platform: tables made from entity metadata, and loading, saving and deleting
// whole data entities (entries, sub-entries, multi-basedata rows) in them.
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class DataStore {
    private static final DBRoute ROUTE = DBRoute.of("orm");

    /** Creates (or widens) the tables of every metadata file on the classpath. */
    public static void createTables(Connection c) throws SQLException {
        try (Statement st = c.createStatement()) {
            for (String number : EntityMetadataCache.allMetadata().keySet()) {
                MainEntityType t = EntityMetadataCache.getDataEntityType(number);
                if (t.getAlias() != null) {
                    createTable(st, t, null);
                }
            }
        }
    }

    private static void createTable(Statement st, DynamicObjectType t, String parentColumn) throws SQLException {
        DynamicProperty pk = (DynamicProperty) t.getPrimaryKey();
        st.execute("CREATE TABLE IF NOT EXISTS " + t.getAlias() + " (" + pk.getAlias() + " "
                + sqlType(pk.getPropertyType()) + " PRIMARY KEY)");
        Map<String, String> cols = new LinkedHashMap<>();
        if (parentColumn != null) {
            cols.put(parentColumn, "BIGINT DEFAULT 0");
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof MulBasedataProp) {
                DynamicProperty ref = (DynamicProperty) ((MulBasedataProp) p).getItemType().getProperty("fbasedataid");
                st.execute("CREATE TABLE IF NOT EXISTS " + p.getAlias() + " (fpkid BIGINT, "
                        + ((EntryType) ((MulBasedataProp) p).getItemType()).getParentColumn() + " BIGINT, fbasedataid "
                        + sqlType(ref.getPropertyType()) + ")");
            } else if (p instanceof EntryProp) {
                EntryType et = (EntryType) ((EntryProp) p).getItemType();
                createTable(st, et, et.getParentColumn());
            } else if (p != pk && p.getAlias() != null) {
                cols.putIfAbsent(p.getAlias(), sqlType(((DynamicProperty) p).getPropertyType()));
            }
        }
        for (Map.Entry<String, String> col : cols.entrySet()) {
            st.execute("ALTER TABLE " + t.getAlias() + " ADD COLUMN IF NOT EXISTS " + col.getKey() + " " + col.getValue());
        }
    }

    private static String sqlType(Class<?> c) {
        if (c == Long.class) {
            return "BIGINT DEFAULT 0";
        } else if (c == Integer.class) {
            return "INT DEFAULT 0";
        } else if (c == BigDecimal.class) {
            return "DECIMAL(38,10) DEFAULT 0";
        } else if (c == Boolean.class) {
            return "CHAR(1) DEFAULT '0'";
        } else if (c == Date.class) {
            return "TIMESTAMP";
        }
        return "VARCHAR DEFAULT ''";
    }

    /** Full objects in the order of ids; missing ids are skipped. */
    public static DynamicObject[] load(MainEntityType t, Collection<?> ids) {
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        Map<String, DynamicObject> byId = new HashMap<>();
        for (DynamicObject o : select(t, t.getPrimaryKey().getAlias(), new ArrayList<>(ids), null, null)) {
            byId.put(String.valueOf(o.getPkValue()), o);
        }
        loadChildren(t, new ArrayList<>(byId.values()));
        Set<DynamicObject> result = new LinkedHashSet<>();
        for (Object id : ids) {
            DynamicObject o = byId.get(String.valueOf(id));
            if (o != null) {
                result.add(o);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    private static List<DynamicObject> select(DynamicObjectType t, String keyColumn, List<?> keys, String order,
            Map<DynamicObject, Object> parents) {
        String sql = "SELECT * FROM " + t.getAlias() + " WHERE " + keyColumn + " IN (" + marks(keys) + ")"
                + (order == null ? "" : " ORDER BY " + order);
        return DB.query(ROUTE, sql, keys.toArray(), rs -> {
            List<DynamicObject> rows = new ArrayList<>();
            while (rs.next()) {
                DynamicObject o = new DynamicObject(t);
                for (IDataEntityProperty p : t.getProperties()) {
                    if (p.getAlias() != null && !(p instanceof EntryProp)) {
                        o.set(p.getName(), fromDb((DynamicProperty) p, rs.getObject(p.getAlias())));
                    }
                }
                if (parents != null) {
                    parents.put(o, rs.getObject(keyColumn));
                }
                rows.add(o);
            }
            return rows;
        });
    }

    private static Object fromDb(DynamicProperty p, Object v) {
        return p.getPropertyType() == Boolean.class ? isTrue(v) : v;
    }

    /** A stored boolean: "1" or "true" (any case, blanks around ignored), or a number other than 0. */
    public static boolean isTrue(Object v) {
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v == null ? "" : v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    private static String marks(Collection<?> keys) {
        return keys.stream().map(k -> "?").collect(Collectors.joining(","));
    }

    private static void loadChildren(DynamicObjectType t, List<DynamicObject> owners) {
        if (owners.isEmpty()) {
            return;
        }
        Map<String, DynamicObject> byId = new HashMap<>();
        owners.forEach(o -> byId.put(String.valueOf(o.getPkValue()), o));
        List<Object> ids = owners.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        for (IDataEntityProperty p : t.getProperties()) {
            if (!(p instanceof EntryProp) || ((EntryProp) p).getItemType().getAlias() == null) {
                continue;
            }
            EntryType et = (EntryType) ((EntryProp) p).getItemType();
            String pk = et.getPrimaryKey().getAlias();
            Map<DynamicObject, Object> parents = new IdentityHashMap<>();
            List<DynamicObject> rows = select(et, et.getParentColumn(), ids, p instanceof MulBasedataProp ? pk : "fseq, " + pk, parents);
            for (DynamicObject row : rows) {
                byId.get(String.valueOf(parents.get(row))).getDynamicObjectCollection(p.getName()).add(row);
            }
            loadChildren(et, rows);
        }
    }

    /** Inserts new and updates existing objects; entries are replaced; ids are assigned where 0. */
    public static void save(DynamicObject[] objs) {
        TXHandle tx = TX.required("DataStore.save");
        try {
            for (DynamicObject o : objs) {
                MainEntityType t = (MainEntityType) o.getDynamicObjectType();
                Object id = assignId(o);
                boolean exists = DB.query(ROUTE, "SELECT 1 FROM " + t.getAlias() + " WHERE "
                        + t.getPrimaryKey().getAlias() + " = ?", new Object[] {id}, ResultSet::next);
                Map<String, Object> cols = columns(o, null, null);
                if (exists) {
                    cols.remove(t.getPrimaryKey().getAlias());
                    DB.execute(ROUTE, "UPDATE " + t.getAlias() + " SET " + String.join(" = ?, ", cols.keySet())
                            + " = ? WHERE " + t.getPrimaryKey().getAlias() + " = ?", append(cols.values(), id));
                } else {
                    insert(t.getAlias(), cols);
                }
                deleteChildren(t, Collections.singletonList(id));
                insertChildren(o, t);
            }
        } catch (RuntimeException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
    }

    private static Object assignId(DynamicObject o) {
        Object id = o.getPkValue();
        if (id == null || (id instanceof Number && ((Number) id).longValue() == 0)) {
            id = DB.genLongIds(o.getDynamicObjectType().getAlias(), 1)[0];
            o.set(o.getDynamicObjectType().getPrimaryKey().getName(), id);
        }
        return id;
    }

    private static Map<String, Object> columns(DynamicObject o, String parentColumn, Object parentId) {
        Map<String, Object> cols = new LinkedHashMap<>();
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            if (p.getAlias() != null && !(p instanceof EntryProp) && !((DynamicProperty) p).isDbIgnore()) {
                Object v = o.get(p.getName());
                if (v == null && p instanceof BasedataProp) {
                    v = o.get(p.getName() + "_id"); // the id of a reference whose row is not there
                }
                cols.put(p.getAlias(), toDb((DynamicProperty) p, v));
            }
        }
        if (parentColumn != null) {
            cols.put(parentColumn, parentId);
        }
        cols.put(o.getDynamicObjectType().getPrimaryKey().getAlias(), o.getPkValue());
        return cols;
    }

    /** Dates and texts in the current language are turned into column values by DB itself. */
    private static Object toDb(DynamicProperty p, Object v) {
        if (p instanceof BasedataProp) {
            v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            return v != null ? v : p.getPropertyType() == String.class ? "" : (Object) 0L;
        }
        return p.getPropertyType() == Boolean.class ? (isTrue(v) ? "1" : "0") : v;
    }

    private static void insert(String table, Map<String, Object> cols) {
        DB.execute(ROUTE, "INSERT INTO " + table + " (" + String.join(", ", cols.keySet()) + ") VALUES ("
                + marks(cols.keySet()) + ")", cols.values().toArray());
    }

    private static Object[] append(Collection<Object> values, Object last) {
        List<Object> all = new ArrayList<>(values);
        all.add(last);
        return all.toArray();
    }

    private static void insertChildren(DynamicObject owner, DynamicObjectType t) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (!(p instanceof EntryProp) || ((EntryProp) p).getItemType().getAlias() == null) {
                continue;
            }
            EntryType et = (EntryType) ((EntryProp) p).getItemType();
            DynamicObjectCollection rows = owner.getDynamicObjectCollection(p.getName());
            for (int i = 0; rows != null && i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                assignId(row);
                if (et.getProperty("seq") != null && row.getInt("seq") == 0) {
                    row.set("seq", i + 1);
                }
                insert(et.getAlias(), columns(row, et.getParentColumn(), owner.getPkValue()));
                insertChildren(row, et);
            }
        }
    }

    /** Deletes objects with their entries, sub-entries and multi-basedata rows. */
    public static void delete(MainEntityType t, Collection<?> ids) {
        if (ids.isEmpty()) {
            return;
        }
        TXHandle tx = TX.required("DataStore.delete");
        try {
            deleteChildren(t, new ArrayList<>(ids));
            DB.execute(ROUTE, "DELETE FROM " + t.getAlias() + " WHERE " + t.getPrimaryKey().getAlias() + " IN ("
                    + marks(ids) + ")", ids.toArray());
        } catch (RuntimeException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
    }

    private static void deleteChildren(DynamicObjectType t, List<?> ids) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (!(p instanceof EntryProp) || ((EntryProp) p).getItemType().getAlias() == null || ids.isEmpty()) {
                continue;
            }
            EntryType et = (EntryType) ((EntryProp) p).getItemType();
            String in = " IN (" + marks(ids) + ")";
            String pk = et.getPrimaryKey().getAlias();
            List<Object> childIds = DB.query(ROUTE, "SELECT " + pk + " FROM " + et.getAlias() + " WHERE "
                    + et.getParentColumn() + in, ids.toArray(), rs -> {
                        List<Object> l = new ArrayList<>();
                        while (rs.next()) {
                            l.add(rs.getObject(1));
                        }
                        return l;
                    });
            deleteChildren(et, childIds);
            DB.execute(ROUTE, "DELETE FROM " + et.getAlias() + " WHERE " + et.getParentColumn() + in, ids.toArray());
        }
    }
}
