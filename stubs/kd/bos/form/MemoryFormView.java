// Stand-in for the application platform (kd.bos): in-memory form view recording what the code asks of it.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;

/** 内存表单视图：记录提示、打开的表单、调用的操作和刷新的控件；控件按标识按需创建。 */
public class MemoryFormView implements IFormView {

    private final IDataModel model;
    private final Map<String, EntryGrid> controls = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> invokedOperations = new ArrayList<>();

    public MemoryFormView(IDataModel model) {
        this.model = model;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getControl(String key) {
        // Any key yields an EntryGrid, created on first use, so this never returns null for an
        // unknown key as the interface comment describes.
        return (T) controls.computeIfAbsent(key, k -> new EntryGrid());
    }

    @Override
    public String getEntityId() {
        return model.getDataEntity().getDataEntityType().getName();
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void updateView(String key) {
        // 数据是活的，无需刷新
    }

    @Override
    public void updateView(String key, int row) {
        // 数据是活的，无需刷新
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // Only records the parameter: no form opens and the close callback is never invoked.
        shownForms.add(parameter);
    }

    @Override
    public void invokeOperation(String operationKey) {
        // Only records the key: no operation runs here.
        invokedOperations.add(operationKey);
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getInvokedOperations() {
        return invokedOperations;
    }
}
