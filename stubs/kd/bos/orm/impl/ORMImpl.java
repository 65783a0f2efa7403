// Stand-in for the application platform (kd.bos): ORM over the in-memory store.
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.ORM;

public class ORMImpl implements ORM {

    @Override
    public long[] genLongIds(String entity, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemoryStore.nextId();
        }
        return ids;
    }

    @Override
    public long genLongId(String entity) {
        return MemoryStore.nextId();
    }

    /** 列类型取自首个非空值 */
    @Override
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        ListDataSet ds = (ListDataSet) dataSet;
        String[] cols = ds.getColumns();
        List<Object[]> rows = ds.getRows();
        DynamicObjectType type = new DynamicObjectType("plain");
        for (int i = 0; i < cols.length; i++) {
            Object sample = null;
            for (int r = 0; r < rows.size() && sample == null; r++) {
                sample = rows.get(r)[i];
            }
            // Column types are guessed here from the first non-null value in each column, so a
            // column that is empty or all null becomes "object"; the platform takes the types from
            // the DataSet's own row metadata.
            type.addProperty(new DynamicSimpleProperty(cols[i], fieldType(sample), cols[i], "", null));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        for (Object[] row : rows) {
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < cols.length; i++) {
                obj.getValueMap().put(type.getProperty(cols[i]).getName(), row[i]);
            }
            obj.getDataEntityState().setFromDatabase(true);
            out.add(obj);
        }
        return out;
    }

    private static String fieldType(Object v) {
        if (v instanceof Long) {
            return "long";
        }
        if (v instanceof Integer || v instanceof Short) {
            return "int";
        }
        if (v instanceof BigDecimal || v instanceof Double || v instanceof Float) {
            return "decimal";
        }
        if (v instanceof Boolean) {
            return "bool";
        }
        if (v instanceof Date) {
            return "date";
        }
        return v instanceof String ? "text" : "object";
    }
}
