// Stand-in for the host platform: queries of entity fields (aliases, dotted paths, entries, expressions)
// returning plain rows keyed by the select aliases.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QuerySql;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        QuerySql q = new QuerySql(entity);
        List<Object[]> rows = q.select(selectFields, filters, orderBy, -1);
        List<Class<?>> classes = q.classes(rows);
        DynamicObjectType type = new DynamicObjectType(entity);
        for (int i = 0; i < q.labels.size(); i++) {
            type.addProperty(new DynamicSimpleProperty(q.labels.get(i), classes.get(i), null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Object[] row : rows) {
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < row.length; i++) {
                obj.set(q.labels.get(i), row[i]);
            }
            result.add(obj);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !new QuerySql(entity).select("id", filters, null, 1).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        LinkedHashSet<Object> ids = new LinkedHashSet<>();
        for (Object[] row : new QuerySql(entity).select("id", filters, orderBy, -1)) {
            if (top < 0 || ids.size() < top) {
                ids.add(row[0]);
            }
        }
        return new ArrayList<>(ids);
    }

    /**
     * The algoKey argument is not used here, and every row is fetched and held in memory before
     * the data set is built. In the platform, algoKey identifies the data set that the call
     * creates.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        QuerySql q = new QuerySql(entity);
        List<Object[]> rows = q.select(selectFields, filters, orderBy, -1);
        List<Class<?>> classes = q.classes(rows);
        DataType[] types = new DataType[classes.size()];
        for (int i = 0; i < types.length; i++) {
            Class<?> c = classes.get(i);
            types[i] = c == Long.class ? DataType.LongType : c == Integer.class ? DataType.IntegerType
                    : c == BigDecimal.class ? DataType.BigDecimalType : Date.class.isAssignableFrom(c) ? DataType.DateType
                    : c == Boolean.class ? DataType.BooleanType : DataType.StringType;
        }
        return Algo.createDataSet(RowMetaFactory.createRowMeta(q.labels.toArray(new String[0]), types), rows);
    }
}
