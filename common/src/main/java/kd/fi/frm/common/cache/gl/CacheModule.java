/*
 * Namespaces for CacheKey, so equal key strings under different modules stay apart.
 */
package kd.fi.frm.common.cache.gl;

/**
 * 缓存模块，用于区分缓存键的命名空间
 */
public enum CacheModule {
    aiReconBaseData
}
