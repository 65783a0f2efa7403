// Stand-in for the application platform (kd.bos): object-relational access (ids, plain objects).
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.ORMImpl;

public interface ORM {
    static ORM create() {
        return new ORMImpl();
    }

    /** 生成 count 个新主键（参数为实体编码或分录路径） */
    long[] genLongIds(String entity, int count);

    long genLongId(String entity);

    /** 数据集转为平面动态对象，属性名为列名 */
    DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet);
}
