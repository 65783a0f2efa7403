// Stand-in for the application platform (kd.bos): null-safe string helpers.
package kd.bos.dataentity.utils;

/** 字符串工具（null 安全）。 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** 无分隔符拼接各元素的字符串形式（null 为空串）。 */
    public static String join(Object[] array) {
        StringBuilder sb = new StringBuilder();
        for (Object o : array) {
            if (o != null) {
                sb.append(o);
            }
        }
        return sb.toString();
    }
}
