// Stand-in for the host platform: a named lock held in memory by one DLock object at a time.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock {
    private static final Map<String, DLock> HELD = new HashMap<>();

    private final String name;
    private String owner;

    private DLock(String name) {
        this.name = name;
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    public DLock fastMode() {
        return this;
    }

    public boolean tryLock(long waitMillis) {
        long end = System.currentTimeMillis() + waitMillis;
        synchronized (HELD) {
            while (true) {
                DLock holder = HELD.get(name);
                if (holder == null || holder == this) {
                    owner = Thread.currentThread().getName();
                    HELD.put(name, this);
                    return true;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    HELD.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    public void close() {
        synchronized (HELD) {
            if (HELD.get(name) == this) {
                HELD.remove(name);
                HELD.notifyAll();
            }
        }
    }

    /** Who holds the lock, or null when nobody does. */
    public static String getLockInfo(String name) {
        synchronized (HELD) {
            DLock holder = HELD.get(name);
            return holder == null ? null : name + " held by " + holder.owner;
        }
    }
}
