/* Stand-in for the kd.bos host platform: a transaction; marked for rollback, closing it puts the store back. */
package kd.bos.db.tx;

import host.Store;

public class TXHandle implements AutoCloseable {

    private final Object[] snapshot = Store.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.restore(snapshot);
            Store.note("transaction rolled back");
        }
    }
}
