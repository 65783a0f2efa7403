// Stand-in for the application platform (kd.bos): exception text helper.
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/** 异常工具。 */
public class ExceptionUtils {

    /** 异常堆栈全文。 */
    public static String getExceptionStackTraceMessage(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
