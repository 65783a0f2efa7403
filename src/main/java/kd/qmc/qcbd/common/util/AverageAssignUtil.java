/*
 * Splits a list into consecutive chunks that keep the original order.
 */
package kd.qmc.qcbd.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表分片工具。
 */
public class AverageAssignUtil {

    private AverageAssignUtil() {
    }

    /**
     * 按原顺序切分为每片最多 maxSize 个元素的连续分片。
     */
    public static <T> List<List<T>> getAssignListByMaxSize(List<T> list, int maxSize) {
        List<List<T>> result = new ArrayList<>();
        // Each chunk is copied into its own ArrayList, so it stays valid if the source list
        // changes later; for example, 5 items with maxSize 2 give chunks of 2, 2 and 1. An empty
        // list gives an empty result, and maxSize must be positive for the loop to advance.
        for (int i = 0; i < list.size(); i += maxSize) {
            result.add(new ArrayList<>(list.subList(i, Math.min(i + maxSize, list.size()))));
        }
        return result;
    }
}
