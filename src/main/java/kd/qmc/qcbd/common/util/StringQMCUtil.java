/*
 * String helpers for array membership and joining.
 */
package kd.qmc.qcbd.common.util;

import java.util.Arrays;

/**
 * 字符串工具。
 */
public class StringQMCUtil {

    private StringQMCUtil() {
    }

    /** value 是否与数组中某个元素相等；value 为 null 时返回 false。 */
    public static boolean inside(String value, String[] values) {
        return value != null && Arrays.asList(values).contains(value);
    }

    /** 以分隔符拼接。 */
    public static String getCombStr(String separator, String... items) {
        // A null item is joined as the text "null", and no items gives "".
        return String.join(separator, items);
    }
}
