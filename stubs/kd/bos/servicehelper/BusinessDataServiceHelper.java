// Stand-in for the application platform (kd.bos): loading full records from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.MemoryQuery;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;

/** 加载得到与库分离的完整对象（选择字段不限制加载内容）。 */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return load(entity, select, filters, null, 0);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy, int top) {
        // The select argument is ignored, so every field is loaded; the platform loads only the
        // listed fields.
        List<DynamicObject> recs = MemoryQuery.records(entity, filters, orderBy, top);
        DynamicObject[] out = new DynamicObject[recs.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = MemoryStore.copy(recs.get(i), true);
        }
        return out;
    }

    /** 按主键顺序加载，不存在的跳过 */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = MemoryStore.load(type.getName(), pk);
            if (obj != null) {
                out.add(obj);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return MemoryStore.load(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return MemoryStore.load(entity, pk);
    }

    /** 首条满足条件的记录，无则 null */
    public static DynamicObject loadSingleFromCache(String entity, String select, QFilter[] filters) {
        DynamicObject[] objs = load(entity, select, filters, null, 1);
        return objs.length == 0 ? null : objs[0];
    }

    /** 按主键索引的记录 */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : load(entity, select, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
