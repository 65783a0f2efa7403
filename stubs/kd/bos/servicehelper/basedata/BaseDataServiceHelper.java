// Stand-in for the application platform (kd.bos): base-data visibility.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** 使用组织可见的基础资料：创建组织为该组织 */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        // The entity is ignored; the platform filters by the entity's control strategy.
        return new QFilter("createorg", "=", orgId);
    }
}
