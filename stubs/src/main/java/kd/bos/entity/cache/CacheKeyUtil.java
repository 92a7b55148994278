// Stand-in for the host platform: lifetime of page cache keys in seconds (configurable).
package kd.bos.entity.cache;

import kd.bos.util.ConfigurationUtil;

public class CacheKeyUtil {

    public static int getPageCacheKeyTimeout() {
        return ConfigurationUtil.getInteger("pagecache.key.timeout", 3600);
    }
}
