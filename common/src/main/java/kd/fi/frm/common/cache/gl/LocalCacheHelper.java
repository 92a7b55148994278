/*
 * Process-wide map from CacheKey to any value, held until it is replaced or removed.
 */
package kd.fi.frm.common.cache.gl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 进程内缓存，保存的值原样返回（包括空集合）
 */
public class LocalCacheHelper {
    private static final Map<CacheKey, Object> CACHE = new ConcurrentHashMap<>();

    public static <T> T get(CacheKey key, Class<T> cls) {
        // Returns null when the key is absent; a stored value of another type throws
        // ClassCastException.
        return cls.cast(CACHE.get(key));
    }

    public static void put(CacheKey key, Object value) {
        // ConcurrentHashMap rejects null values, so null is treated as removal.
        if (value == null) {
            CACHE.remove(key);
        } else {
            CACHE.put(key, value);
        }
    }
}
