// Stand-in for the application platform (kd.bos): in-memory data model over one bill object.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 内存数据模型：分录键定位单据分录行，子分录键定位父分录当前行下的子分录。
 */
public class MemoryDataModel implements IDataModel {

    private final DynamicObject bill;
    /** 字段名 → 所在分录键（表头为 null）。 */
    private final Map<String, String> fieldEntry = new HashMap<>();
    /** 分录键 → 父分录键（表头为 null）。 */
    private final Map<String, String> entryParent = new HashMap<>();
    private final Map<String, DynamicObjectType> entryTypes = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();

    public MemoryDataModel(DynamicObject bill) {
        this.bill = bill;
        scan(bill.getDynamicObjectType(), null);
    }

    private void scan(DynamicObjectType type, String entry) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) && !fieldEntry.containsKey(p.getName())) {
                fieldEntry.put(p.getName(), entry);
            }
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getItemType();
                entryParent.put(p.getName(), entry);
                entryTypes.put(p.getName(), itemType);
                scan(itemType, p.getName());
            }
        }
    }

    /** 测试钩子：设置分录当前行（行被删除后取末行）。 */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public DynamicObject getDataEntity() {
        return bill;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        int size = getEntryEntity(entryKey).size();
        return row == null ? (size > 0 ? 0 : -1) : Math.min(row, size - 1);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = entryParent.get(entryKey);
        return parent == null ? bill.getDynamicObjectCollection(entryKey)
                : rows(entryKey, getEntryCurrentRowIndex(parent));
    }

    /** 父分录第 parentRow 行下的子分录行。 */
    private DynamicObjectCollection rows(String entryKey, int parentRow) {
        DynamicObject parent = getEntryRowEntity(entryParent.get(entryKey), parentRow);
        return parent == null ? new DynamicObjectCollection(entryTypes.get(entryKey), null)
                : parent.getDynamicObjectCollection(entryKey);
    }

    private static DynamicObject row(DynamicObjectCollection rows, int row) {
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return row(getEntryEntity(entryKey), row);
    }

    @Override
    public Object getValue(String key) {
        String entry = fieldEntry.get(key);
        return entry == null ? bill.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = fieldEntry.get(key);
        if (entry == null) {
            return bill.get(key);
        }
        DynamicObject obj = getEntryRowEntity(entry, row);
        return obj == null ? null : obj.get(key);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = fieldEntry.get(key);
        DynamicObject obj = entry == null ? bill : getEntryRowEntity(entry, row);
        if (obj != null) {
            // Writes straight into the row object without firing the change events the platform
            // model raises.
            obj.set(key, value);
        }
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        String entry = fieldEntry.get(key);
        if (entry == null || entryParent.get(entry) == null) {
            setValue(key, value, row);
            return;
        }
        DynamicObject obj = row(rows(entry, parentRow), row);
        if (obj != null) {
            obj.set(key, value);
        }
    }

    /** 无值更新事件派发，故初始化标记无需处理。 */
    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    /**
     * Empty body: rows are read live from the bill, so there is no entry cache to refresh.
     */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            rows.addNew();
            indexes[i] = rows.size() - 1;
        }
        return indexes;
    }
}
