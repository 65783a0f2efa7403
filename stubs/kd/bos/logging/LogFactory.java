// Stand-in for the application platform (kd.bos): logger factory over java.util.logging at fine level.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** 日志工厂：写入 java.util.logging（FINE 级，默认不输出）。 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        final Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message) {
                // Unlike the platform's levels, info and error go to FINE and debug to FINER, so
                // nothing shows by default.
                logger.fine(message);
            }

            @Override
            public void debug(String message) {
                logger.finer(message);
            }

            @Override
            public void error(String message) {
                logger.fine(message);
            }

            @Override
            public void error(Throwable t) {
                logger.log(Level.FINE, t.getMessage(), t);
            }
        };
    }
}
