// Stand-in for the application platform (kd.bos): transaction scopes over the stand-in database.
package kd.bos.db.tx;

import java.sql.Connection;
import java.util.LinkedList;

import kd.bos.db.DB;

/** 事务范围：requiresNew 开启独立连接事务，notSupported 挂起当前事务（线程内嵌套栈）。 */
public class TX {

    private static final ThreadLocal<LinkedList<TXHandle>> STACK = ThreadLocal.withInitial(LinkedList::new);

    public static TXHandle requiresNew() {
        return push(new TXHandle(DB.newConnection()));
    }

    public static TXHandle notSupported() {
        return push(new TXHandle(null));
    }

    /** 当前线程所处独立事务的连接；无事务或已挂起时为 null。 */
    public static Connection current() {
        TXHandle top = STACK.get().peek();
        return top == null ? null : top.connection;
    }

    private static TXHandle push(TXHandle handle) {
        STACK.get().push(handle);
        return handle;
    }

    static void pop(TXHandle handle) {
        STACK.get().remove(handle);
    }
}
