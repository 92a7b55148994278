/*
 * Builds string cache keys for dimension configs; for example, key 42 gives frm_rec_dimconfig_42.
 */
package kd.fi.frm.common.cache.gl;

/**
 * 线程缓存键
 */
public class ThreadCacheKey {
    private static final String DIM_CONFIG_ID = "frm_rec_dimconfig_";

    /** 维度配置的线程缓存键 */
    public static String getDimConfigIdKey(Object key) {
        return DIM_CONFIG_ID + key;
    }
}
