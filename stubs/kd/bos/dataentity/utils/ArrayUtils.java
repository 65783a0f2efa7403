// Stand-in for the application platform (kd.bos): array helpers.
package kd.bos.dataentity.utils;

import java.util.Arrays;

/** 数组工具。 */
public class ArrayUtils {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean contains(Object[] array, Object value) {
        return array != null && Arrays.asList(array).contains(value);
    }
}
