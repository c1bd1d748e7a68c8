/* Stand-in for the Kingdee Cosmic platform: TXHandle. */
package kd.bos.db.tx;

import kd.bos.host.Database;

/**
 * A transaction scope. close() ends it: commit, or rollback when markRollback() was called. A scope that
 * joined an outer transaction (TX.required inside a transaction) marks the outer one instead.
 */
public class TXHandle implements AutoCloseable {

    private final Database.Tx tx;
    private final boolean owner;
    private boolean closed;

    TXHandle(Database.Tx tx, boolean owner) {
        this.tx = tx;
        this.owner = owner;
    }

    public void markRollback() {
        if (tx != null) {
            tx.markRollback();
        }
    }

    public boolean isRollback() {
        return tx != null && tx.isRollbackOnly();
    }

    public void commit() {
        if (tx != null && owner && !closed) {
            Database.commit(tx);
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (tx != null && owner) {
            Database.end(tx, true);
        }
    }
}
