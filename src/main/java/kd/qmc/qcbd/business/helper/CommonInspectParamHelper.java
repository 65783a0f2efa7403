/*
 * Reads one boolean flag from a transaction type record. A missing record counts as false, so
 * callers need no null check.
 */
package kd.qmc.qcbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 检验参数帮助类。
 */
public class CommonInspectParamHelper {

    private CommonInspectParamHelper() {
    }

    /**
     * 事务类型是否按检验项目录入（字段 inspitemmod）；为 false 时按单据（检验标准）录入，事务类型为空时返回 false。
     */
    public static Boolean isInspItemMod(DynamicObject transactype) {
        return transactype != null && transactype.getBoolean("inspitemmod");
    }
}
