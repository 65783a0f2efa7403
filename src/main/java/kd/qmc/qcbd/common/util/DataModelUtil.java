/*
 * Reaches a sub-entry through a row of its parent entry in a form data model; deleteSubEntry
 * builds on getSubEntry to empty it and push the change to the entry cache and the view.
 */
package kd.qmc.qcbd.common.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 表单数据模型工具：子分录存取
 */
public class DataModelUtil {

    /**
     * 取单据体某行下的子分录（活动集合，可直接增删行）；行号无效时返回空集合
     */
    public static DynamicObjectCollection getSubEntry(IDataModel model, String parentEntry, String subEntry, int parentRow) {
        DynamicObjectCollection rows = model.getEntryEntity(parentEntry);
        if (parentRow < 0 || parentRow >= rows.size()) {
            // For a bad row a detached empty collection is returned, so clearing it in
            // deleteSubEntry changes nothing in the model.
            return new DynamicObjectCollection();
        }
        return rows.get(parentRow).getDynamicObjectCollection(subEntry);
    }

    /**
     * 清空单据体某行下的子分录并刷新界面
     */
    public static void deleteSubEntry(IDataModel model, IFormView view, String parentEntry, String subEntry, int parentRow) {
        DynamicObjectCollection rows = getSubEntry(model, parentEntry, subEntry, parentRow);
        rows.clear();
        // Clearing the collection is followed by updating the entry cache and refreshing the
        // sub-entry control, so the form reflects the emptied rows.
        model.updateEntryCache(rows);
        view.updateView(subEntry);
    }
}
