/*
 * Loads full data packages by primary key and indexes them: by primary key into a map, by one or
 * more field values into groups, or by one field into a set of distinct texts. Every map and set
 * here is insertion-ordered, so iteration follows the input order.
 */
package kd.qmc.qcbd.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据包集合工具：加载、按主键或字段分组
 */
public class DynamicObjUtil {

    /**
     * 按主键完整加载数据包
     */
    public static DynamicObject[] getLoadData(String entityNumber, Set<Long> pkVals) {
        // An empty or null set returns an empty array without calling the load service.
        if (pkVals == null || pkVals.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(pkVals.toArray(), EntityMetadataCache.getDataEntityType(entityNumber));
    }

    /**
     * 主键 → 数据包
     */
    public static Map<Long, DynamicObject> getObjectMap(DynamicObject[] objs) {
        Map<Long, DynamicObject> map = new LinkedHashMap<>(16);
        if (objs != null) {
            for (DynamicObject obj : objs) {
                // The cast assumes Long primary keys; a repeated key keeps the later package but
                // stays at the position of the first.
                map.put((Long) obj.getPkValue(), obj);
            }
        }
        return map;
    }

    /**
     * 按字段值分组；基础资料取主键，多字段以 "_" 连接，键为空的行跳过
     */
    public static Map<String, List<DynamicObject>> getOnlyObjMap(DynamicObjectCollection rows, String[] keyFields) {
        Map<String, List<DynamicObject>> map = new LinkedHashMap<>(16);
        for (DynamicObject row : rows) {
            StringBuilder key = new StringBuilder();
            boolean hasNull = false;
            for (int i = 0; i < keyFields.length; i++) {
                Object v = row.get(keyFields[i]);
                if (v instanceof DynamicObject) {
                    // References are grouped by their primary key, not by object identity.
                    v = ((DynamicObject) v).getPkValue();
                }
                hasNull |= v == null;
                // Parts are joined with "_", so values 1001 and A give "1001_A"; a null part still
                // appends as "null", but the flag then drops the row.
                key.append(i > 0 ? "_" : "").append(v);
            }
            if (!hasNull) {
                map.computeIfAbsent(key.toString(), k -> new ArrayList<>()).add(row);
            }
        }
        return map;
    }

    /**
     * 字段的非空文本值（去重，保持顺序）
     */
    public static Set<String> getFieldSetStr(List<DynamicObject> rows, String field) {
        Set<String> set = new LinkedHashSet<>();
        if (rows != null) {
            for (DynamicObject row : rows) {
                String v = row.getString(field);
                // Blank text is skipped, and duplicates collapse to their first occurrence.
                if (StringUtils.isNotBlank(v)) {
                    set.add(v);
                }
            }
        }
        return set;
    }
}
