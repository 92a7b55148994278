// Stand-in for the host platform: values cached for the life of the current thread (one request).
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<Object, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    public static boolean exists(Object key) {
        return CACHE.get().containsKey(key);
    }

    /** Computes the value once per thread; later calls return the first value. */
    public static Object get(Object key, Supplier<?> supplier) {
        Map<Object, Object> map = CACHE.get();
        if (!map.containsKey(key)) {
            map.put(key, supplier.get());
        }
        return map.get(key);
    }

    public static Object get(Object key, Supplier<?> supplier, boolean cacheIt) {
        return cacheIt ? get(key, supplier) : supplier.get();
    }

    /** Ends the current request: the runner calls it between commands. */
    public static void clear() {
        CACHE.get().clear();
    }
}
