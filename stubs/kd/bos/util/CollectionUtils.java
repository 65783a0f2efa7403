// Stand-in for the application platform (kd.bos): null-safe collection checks.
package kd.bos.util;

import java.util.Collection;

/** 集合工具。 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }
}
