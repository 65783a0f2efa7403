// Stand-in for the application platform (kd.bos): plain-row queries on the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.MemoryQuery;
import kd.bos.orm.query.QFilter;

/** 平面行：每个满足条件的（分录展开后的）行一条，属性名为别名或字段路径，引用字段取主键。 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return query(entity, select, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        return ORM.create().toPlainDynamicObjectCollection(MemoryQuery.query(entity, select, filters, orderBy));
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return query(entity, select, filters, orderBy);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return MemoryQuery.query(entity, select, filters, orderBy);
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject rec : MemoryQuery.records(entity, filters, orderBy, top)) {
            pks.add(rec.getPkValue());
        }
        return pks;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !MemoryQuery.records(entity, filters, null, 1).isEmpty();
    }
}
