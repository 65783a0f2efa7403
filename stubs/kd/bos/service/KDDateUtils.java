// Stand-in for the application platform (kd.bos): current time.
package kd.bos.service;

import java.util.Date;

/** 日期工具。 */
public class KDDateUtils {

    public static Date now() {
        return new Date();
    }
}
