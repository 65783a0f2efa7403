/*
 * Turns a message type and optional arguments into an error code object that holds the resolved
 * text.
 */
package kd.qmc.qcbd.common.errorcode;

import kd.qmc.qcbd.common.enums.ErrorTypeEnum;

/**
 * 根据提示类型构造质检错误码。
 */
public class QmcBaseErrorCode {

    private QmcBaseErrorCode() {
    }

    /**
     * @param type 提示类型
     * @param args 提示模板中 %s 的参数，可无
     */
    public static QmcErrorCode getErrorInfo(ErrorTypeEnum type, Object... args) {
        String message = type.getMessage();
        // Without arguments the message is used as is and never passes through String.format.
        if (args != null && args.length > 0) {
            message = String.format(message, args);
        }
        return new QmcErrorCode(type.getCode(), message);
    }
}
