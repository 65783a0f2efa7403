/*
 * Fixed table from application code to inspection-result entity number, filled once when the class
 * loads.
 */
package kd.qmc.qcbd.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * 检验结果常量。
 */
public class InspResultConst {
    private static final Map<String, String> INSPRESULT_APP_MAP = new HashMap<>();

    static {
        INSPRESULT_APP_MAP.put("qcp", "qcp_inspectresult");
        INSPRESULT_APP_MAP.put("qcpp", "qcpp_inspectresult");
    }

    private InspResultConst() {
    }

    /**
     * 应用编码 → 检验结果实体标识；未登记的应用取值为 null。
     */
    public static Map<String, String> getInspresultAppMap() {
        // Returns the live map, not a copy, so anything a caller puts into it is seen by every
        // later caller.
        return INSPRESULT_APP_MAP;
    }
}
