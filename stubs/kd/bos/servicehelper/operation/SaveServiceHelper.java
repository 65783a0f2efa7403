// Stand-in for the application platform (kd.bos): saving records into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.impl.MemoryStore;

public class SaveServiceHelper {

    /** 保存整条记录，新记录及新行获得主键 */
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            MemoryStore.save(obj);
        }
        return objs;
    }

    /** 经保存操作保存，结果含成功主键 */
    public static OperationResult saveOperate(String entity, DynamicObject[] objs, OperateOption option) {
        save(objs);
        OperationResult result = new OperationResult();
        for (DynamicObject obj : objs) {
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        // This always succeeds; the platform's save operation runs validators and can return a
        // failed result.
        result.setSuccess(true);
        return result;
    }

    /** 写回对象已有的字段（分录整体） */
    public static void update(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            MemoryStore.update(obj);
        }
    }
}
