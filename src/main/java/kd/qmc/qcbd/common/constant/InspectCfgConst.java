package kd.qmc.qcbd.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * 物料质检信息常量。
 */
public class InspectCfgConst {
    /** 业务类型转换映射（业务类型 → 质检信息业务类型），默认为空，由使用方按需登记。 */
    public static final Map<Object, String> transMap = new HashMap<>();

    private InspectCfgConst() {
    }
}
