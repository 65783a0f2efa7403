/*
 * Test helpers that reset the in-memory store and database, then create, save, reload and open
 * business data through the regular platform service helpers. set drives both save and addRow,
 * taking field names and values as alternating pairs.
 */
package kd.qmc.qcbd.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.MemoryDataModel;
import kd.bos.form.MemoryFormView;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 测试夹具：清空内存库与数据库，经平台替身的普通调用保存业务数据，在表单中打开单据。
 */
public final class Fixture {

    private Fixture() {
    }

    /** 清空内存库（预置数据重新装入）与内存数据库 */
    public static void reset() {
        MemoryStore.reset();
        DB.reset();
    }

    /** 新建并保存一条记录；kv 为字段名与值交替 */
    public static DynamicObject save(String entity, Object... kv) {
        DynamicObject obj = set(BusinessDataServiceHelper.newDynamicObject(entity), kv);
        // The object is saved in a one-element array, and the same object passed to save is
        // returned.
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** 按字段名与值交替赋值 */
    public static DynamicObject set(DynamicObject obj, Object... kv) {
        // Pairs are read two at a time; an odd count throws ArrayIndexOutOfBoundsException, and a
        // non-String name throws ClassCastException.
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        return obj;
    }

    /** 给分录新增一行并赋值 */
    public static DynamicObject addRow(DynamicObject parent, String entry, Object... kv) {
        // The new row is added to the parent in memory only; saving the parent is left to the
        // caller.
        return set(parent.getDynamicObjectCollection(entry).addNew(), kv);
    }

    /** 从库中重新加载 */
    public static DynamicObject load(String entity, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    /** 计量单位：精度与舍入方式（1 四舍五入，2 舍位，3 进位） */
    public static DynamicObject unit(String number, int precision, String account) {
        // number and name are both set to the given number.
        return save("bd_measureunits", "number", number, "name", number, "precision", precision,
                "precisionaccount", account);
    }

    /** 预置的比较符（按编码取） */
    public static DynamicObject flag(String number) {
        // Only the id and number fields are loaded for the matching code.
        return BusinessDataServiceHelper.loadSingleFromCache("qcbd_matchflag", "id,number",
                new QFilter("number", "=", number).toArray());
    }

    /** 在表单中打开单据 */
    public static MemoryFormView open(DynamicObject bill) {
        // The bill is wrapped in a memory data model, which the memory form view then works on.
        return new MemoryFormView(new MemoryDataModel(bill));
    }
}
