/*
 * Builds a two-row incoming inspection bill in the in-memory store and runs it through
 * InspectBillInsObj with the hook order a save operation uses. It then prints the inspection
 * objects that were produced and the links written back onto the bill rows. saveBill derives every
 * event argument from the bill's own metadata and returns the same bill after saving it again.
 * main prepares the unit, the material and the bill, then reads the results back from storage.
 */
package kd.qmc.qcbd.business.example;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.qcbd.business.Fixture;
import kd.qmc.qcbd.business.insobj.InspObjectBase;
import kd.qmc.qcbd.business.insobj.bill.InspectBillInsObj;
import kd.qmc.qcbd.common.args.insobj.GlobalSaveInspObjectEventArgs;
import kd.qmc.qcbd.common.args.insobj.IniInspObjectEventArgs;
import kd.qmc.qcbd.common.args.insobj.SaveAssBillInfoEventArgs;
import kd.qmc.qcbd.common.args.insobj.SaveInspObjectEventArgs;

/**
 * 示例：像保存操作插件那样保存一张两行的来料检验单，由 InspectBillInsObj 生成检验对象并打印。
 */
public final class InspectBillExample {

    /**
     * Only static members exist, so instances are blocked.
     */
    private InspectBillExample() {
    }

    /** 按保存操作的次序调用检验对象各环节，返回保存的单据 */
    public static DynamicObject saveBill(InspObjectBase handler, DynamicObject bill) {
        // The metadata looked up by the bill's entity name supplies the app id and entity type,
        // keeping every args object consistent with the bill.
        String formId = bill.getDataEntityType().getName();
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        IniInspObjectEventArgs ini = new IniInspObjectEventArgs();
        ini.setAppId(type.getAppId());
        ini.setFormId(formId);
        SaveInspObjectEventArgs saveArgs = new SaveInspObjectEventArgs();
        saveArgs.setSaveBillObj(bill);
        // The cast needs a bill that already has a Long primary key, which is why main saves the
        // bill before calling this.
        saveArgs.setSaveBillID((Long) bill.getPkValue());
        saveArgs.setBillEntityType(type);
        SaveAssBillInfoEventArgs assArgs = new SaveAssBillInfoEventArgs();
        // The associated-bill args wrap the same save args, so those hooks see the same bill and
        // id.
        assArgs.setSaveInspArgs(saveArgs);
        assArgs.setBillEntityType(type);
        // One global args object goes to every save hook and finally to batchSaveInspObject, so
        // whatever the hooks put there is what gets batch saved.
        GlobalSaveInspObjectEventArgs global = new GlobalSaveInspObjectEventArgs();
        // Order: initialise, build delete parameters, the before and after inspection-object save,
        // the before and after associated-bill save, then batch save.
        handler.iniInspObject(ini);
        handler.structDeleteParams(bill, assArgs);
        handler.beforeSaveInspObject(saveArgs, global);
        handler.afterSaveInspObject(saveArgs, global);
        handler.beforeSaveAssBillInfo(assArgs, global);
        handler.afterSaveAssBillInfo(assArgs, global);
        handler.batchSaveInspObject(global);
        // The bill is saved again after the handler runs so that any fields it set on the bill
        // rows persist; main reads chkobjid and chkobjentryid back from the reloaded bill.
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    public static void main(String[] args) {
        Fixture.reset();
        DynamicObject unit = Fixture.unit("pcs", 0, "1");
        DynamicObject material = Fixture.save("bd_material", "number", "M-001", "name", "螺栓");
        DynamicObject bill = Fixture.set(
                kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("qcp_incominginspct"),
                "billno", "IQC-0001", "billstatus", "A");
        // i = 1 and 2 give rows with quantities 10 and 20 in both the material and base quantity
        // fields.
        for (int i = 1; i <= 2; i++) {
            Fixture.addRow(bill, "matintoentity", "scsystem", "qcp", "materialid", material, "unitfield", unit,
                    "materialqty", new BigDecimal(10 * i), "baseqty", new BigDecimal(10 * i));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        saveBill(new InspectBillInsObj(), bill);
        // A null filter lists every inspection object in the store.
        for (DynamicObject obj : QueryServiceHelper.query("qcp_inspectobject",
                "id, sbillno, srcentryid, srcqty, status, entryentity.ass_billentryid", null)) {
            // stripTrailingZeros plus toPlainString prints a stored 10.0000000000 as 10.
            System.out.println("inspection object " + obj.getLong("id") + ": bill " + obj.getString("sbillno")
                    + ", row " + obj.getString("srcentryid") + ", qty " + obj.getBigDecimal("srcqty").stripTrailingZeros().toPlainString()
                    + ", status " + obj.getString("status") + ", associated row "
                    + obj.getString("entryentity.ass_billentryid"));
        }
        // The bill is reloaded so that the printed links are the persisted values, not the
        // in-memory ones.
        for (DynamicObject row : Fixture.load("qcp_incominginspct", bill.getPkValue())
                .getDynamicObjectCollection("matintoentity")) {
            System.out.println("bill row " + row.getLong("id") + " -> chkobjid " + row.getLong("chkobjid")
                    + ", chkobjentryid " + row.getLong("chkobjentryid"));
        }
    }
}
