// Stand-in for the application platform (kd.bos): rows of an entry (a list of dynamic objects).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObjectType type;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        // The parent argument is dropped in this stub, while the platform collection keeps it as
        // the object that owns the rows.
        this.type = itemType;
    }

    /** 追加一行新行 */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    public int getRowCount() {
        return size();
    }

    /** 行类型（无类型集合取首行的类型） */
    public DynamicObjectType getDynamicObjectType() {
        return type != null || isEmpty() ? type : get(0).getDynamicObjectType();
    }
}
