// Stand-in for the application platform (kd.bos): cache options of a data set.
package kd.bos.algo;

public class CacheHint {
    private int timeout;

    /** 超时（毫秒） */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
