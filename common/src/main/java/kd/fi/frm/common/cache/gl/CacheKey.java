/*
 * Immutable key for LocalCacheHelper that pairs a CacheModule with a string key; equals and
 * hashCode both use the two parts, so it works as a hash map key.
 */
package kd.fi.frm.common.cache.gl;

import java.util.Objects;

/**
 * 本地缓存键：模块加键值
 */
public class CacheKey {
    private final CacheModule module;
    private final String key;

    private CacheKey(CacheModule module, String key) {
        this.module = module;
        this.key = key;
    }

    public static CacheKey getCacheKey(CacheModule module, String key) {
        return new CacheKey(module, key);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CacheKey)) {
            return false;
        }
        CacheKey other = (CacheKey) o;
        // Enum constants are singletons, so == compares modules; the string key may be null.
        return module == other.module && Objects.equals(key, other.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(module, key);
    }

    @Override
    public String toString() {
        // Example: module aiReconBaseData with key abc prints aiReconBaseData:abc.
        return module + ":" + key;
    }
}
