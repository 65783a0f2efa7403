// Stand-in for the application platform (kd.bos): form data model interface.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** 表单数据模型：按分录行号读写单据字段。 */
public interface IDataModel {

    /**
     * Writes straight into the row object without firing the change events the platform model
     * raises.
     */
    DynamicObject getDataEntity();

    int getEntryCurrentRowIndex(String entryKey);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value, int row);

    void setValue(String key, Object value, int row, int parentRow);

    void beginInit();

    void endInit();

    void updateEntryCache(DynamicObjectCollection rows);

    int[] batchCreateNewEntryRow(String entryKey, int count);
}
