// Stand-in for the application platform (kd.bos): data set over a list of rows.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

public class ListDataSet implements DataSet, CachedDataSet {
    private final String[] columns;
    private final List<Object[]> rows;

    public ListDataSet(String[] columns, List<Object[]> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public String[] getColumns() {
        return columns;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    private int index(String column) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].equalsIgnoreCase(column)) {
                return i;
            }
        }
        throw new IllegalArgumentException("column " + column + " not in " + Arrays.toString(columns));
    }

    @Override
    public GroupbyDataSet groupBy(String[] keys) {
        return () -> {
            Set<List<Object>> distinct = new LinkedHashSet<>();
            for (Object[] row : rows) {
                Object[] key = new Object[keys.length];
                for (int i = 0; i < keys.length; i++) {
                    key[i] = row[index(keys[i])];
                }
                distinct.add(Arrays.asList(key));
            }
            List<Object[]> out = new ArrayList<>();
            for (List<Object> key : distinct) {
                out.add(key.toArray());
            }
            return new ListDataSet(keys, out);
        };
    }

    @Override
    public CachedDataSet cache(CacheHint hint) {
        return this;
    }

    @Override
    public DataSet limit(int start, int count) {
        return new ListDataSet(columns, new ArrayList<>(rows.subList(Math.min(start, rows.size()), Math.min(start + count, rows.size()))));
    }

    @Override
    public void close() {
    }

    @Override
    public Iterator<Row> iterator() {
        return iterator(0, rows.size());
    }

    @Override
    public List<Row> getList(int start, int count) {
        List<Row> list = new ArrayList<>();
        iterator(start, start + count).forEachRemaining(list::add);
        return list;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public Iterator<Row> iterator(int from, int to) {
        List<Row> list = new ArrayList<>();
        for (int i = Math.max(from, 0); i < Math.min(to, rows.size()); i++) {
            Object[] values = rows.get(i);
            list.add(new Row() {
                @Override
                public Object get(String column) {
                    return values[index(column)];
                }

                @Override
                public Long getLong(String column) {
                    return (Long) DynamicObject.convert("long", get(column));
                }

                @Override
                public Integer getInteger(String column) {
                    return (Integer) DynamicObject.convert("int", get(column));
                }

                @Override
                public String getString(String column) {
                    return (String) DynamicObject.convert("text", get(column));
                }

                @Override
                public BigDecimal getBigDecimal(String column) {
                    return (BigDecimal) DynamicObject.convert("decimal", get(column));
                }
            });
        }
        return list.iterator();
    }
}
