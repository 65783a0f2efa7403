// Stand-in for the application platform (kd.bos): base-data reference check.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.impl.MemoryStore;

public class BaseDataRefrenceHelper {
    /** 是否有已存记录引用了该资料 */
    public static boolean isRefrenced(String entity, Object pk) {
        return MemoryStore.isReferenced(entity, pk);
    }
}
