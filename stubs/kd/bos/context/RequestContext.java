// Stand-in for the application platform (kd.bos): request context of the current user.
package kd.bos.context;

/** 请求上下文（单例），当前用户 id 固定。 */
public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();
    private long currUserId = 1L;

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
