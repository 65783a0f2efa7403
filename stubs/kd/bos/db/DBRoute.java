// Stand-in for the application platform (kd.bos): database route.
package kd.bos.db;

/** 数据库路由（单库，仅记名称）。 */
public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }
}
