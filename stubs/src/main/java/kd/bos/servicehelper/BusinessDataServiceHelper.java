// Stand-in for the host platform: loads whole entity objects (with entries) found by filters or ids.
// The select lists are not needed: whole objects are loaded.
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity, filters, orderBy, -1);
        return DataStore.load(EntityMetadataCache.getDataEntityType(entity), ids);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject[] objs = DataStore.load(EntityMetadataCache.getDataEntityType(entity), Collections.singletonList(pk));
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] objs = load(entity, selectFields, filters);
        return objs.length == 0 ? null : objs[0];
    }

    /**
     * Nothing is cached in this stub: each FromCache method reads the current stored data, whereas
     * the platform serves these calls from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadSingle(entity, selectFields, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadFromCache(entity, selectFields, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : load(entity, selectFields, filters, orderBy)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}
