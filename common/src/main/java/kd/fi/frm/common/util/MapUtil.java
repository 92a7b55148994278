/*
 * Converts JSON text into a mutable map of value sets.
 */
package kd.fi.frm.common.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;

/**
 * Map 工具
 */
public class MapUtil {

    /**
     * 把 JSON 对象（值为数组）转为可修改的 Map，如 {"bd_material":["1","2"]}；空串得到空 Map
     */
    public static Map<String, Set<Object>> str2SetMap(String str) {
        Map<String, Set<Object>> result = new HashMap<>();
        // Blank input, including whitespace only, returns an empty map without parsing.
        if (StringUtils.isBlank(str)) {
            return result;
        }
        // Example: {"a":["1","1"],"b":"x","c":null} gives a to {1}, b to {x} and c to an empty
        // set, because lists are copied, single values are wrapped and nulls are left out.
        Map<String, Object> map = SerializationUtils.fromJsonString(str, Map.class);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Set<Object> values = new HashSet<>();
            if (entry.getValue() instanceof Collection) {
                values.addAll((Collection<?>) entry.getValue());
            } else if (entry.getValue() != null) {
                values.add(entry.getValue());
            }
            result.put(entry.getKey(), values);
        }
        return result;
    }
}
