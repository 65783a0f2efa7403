// Stand-in for the application platform (kd.bos): logger interface.
package kd.bos.logging;

/** 日志。 */
public interface Log {

    void info(String message);

    void debug(String message);

    void error(String message);

    void error(Throwable t);
}
