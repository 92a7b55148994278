// Stand-in for the host platform: JDBC transactions on the shared connection.
// required() joins the open transaction; requiresNew() inside one runs in a savepoint of it.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.bos.db.DB;

public class TX {
    private static final Deque<TXHandle> scopes = new ArrayDeque<>();
    private static final List<Runnable> hooks = new ArrayList<>();

    public static synchronized TXHandle required(String name) {
        return scopes.isEmpty() ? begin() : new TXHandle(scopes.peek(), null, 0);
    }

    public static synchronized TXHandle requiresNew() {
        if (scopes.isEmpty()) {
            return begin();
        }
        try {
            TXHandle h = new TXHandle(null, DB.getConnection().setSavepoint(), hooks.size());
            scopes.push(h);
            return h;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Runs r when the outermost open transaction commits (dropped on rollback); at once when none is open. */
    public static void afterCommit(Runnable r) {
        synchronized (TX.class) {
            if (!scopes.isEmpty()) {
                hooks.add(r);
                return;
            }
        }
        r.run();
    }

    private static TXHandle begin() {
        try {
            DB.getConnection().setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        TXHandle h = new TXHandle(null, null, 0);
        scopes.push(h);
        return h;
    }

    static void close(TXHandle h) {
        List<Runnable> run = new ArrayList<>();
        synchronized (TX.class) {
            if (h.closed || h.owner != null) {
                h.closed = true;
                return;
            }
            h.closed = true;
            scopes.remove(h);
            Connection c = DB.getConnection();
            try {
                if (h.savepoint != null) {
                    if (h.rollback) {
                        c.rollback(h.savepoint);
                        hooks.subList(h.hookMark, hooks.size()).clear();
                    } else {
                        c.releaseSavepoint(h.savepoint);
                    }
                } else {
                    if (h.rollback) {
                        c.rollback();
                    } else {
                        c.commit();
                        run.addAll(hooks);
                    }
                    hooks.clear();
                    c.setAutoCommit(true);
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        run.forEach(Runnable::run);
    }
}
