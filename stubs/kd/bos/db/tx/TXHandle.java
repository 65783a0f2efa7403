// Stand-in for the application platform (kd.bos): handle of a transaction scope.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/** 事务句柄：关闭时提交，标记回滚后关闭则回滚。 */
public class TXHandle implements AutoCloseable {

    final Connection connection;
    private boolean rollback;

    TXHandle(Connection connection) {
        this.connection = connection;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        TX.pop(this);
        if (connection == null) {
            return;
        }
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.close();
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("db.tx", e.getMessage()));
        }
    }
}
