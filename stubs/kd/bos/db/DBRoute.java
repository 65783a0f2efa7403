// Stand-in for the application platform (kd.bos): database route.
package kd.bos.db;

/** 数据库路由（单库，名称不区分）。 */
public class DBRoute {

    /**
     * The route key is ignored in this stub, and every route uses the one in-memory database; the
     * platform uses the key to choose which database to reach.
     */
    public DBRoute(String routeKey) {
    }
}
