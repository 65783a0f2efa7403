// Stand-in for the application platform (kd.bos): query condition (field path, compare type, value), and-combined.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.orm.impl.MemoryQuery;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** 追加与条件，返回本条件 */
    public QFilter and(String property, String cp, Object value) {
        ands.add(new QFilter(property, cp, value));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** 条件涉及的全部字段路径（查询辅助） */
    public List<String> getFields() {
        List<String> fields = new ArrayList<>();
        fields.add(property);
        for (QFilter f : ands) {
            fields.addAll(f.getFields());
        }
        return fields;
    }

    /** 按读取器给出的字段值求值（查询辅助） */
    public boolean test(Function<String, Object> reader) {
        if (!MemoryQuery.match(reader.apply(property), cp, value)) {
            return false;
        }
        for (QFilter f : ands) {
            if (!f.test(reader)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (QFilter f : ands) {
            sb.append(" and ").append(f);
        }
        return sb.toString();
    }
}
