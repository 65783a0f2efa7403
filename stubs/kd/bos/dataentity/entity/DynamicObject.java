// Stand-in for the application platform (kd.bos): dynamic object (a record, entry row or plain query row).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.impl.MemoryStore;

/**
 * 动态对象。未赋值的字段取类型默认值；引用字段可用主键或对象赋值，读取时按主键加载引用对象；
 * 分录集合首次读取时创建。取值方法按需转换类型。
 */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** 已赋值（或已加载）的值，键为属性名；引用为对象或主键（存储辅助） */
    public Map<String, Object> getValueMap() {
        return values;
    }

    @Override
    public Object getPkValue() {
        return type.getProperty("id") == null ? null : get("id");
    }

    public Object get(String name) {
        return value(name, true);
    }

    private Object value(String name, boolean resolve) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            int dot = name.indexOf('.');
            if (dot > 0) {
                Object o = get(name.substring(0, dot));
                return o instanceof DynamicObject ? ((DynamicObject) o).get(name.substring(dot + 1)) : null;
            }
            throw new IllegalArgumentException("property " + name + " not found in " + type.getName());
        }
        String key = p.getName();
        if (p instanceof DynamicCollectionProperty) {
            Object rows = values.get(key);
            if (rows == null) {
                rows = new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), this);
                values.put(key, rows);
            }
            return rows;
        }
        if (!values.containsKey(key)) {
            return p.getDefaultValue();
        }
        Object v = values.get(key);
        if (resolve && v != null && !(v instanceof DynamicObject) && p instanceof DynamicComplexProperty) {
            DynamicObject ref = MemoryStore.loadRef(((DynamicComplexProperty) p).getRefEntity(), v);
            if (ref == null) {
                return null;
            }
            values.put(key, ref);
            v = ref;
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("property " + name + " not found in " + type.getName());
        }
        if (p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = (DynamicObjectCollection) get(name);
            if (rows != value) {
                rows.clear();
                if (value != null) {
                    rows.addAll((Collection<DynamicObject>) value);
                }
            }
            return;
        }
        if (p instanceof DynamicComplexProperty) {
            if (value instanceof String && ((String) value).trim().isEmpty()) {
                value = null;
            } else if (value instanceof Number || value instanceof String && ((String) value).matches("-?\\d+")) {
                value = convert("long", value);
            }
            values.put(p.getName(), value);
        } else {
            values.put(p.getName(), convert(p.getFieldType(), value));
        }
    }

    public String getString(String name) {
        Object v = value(name, false);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return (String) convert("text", v);
    }

    public long getLong(String name) {
        Object v = convert("long", value(name, false));
        return v == null ? 0L : (Long) v;
    }

    public int getInt(String name) {
        Object v = convert("int", value(name, false));
        return v == null ? 0 : (Integer) v;
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = value(name, false);
        if (v == null) {
            DynamicProperty p = type.getProperty(name);
            return p instanceof DynamicSimpleProperty && "decimal".equals(p.getFieldType())
                    && !((DynamicSimpleProperty) p).isEnableNull() ? BigDecimal.ZERO : null;
        }
        return (BigDecimal) convert("decimal", v);
    }

    public boolean getBoolean(String name) {
        Object v = convert("bool", value(name, false));
        return v != null && (Boolean) v;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /**
     * 按字段类型转换值（text, mltext, long, int, decimal, bool, date；其他类型原样返回）；无法转换时返回原值。
     */
    public static Object convert(String fieldType, Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        try {
            switch (fieldType) {
                case "text":
                case "mltext":
                    return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
                case "long":
                case "int":
                    long l = v instanceof Number ? ((Number) v).longValue()
                            : v instanceof Boolean ? ((Boolean) v ? 1L : 0L)
                            : v.toString().trim().isEmpty() ? 0L : new BigDecimal(v.toString().trim()).longValue();
                    if ("int".equals(fieldType)) {
                        return Integer.valueOf((int) l);
                    }
                    return Long.valueOf(l);
                case "decimal":
                    return v instanceof BigDecimal ? v : v.toString().trim().isEmpty() ? null : new BigDecimal(v.toString().trim());
                case "bool":
                    return v instanceof Boolean ? v : v instanceof Number ? ((Number) v).intValue() != 0
                            : "true".equalsIgnoreCase(v.toString().trim()) || "1".equals(v.toString().trim());
                case "date":
                    return v instanceof Date ? v : v instanceof Number ? new Date(((Number) v).longValue())
                            : new SimpleDateFormat(v.toString().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(v.toString());
                default:
                    return v;
            }
        } catch (Exception e) {
            return v;
        }
    }
}
