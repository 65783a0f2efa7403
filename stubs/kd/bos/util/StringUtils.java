// Stand-in for the application platform (kd.bos): string checks.
package kd.bos.util;

/** 字符串工具。 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** 是否为数值（允许正负号与小数）。 */
    public static boolean isNumeric(String s) {
        return s != null && s.matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");
    }
}
