// Stand-in for the application platform (kd.bos): form view interface.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

/** 表单视图。 */
public interface IFormView {

    IDataModel getModel();

    /** 按标识取控件，不存在时为 null。 */
    <T> T getControl(String key);

    String getEntityId();

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void updateView(String key);

    void updateView(String key, int row);

    void showForm(FormShowParameter parameter);

    void invokeOperation(String operationKey);
}
