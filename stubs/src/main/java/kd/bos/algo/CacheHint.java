// Stand-in for the host platform: options of a cached data set.
package kd.bos.algo;

import java.util.concurrent.TimeUnit;

public class CacheHint {
    private int pageSize;
    private long timeoutMillis;

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setTimeout(int timeout, TimeUnit unit) {
        this.timeoutMillis = unit.toMillis(timeout);
    }

    /** 0 = never expires. */
    public long getTimeoutMillis() {
        return timeoutMillis;
    }
}
