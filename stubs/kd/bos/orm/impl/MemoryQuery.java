// Stand-in for the application platform (kd.bos): filtering, plain-row queries and ordering over the in-memory store.
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.algo.impl.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * 查询：字段路径可经分录、子分录和引用；记录按所涉分录展开成行后过滤、排序。
 */
public final class MemoryQuery {
    private final MainEntityType type;
    private final List<QFilter> filters = new ArrayList<>();
    private final List<String[]> columns = new ArrayList<>();
    private final List<String[]> order = new ArrayList<>();
    private final Map<String, String[]> paths = new HashMap<>();
    private final TreeSet<String> entries = new TreeSet<>(
            Comparator.comparingInt((String s) -> s.split("\\.").length).thenComparing(s -> s));

    private MemoryQuery(String entity, String select, QFilter[] filters, String orderBy) {
        this.type = EntityMetadataCache.getDataEntityType(entity);
        List<String> used = new ArrayList<>();
        for (int i = 0; filters != null && i < filters.length; i++) {
            if (filters[i] != null) {
                this.filters.add(filters[i]);
                used.addAll(filters[i].getFields());
            }
        }
        for (String item : split(select)) {
            String[] tokens = item.split("\\s+");
            columns.add(new String[] {tokens[0], tokens[tokens.length - 1]});
            used.add(tokens[0]);
        }
        for (String item : split(orderBy)) {
            String[] tokens = item.split("\\s+");
            order.add(new String[] {tokens[0], tokens.length > 1 && "desc".equalsIgnoreCase(tokens[1]) ? "d" : ""});
            used.add(tokens[0]);
        }
        for (String path : used) {
            String entry = resolve(path)[0];
            for (int dot = entry.indexOf('.'); dot > 0; dot = entry.indexOf('.', dot + 1)) {
                entries.add(entry.substring(0, dot));
            }
            if (!entry.isEmpty()) {
                entries.add(entry);
            }
        }
    }

    /** 满足过滤条件的已存记录（库中对象）；top &lt;= 0 不限 */
    public static List<DynamicObject> records(String entity, QFilter[] filters, String orderBy, int top) {
        MemoryQuery q = new MemoryQuery(entity, null, filters, orderBy);
        List<Map<String, DynamicObject>> hits = new ArrayList<>();
        for (DynamicObject rec : MemoryStore.records(entity)) {
            for (Map<String, DynamicObject> ctx : q.rows(rec)) {
                if (q.test(ctx)) {
                    hits.add(ctx);
                    break;
                }
            }
        }
        q.sort(hits);
        List<DynamicObject> out = new ArrayList<>();
        for (Map<String, DynamicObject> ctx : hits) {
            if (top > 0 && out.size() >= top) {
                break;
            }
            out.add(ctx.get(""));
        }
        return out;
    }

    /** 平面行查询，列标签为别名或字段路径 */
    public static ListDataSet query(String entity, String select, QFilter[] filters, String orderBy) {
        MemoryQuery q = new MemoryQuery(entity, select, filters, orderBy);
        List<Map<String, DynamicObject>> hits = new ArrayList<>();
        for (DynamicObject rec : MemoryStore.records(entity)) {
            for (Map<String, DynamicObject> ctx : q.rows(rec)) {
                if (q.test(ctx)) {
                    hits.add(ctx);
                }
            }
        }
        q.sort(hits);
        String[] labels = new String[q.columns.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = q.columns.get(i)[1];
        }
        List<Object[]> rows = new ArrayList<>();
        for (Map<String, DynamicObject> ctx : hits) {
            Object[] row = new Object[labels.length];
            for (int i = 0; i < labels.length; i++) {
                row[i] = q.value(ctx, q.columns.get(i)[0]);
            }
            rows.add(row);
        }
        return new ListDataSet(labels, rows);
    }

