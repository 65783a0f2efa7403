/*
 * Each constant pairs a fixed error code with a message text and a resource key for the resource
 * manager.
 */
package kd.qmc.qcbd.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 质检提示信息类型：错误码与多语言提示模板（可含 %s 占位符）。
 */
public enum ErrorTypeEnum {
    Msg_SampOverMatQty("QMC_QCBD_001", "样本数量大于物料数量。", "ErrorTypeEnum_0"),
    Msg_ProjOver("QMC_QCBD_002", "检验项目的合格数与不合格数之和不能大于项目样本数。", "ErrorTypeEnum_1"),
    Msg_SampOver("QMC_QCBD_003", "样本的合格数与不合格数之和不能大于样本数量。", "ErrorTypeEnum_2"),
    /**
     * The only constant with a placeholder, so callers pass one format argument for %s.
     */
    MSG_GtZero("QMC_QCBD_004", "%s必须大于0。", "ErrorTypeEnum_3"),
    Msg_HasSamp("QMC_QCBD_005", "实际样本数已达到样本数量，不能再新增样本。", "ErrorTypeEnum_4"),
    MSG_MAX_RINSQTYVALUE("QMC_QCBD_006", "样本数量必须在1到10000之间。", "ErrorTypeEnum_5");

    private final String code;
    private final String text;
    private final String resKey;

    ErrorTypeEnum(String code, String text, String resKey) {
        this.code = code;
        this.text = text;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        // Loaded on every call rather than stored, so each call goes through the resource lookup
        // again.
        return ResManager.loadKDString(text, resKey, "qmc-qcbd-business");
    }
}
