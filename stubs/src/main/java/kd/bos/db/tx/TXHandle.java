// Stand-in for the host platform: an open transaction scope; close() commits or rolls back.
package kd.bos.db.tx;

import java.sql.Savepoint;

public class TXHandle implements AutoCloseable {
    final TXHandle owner;
    final Savepoint savepoint;
    final int hookMark;
    boolean rollback;
    boolean closed;

    TXHandle(TXHandle owner, Savepoint savepoint, int hookMark) {
        this.owner = owner;
        this.savepoint = savepoint;
        this.hookMark = hookMark;
    }

    /** Marks the transaction this handle runs in to roll back when it ends. */
    public void markRollback() {
        (owner == null ? this : owner).rollback = true;
    }

    @Override
    public void close() {
        TX.close(this);
    }
}