    private static List<String> split(String list) {
        List<String> out = new ArrayList<>();
        for (String s : list == null ? new String[0] : list.split(",")) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    /** 路径 → {分录路径（"" 为表头）, 该层上的剩余路径}；表头没有的裸字段名在分录中查找 */
    private String[] resolve(String path) {
        String[] r = paths.get(path);
        if (r != null) {
            return r;
        }
        String[] seg = path.split("\\.");
        DynamicObjectType cur = type;
        StringBuilder entry = new StringBuilder();
        if (type.getProperty(seg[0]) == null) {
            for (EntityType et : type.getAllEntities().values()) {
                if (et.getProperty(seg[0]) != null) {
                    for (DynamicObjectType t = et; t.getParent() != null; t = t.getParent()) {
                        entry.insert(0, entry.length() == 0 ? t.getName() : t.getName() + ".");
                    }
                    cur = et;
                    break;
                }
            }
        }
        int i = 0;
        while (i < seg.length && cur.getProperty(seg[i]) instanceof DynamicCollectionProperty) {
            entry.append(entry.length() == 0 ? "" : ".").append(seg[i]);
            cur = ((DynamicCollectionProperty) cur.getProperty(seg[i])).getItemType();
            i++;
        }
        r = new String[] {entry.toString(), i < seg.length ? String.join(".", java.util.Arrays.asList(seg).subList(i, seg.length)) : "id"};
        paths.put(path, r);
        return r;
    }

    /** 记录按涉及的分录展开 */
    private List<Map<String, DynamicObject>> rows(DynamicObject rec) {
        List<Map<String, DynamicObject>> list = new ArrayList<>();
        Map<String, DynamicObject> first = new HashMap<>();
        first.put("", rec);
        list.add(first);
        for (String entry : entries) {
            int dot = entry.lastIndexOf('.');
            String parent = dot < 0 ? "" : entry.substring(0, dot);
            String key = entry.substring(dot + 1);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> ctx : list) {
                DynamicObject p = ctx.get(parent);
                Object rows = p == null ? null : p.getValueMap().get(key);
                Collection<DynamicObject> items = rows == null || ((DynamicObjectCollection) rows).isEmpty()
                        ? Collections.singletonList(null) : (DynamicObjectCollection) rows;
                for (DynamicObject row : items) {
                    Map<String, DynamicObject> c = new HashMap<>(ctx);
                    c.put(entry, row);
                    next.add(c);
                }
            }
            list = next;
        }
        return list;
    }

    private boolean test(Map<String, DynamicObject> ctx) {
        for (QFilter f : filters) {
            if (!f.test(path -> value(ctx, path))) {
                return false;
            }
        }
        return true;
    }

    private Object value(Map<String, DynamicObject> ctx, String path) {
        String[] r = resolve(path);
        return read(ctx.get(r[0]), r[1]);
    }

    private void sort(List<Map<String, DynamicObject>> hits) {
        for (int i = order.size() - 1; i >= 0; i--) {
            String[] o = order.get(i);
            Comparator<Map<String, DynamicObject>> c = (a, b) -> compare(value(a, o[0]), value(b, o[0]));
            hits.sort(o[1].isEmpty() ? c : c.reversed());
        }
    }

    /** 读取存储对象上的路径值；引用字段读作主键（空引用为 0 或 ""），经引用继续读取被引用记录 */
    private static Object read(DynamicObject obj, String path) {
        if (obj == null) {
            return null;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        DynamicProperty p = obj.getDynamicObjectType().getProperty(head);
        if (p == null) {
            throw new IllegalArgumentException("property " + head + " not found in " + obj.getDynamicObjectType().getName());
        }
        Object v = obj.getValueMap().containsKey(p.getName()) ? obj.getValueMap().get(p.getName()) : p.getDefaultValue();
        if (!(p instanceof DynamicComplexProperty)) {
            return v;
        }
        String ref = ((DynamicComplexProperty) p).getRefEntity();
        Object pk = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        if (dot >= 0) {
            return read(MemoryStore.find(ref, pk), path.substring(dot + 1));
        }
        return pk != null ? pk : MemoryStore.textPk(ref) ? "" : (Object) 0L;
    }

    /** 条件比较：= != &lt;&gt; in "not in" &lt; &lt;= &gt; &gt;= like（值可为集合或数组） */
    public static boolean match(Object left, String cp, Object right) {
        String op = cp.trim().toLowerCase();
        if ("in".equals(op) || "not in".equals(op)) {
            boolean any = false;
            Collection<?> values = right instanceof Collection ? (Collection<?>) right
                    : right instanceof Object[] ? java.util.Arrays.asList((Object[]) right) : Collections.singletonList(right);
            for (Object v : values) {
                any |= left != null && compare(left, v) == 0;
            }
            return left != null && any == "in".equals(op);
        }
        if (left == null || right == null) {
            // Both sides null count as equal under =, unlike SQL, where any comparison with NULL
            // is never true; any other operator with one null side gives false.
            return "=".equals(op) && left == right;
        }
        if ("like".equals(op)) {
            String regex = java.util.regex.Pattern.quote(right.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
            return left.toString().matches(regex);
        }
        int c = compare(left, right);
        switch (op) {
            case "=":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            default:
                // Operators outside this list, such as is null, throw here, though the platform's
                // filters accept them.
                throw new IllegalArgumentException("unsupported compare type " + cp);
        }
    }

    /** 比较两个值：数值（含数字文本、布尔、日期）按数值，其余按文本；null 最小 */
    private static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            Object x = DynamicObject.convert("decimal", a);
            Object y = DynamicObject.convert("decimal", b);
            if (x instanceof BigDecimal && y instanceof BigDecimal) {
                return ((BigDecimal) x).compareTo((BigDecimal) y);
            }
        }
        // Text is ordered by String.compareTo, that is by UTF-16 code units, not by a database
        // collation as a real query would be.
        return a.toString().compareTo(b.toString());
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        return v instanceof Number ? new BigDecimal(v.toString()) : v;
    }
}
