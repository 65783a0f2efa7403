/*
 * Maps list elements to text, with null becoming "null" through String.valueOf.
 */
package kd.qmc.qcbd.common.util;

import java.util.List;
import java.util.stream.Collectors;

/**
 * 列表工具。
 */
public class ListQMCUtil {

    private ListQMCUtil() {
    }

    /** 各元素转为文本（String.valueOf）。 */
    public static List<String> convertListStr(List<Object> list) {
        return list.stream().map(String::valueOf).collect(Collectors.toList());
    }
}
