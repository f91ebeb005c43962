// Stand-in for the host platform's transaction handle of a transaction of its own: closing it keeps
// the H2 work and the store changes made inside it, or undoes both after markRollback. The store
// changes it keeps outlive the rollback of an enclosing operation (host.Store.keep). On H2 a handle
// opened inside another is a savepoint of the outer one; the outermost commits.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import host.Sql;
import host.Store;

public final class TXHandle implements AutoCloseable {

    private static int open;

    private final Object stored = Store.snapshot();
    private final Savepoint savepoint;
    private boolean rollback;

    TXHandle() {
        Connection connection = Sql.connection();
        try {
            connection.setAutoCommit(false);
            savepoint = connection.setSavepoint();
        } catch (SQLException e) {
            throw Sql.failure(e);
        }
        open++;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        Connection connection = Sql.connection();
        try {
            if (rollback) {
                connection.rollback(savepoint);
                Store.restore(stored);
            } else {
                connection.releaseSavepoint(savepoint);
                Store.keep(stored);
            }
            if (--open == 0) {
                connection.commit();
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw Sql.failure(e);
        }
    }
}
