/*
 * Subclass that only passes a code and message to the base error code.
 */
package kd.qmc.qcbd.common.errorcode;

import kd.bos.exception.ErrorCode;

/**
 * 质检错误码：错误码与已格式化的提示信息。
 */
public class QmcErrorCode extends ErrorCode {

    public QmcErrorCode(String code, String message) {
        super(code, message);
    }
}
