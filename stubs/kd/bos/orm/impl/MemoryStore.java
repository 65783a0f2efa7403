// Stand-in for the application platform (kd.bos): in-memory store of saved records, per main entity.
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 内存库：每个主实体一张表，存取均深拷贝，引用只存主键；预置数据按需（及 reset 后）装入。
 */
public final class MemoryStore {
    private static final String ENTITY_OBJECT = "bos_entityobject";
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000000L);

    private MemoryStore() {
    }

    /** 测试钩子：清空全部记录，预置数据在下次访问时重新装入 */
    public static synchronized void reset() {
        TABLES.clear();
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    /** 实体的全部已存记录（库中对象，勿修改） */
    public static synchronized List<DynamicObject> records(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    /** 库中记录（不拷贝），无则 null */
    public static synchronized DynamicObject find(String entity, Object pk) {
        if (!EntityMetadataCache.getEntityNumbers().contains(entity) || pk == null) {
            return null;
        }
        Object key = key(entity, pk);
        DynamicObject rec = table(entity).get(key);
        if (rec == null && ENTITY_OBJECT.equals(entity) && !key.toString().trim().isEmpty()) {
            rec = entityObject(key.toString());
            table(entity).put(key, rec);
        }
        return rec;
    }

    /** 加载一条记录（拷贝），无则 null */
    public static DynamicObject load(String entity, Object pk) {
        DynamicObject rec = find(entity, pk);
        return rec == null ? null : copy(rec, true);
    }

    /** 按主键加载引用对象 */
    public static DynamicObject loadRef(String entity, Object pk) {
        return load(entity, pk);
    }

    /** 实体主键是否为文本 */
    public static boolean textPk(String entity) {
        return EntityMetadataCache.getEntityNumbers().contains(entity)
                && "text".equals(EntityMetadataCache.getDataEntityType(entity).getProperty("id").getFieldType());
    }

    /** 保存整条记录：为新记录及新行生成主键（写回传入对象），存入拷贝 */
    public static synchronized void save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        assignIds(obj, !textPk(entity));
        DynamicObject rec = copy(obj, true);
        DynamicObject old = table(entity).get(key(entity, obj.getPkValue()));
        if (old != null) {
            dropGone(obj, rec, old);
        }
        table(entity).put(key(entity, obj.getPkValue()), rec);
    }

    /** 对象中标为来自库、但库中已删的分录行不写回（更新不存在的行什么也不写） */
    private static void dropGone(DynamicObject src, DynamicObject rec, DynamicObject old) {
        for (Map.Entry<String, Object> e : src.getValueMap().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                Map<Object, DynamicObject> held = new HashMap<>();
                for (DynamicObject row : old.getDynamicObjectCollection(e.getKey())) {
                    held.put(row.getPkValue(), row);
                }
                DynamicObjectCollection rows = (DynamicObjectCollection) e.getValue();
                for (int i = rows.size() - 1; i >= 0; i--) {
                    DynamicObject oldRow = held.get(rows.get(i).getPkValue());
                    if (oldRow != null) {
                        dropGone(rows.get(i), rec.getDynamicObjectCollection(e.getKey()).get(i), oldRow);
                    } else if (rows.get(i).getDataEntityState().getFromDatabase()) {
                        rec.getDynamicObjectCollection(e.getKey()).remove(i);
                    }
                }
            }
        }
    }

    /** 写回（可能只含部分字段的）对象：其已有的值覆盖库中记录，分录整体替换；库中无则整条保存 */
    public static synchronized void update(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        DynamicObject rec = find(entity, obj.getPkValue());
        if (rec == null) {
            save(obj);
            return;
        }
        assignIds(obj, false);
        rec.getValueMap().putAll(copy(obj, true).getValueMap());
    }

    public static synchronized boolean delete(String entity, Object pk) {
        return pk != null && table(entity).remove(key(entity, pk)) != null;
    }

    /** 是否有任一记录（表头、分录、子分录）的引用字段指向该实体的该主键 */
    public static synchronized boolean isReferenced(String entity, Object pk) {
        String target = String.valueOf(pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk);
        for (String number : EntityMetadataCache.getEntityNumbers()) {
            for (DynamicObject rec : table(number).values()) {
                if (refers(rec, entity, target)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean refers(DynamicObject obj, String entity, String pk) {
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            Object v = obj.getValueMap().get(p.getName());
            if (p instanceof DynamicComplexProperty && entity.equals(((DynamicComplexProperty) p).getRefEntity())
                    && v != null && pk.equals(String.valueOf(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v))) {
                return true;
            }
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (refers(row, entity, pk)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** 深拷贝：引用存为主键，分录逐行拷贝 */
    public static DynamicObject copy(DynamicObject src, boolean fromDatabase) {
        DynamicObject dst = new DynamicObject(src.getDynamicObjectType());
        dst.getDataEntityState().setFromDatabase(fromDatabase);
        for (Map.Entry<String, Object> e : src.getValueMap().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = dst.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, fromDatabase));
                }
            } else {
                dst.getValueMap().put(e.getKey(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue()
                        : v instanceof Date ? new Date(((Date) v).getTime()) : v);
            }
        }
        return dst;
    }

    private static void assignIds(DynamicObject obj, boolean header) {
        if (header && obj.getLong("id") == 0L) {
            obj.set("id", nextId());
        }
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            Object v = obj.getValueMap().get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    assignIds(row, true);
                    if (row.getDynamicObjectType().getProperty("seq") != null && row.getInt("seq") == 0) {
                        row.set("seq", i + 1);
                    }
                }
            }
        }
    }

    private static Object key(String entity, Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        return textPk(entity) ? String.valueOf(pk) : DynamicObject.convert("long", pk);
    }

    private static Map<Object, DynamicObject> table(String entity) {
        Map<Object, DynamicObject> table = TABLES.get(entity);
        if (table == null) {
            table = new LinkedHashMap<>();
            TABLES.put(entity, table);
            String json = EntityMetadataCache.readResource("data/" + entity + ".json");
            if (json != null) {
                MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
                for (Object rec : JSON.parseArray(json)) {
                    DynamicObject obj = new DynamicObject(type);
                    fill(obj, (JSONObject) rec);
                    save(obj);
                }
            }
            if (ENTITY_OBJECT.equals(entity)) {
                for (String number : EntityMetadataCache.getEntityNumbers()) {
                    table.putIfAbsent(number, entityObject(number));
                }
            }
        }
        return table;
    }

    private static void fill(DynamicObject obj, JSONObject rec) {
        for (Map.Entry<String, Object> e : rec.entrySet()) {
            if (e.getValue() instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object row : (JSONArray) e.getValue()) {
                    fill(rows.addNew(), (JSONObject) row);
                }
            } else {
                obj.set(e.getKey(), e.getValue());
            }
        }
    }

    /** 实体对象记录：id、number（及 name）均为实体编码 */
    private static DynamicObject entityObject(String number) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(ENTITY_OBJECT);
        DynamicObject obj = new DynamicObject(type);
        for (String f : new String[] {"id", "number", "name"}) {
            if (type.getProperty(f) != null) {
                obj.set(f, number);
            }
        }
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }
}
