/*
 * Maps an application code to the entity number of its inspection-object form, using a fixed table
 * filled once when the class loads.
 */
package kd.qmc.qcbd.business.helper;

import java.util.HashMap;
import java.util.Map;

/**
 * 检验对象帮助类。
 */
public class InspObjectHelper {
    private static final Map<String, String> INSPOBJ_APP_MAP = new HashMap<>();

    static {
        INSPOBJ_APP_MAP.put("qcp", "qcp_inspectobject");
        INSPOBJ_APP_MAP.put("qcpp", "qcpp_inspectobject");
    }

    private InspObjectHelper() {
    }

    /**
     * 应用编码 → 检验对象实体标识；未登记的应用返回 null。
     */
    public static String getInspObjEntityNumberByAppid(String appId) {
        return INSPOBJ_APP_MAP.get(appId);
    }
}
