/*
 * Shows an error code's message as a tip notification on a form view. Only the message is shown,
 * not the code.
 */
package kd.qmc.qcbd.common.errorcode;

import kd.bos.form.IFormView;

/**
 * 质检错误码的界面提示。
 */
public class QmcErrorCodeUtils {

    private QmcErrorCodeUtils() {
    }

    /**
     * 在界面上以提示消息显示错误码的信息，不抛出异常。
     */
    public static void showMessge(IFormView view, QmcErrorCode err) {
        view.showTipNotification(err.getMessage());
    }
}
