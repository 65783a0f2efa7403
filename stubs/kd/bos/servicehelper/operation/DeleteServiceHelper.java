// Stand-in for the application platform (kd.bos): deleting records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.MemoryQuery;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** 删除满足条件的记录，返回删除数 */
    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject rec : MemoryQuery.records(entity, filters, null, 0)) {
            n += MemoryStore.delete(entity, rec.getPkValue()) ? 1 : 0;
        }
        return n;
    }

    /** 按主键删除；元素须为主键值 */
    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            if (pk instanceof DynamicObject) {
                throw new IllegalArgumentException("not a primary key: " + type.getName());
            }
            MemoryStore.delete(type.getName(), pk);
        }
    }
}
