// Stand-in for the host platform: the string cache of one page; every PageCache of the same page id sees the same values.
package kd.bos.mvc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> STORE = new ConcurrentHashMap<>();
    private final String pageId;

    public PageCache(String pageId, boolean unused) {
        this.pageId = pageId;
    }

    private Map<String, String> map() {
        return STORE.computeIfAbsent(pageId, k -> new ConcurrentHashMap<>());
    }

    @Override
    public String get(String key) { return map().get(key); }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            map().remove(key);
        } else {
            map().put(key, value);
        }
    }

    @Override
    public void remove(String key) { map().remove(key); }

    @Override
    public String getPageId() { return pageId; }

    /** Drops the values of a page that was closed. */
    public static void release(String pageId) { STORE.remove(pageId); }
}
