/*
 * Tests inspection objects kept in step with apply, inspection and bad-deal bills. A bill is built
 * and saved by bill, then handed with its handler to InspectBillExample.saveBill. The tests expect
 * one object per source row and one association row per linked bill row, with the object and
 * association ids written back onto the bill rows. Audit and delete call the handler's before and
 * after hooks in that order, once handler has set the app and form id. InspObjectQtyHelper sums
 * association quantities onto the object.
 */
package kd.qmc.qcbd.business.insobj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.qcbd.business.Fixture;
import kd.qmc.qcbd.business.example.InspectBillExample;
import kd.qmc.qcbd.business.helper.InspObjectQtyHelper;
import kd.qmc.qcbd.business.insobj.bill.ApplyBillInsObj;
import kd.qmc.qcbd.business.insobj.bill.BadBillInsObj;
import kd.qmc.qcbd.business.insobj.bill.InspectBillInsObj;
import kd.qmc.qcbd.common.args.insobj.AuditAssBillInfoEventArgs;
import kd.qmc.qcbd.common.args.insobj.CaleInsObjectQtyEventArgs;
import kd.qmc.qcbd.common.args.insobj.DeleteInspObjectEventArgs;
import kd.qmc.qcbd.common.args.insobj.GlobalSaveInspObjectEventArgs;
import kd.qmc.qcbd.common.args.insobj.IniInspObjectEventArgs;
import kd.qmc.qcbd.common.args.insobj.SaveAssBillInfoEventArgs;
import kd.qmc.qcbd.common.model.insobj.InspObjAssModel;

/** 检验对象随申请单、检验单、不良品处理单的保存、审核/反审核、删除，及数量计算 */
class InspObjectJobsTest {

    /**
     * A fresh unit and material are made for each test and referenced by every row helper.
     */
    private DynamicObject unit;
    private DynamicObject material;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        unit = Fixture.unit("pcs", 0, "1");
        material = Fixture.save("bd_material", "number", "M-001", "name", "螺栓");
    }

    @Test
    void applyBillSaveCreatesObjectsAndRemovedRowDropsItsObject() {
        // The third row's source system is blank, so it gets no object.
        DynamicObject bill = bill("qcpp_manuinspecapply", "materialentry", applyRow("qcpp", 10),
                applyRow("qcpp", 20), applyRow(" ", 30));
        InspectBillExample.saveBill(new ApplyBillInsObj(), bill);

        DynamicObject[] objs = objects("qcpp_inspectobject");
        assertEquals(2, objs.length);
        DynamicObjectCollection rows = Fixture.load("qcpp_manuinspecapply", bill.getPkValue())
                .getDynamicObjectCollection("materialentry");
        // Pairs objs[i] with rows[i], so it relies on objects loading in row order.
        for (int i = 0; i < 2; i++) {
            DynamicObject obj = objs[i];
            DynamicObject row = rows.get(i);
            // Every bill built here carries the number AP-1.
            assertEquals("AP-1", obj.getString("sbillno"));
            assertEquals("qcpp_manuinspecapply", obj.getString("srcentitynumber"));
            // The source bill id is stored as text, hence String.valueOf on the key.
            assertEquals(String.valueOf(bill.getPkValue()), obj.getString("srcbillid"));
            assertEquals(row.getLong("id"), obj.getLong("srcentryid"));
            // The entry sequence is one-based.
            assertEquals(i + 1, obj.getInt("srcentryseq"));
            assertEquals(0, new BigDecimal(10 * (i + 1)).compareTo(obj.getBigDecimal("srcqty")));
            assertEquals(unit.getPkValue(), obj.getDynamicObject("srcunitid").getPkValue());
            assertEquals("qcpp", obj.getString("scsystem"));
            assertEquals("C", obj.getString("status"));
            assertEquals("1", obj.getString("enable"));
            DynamicObjectCollection ass = obj.getDynamicObjectCollection("entryentity");
            assertEquals(1, ass.size());
            assertEquals(row.getLong("id"), ass.get(0).getLong("ass_billentryid"));
            assertEquals("qcpp_manuinspecapply", ass.get(0).getDynamicObject("ass_entitynumber").getString("number"));
            // Apply bills leave the first-entry key empty, unlike the inspection bill further
            // down.
            assertEquals("", ass.get(0).getString("ass_inspfirstentrykey"));
            // The row links back by storing both the object id and its association row id.
            assertEquals(obj.getLong("id"), row.getLong("chkobjid"));
            assertEquals(ass.get(0).getLong("id"), row.getLong("chkobjentryid"));
        }
        // The skipped row keeps chkobjid 0.
        assertEquals(0L, rows.get(2).getLong("chkobjid"));

        // Drops the second row and changes the first row's quantity to 15, then saves again.
        bill.getDynamicObjectCollection("materialentry").remove(1);
        bill.getDynamicObjectCollection("materialentry").get(0).set("applyqty", new BigDecimal(15));
        InspectBillExample.saveBill(new ApplyBillInsObj(), bill);
        DynamicObject[] left = objects("qcpp_inspectobject");
        // The removed row's object is deleted; the kept object keeps its key, takes quantity 15
        // and gains no second association row.
        assertEquals(1, left.length);
        assertEquals(objs[0].getPkValue(), left[0].getPkValue());
        assertEquals(0, new BigDecimal(15).compareTo(left[0].getBigDecimal("srcqty")));
        assertEquals(1, left[0].getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void badDealRowsOnlyLinkToExistingObjects() {
        // One inspection bill provides the single object that the bad-deal rows can attach to.
        DynamicObject insp = inspectBill();
        DynamicObject row = insp.getDynamicObjectCollection("matintoentity").get(0);
        // The first bad row has no chkobjid, while the next two copy the inspection row's, so only
        // those two link.
        DynamicObject bad = bill("qcp_baddeal", "materialentry", new Object[]{"scsystem", "qcp", "unit", unit},
                badRow(row), badRow(row));
        InspectBillExample.saveBill(new BadBillInsObj(), bad);

        DynamicObject[] objs = objects("qcp_inspectobject");
        assertEquals(1, objs.length);
        DynamicObjectCollection ass = objs[0].getDynamicObjectCollection("entryentity");
        // One association row comes from the inspection bill and one from each linked bad row: 1 +
        // 2 = 3.
        assertEquals(3, ass.size());
        assertEquals("qcp_baddeal", ass.get(1).getDynamicObject("ass_entitynumber").getString("number"));
        DynamicObjectCollection badRows = Fixture.load("qcp_baddeal", bad.getPkValue())
                .getDynamicObjectCollection("materialentry");
        // The unlinked row gets no association id.
        assertEquals(0L, badRows.get(0).getLong("chkobjentryid"));
        assertEquals(ass.get(1).getLong("id"), badRows.get(1).getLong("chkobjentryid"));

        // Index 2 is the last linked row; saving again drops its association row, leaving 2.
        bad.getDynamicObjectCollection("materialentry").remove(2);
        InspectBillExample.saveBill(new BadBillInsObj(), bad);
        assertEquals(2, objects("qcp_inspectobject")[0].getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void auditAndUnauditStampRowsAndSumQuantities() {
        DynamicObject insp = InspectBillExample.saveBill(new InspectBillInsObj(),
                bill("qcp_incominginspct", "matintoentity", inspRow(10), inspRow(5)));
        // 第 2 行清空来源系统后重存：其关联行与检验对象删除，行上仍留 chkobjid，审核时跳过
        insp.getDynamicObjectCollection("matintoentity").get(1).set("scsystem", "");
        InspectBillExample.saveBill(new InspectBillInsObj(), insp);
        assertEquals(1, objects("qcp_inspectobject").length);
        DynamicObject obj = objects("qcp_inspectobject")[0];
        DynamicObject ass = obj.getDynamicObjectCollection("entryentity").get(0);
        // Quantities are set on the association row directly; ass_updtime at epoch lets the
        // restamp by audit show up as a later time.
        Fixture.set(ass, "ass_qualifqty", new BigDecimal("8"), "ass_qualifbaseqty", new BigDecimal("8"),
                "ass_unqualifqty", new BigDecimal("2"), "ass_unqualifbaseqty", new BigDecimal("2"),
                "ass_updtime", new Date(0), "ass_newhandmode", Fixture.save("qcbd_handlemode", "number", "R", "name", "退货"));
        SaveServiceHelper.save(new DynamicObject[]{obj});

        // The test expects audit to set status C, restamp the time and fill the source-unit
        // qualified quantity, then sum onto the object: qualified 8, unqualified 2, base qualified
        // 8.
        audit(insp, "audit");
        obj = objects("qcp_inspectobject")[0];
        ass = obj.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("C", ass.getString("ass_status"));
        assertTrue(((Date) ass.get("ass_updtime")).getTime() > 0);
        assertEquals(0, new BigDecimal("8").compareTo(ass.getBigDecimal("ass_qualifsrcqty")));
        assertEquals(0, new BigDecimal("8").compareTo(obj.getBigDecimal("sumsrcqualifqty")));
        assertEquals(0, new BigDecimal("2").compareTo(obj.getBigDecimal("sumsrcunqualifqty")));
        assertEquals(0, new BigDecimal("8").compareTo(obj.getBigDecimal("sumqualifbaseqty")));

        // Unaudit sets the status back to A and the qualified sum to 0.
        audit(insp, "unaudit");
        obj = objects("qcp_inspectobject")[0];
        assertEquals("A", obj.getDynamicObjectCollection("entryentity").get(0).getString("ass_status"));
        assertEquals(0, BigDecimal.ZERO.compareTo(obj.getBigDecimal("sumsrcqualifqty")));
    }

    @Test
    void deleteRemovesOwnObjectsAndOwnAssociationRows() {
        DynamicObject insp = inspectBill();
        DynamicObject row = insp.getDynamicObjectCollection("matintoentity").get(0);
        // One bad row linking to the inspection bill's object.
        DynamicObject bad = bill("qcp_baddeal", "materialentry", badRow(row));
        InspectBillExample.saveBill(new BadBillInsObj(), bad);

        // Deleting the bad bill removes only its own association row; the object, owned by the
        // inspection bill, stays with one row.
        delete(new BadBillInsObj(), bad);
        DynamicObject[] objs = objects("qcp_inspectobject");
        assertEquals(1, objs.length);
        assertEquals(1, objs[0].getDynamicObjectCollection("entryentity").size());
        // Deleting the owning bill removes the object.
        delete(new InspectBillInsObj(), insp);
        assertEquals(0, objects("qcp_inspectobject").length);
    }

    @Test
    void quantitiesUseSourceUnitRowsAndSkipExcludedHandModeAndOpenRows() {
        DynamicObject other = Fixture.unit("box", 0, "1");
        DynamicObject normal = Fixture.save("qcbd_handlemode", "number", "R", "name", "退货");
        // A hand mode loaded by a fixed id, set against the ordinary mode R.
        DynamicObject excluded = Fixture.load("qcbd_handlemode", 1452922898665748480L);
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("qcp_inspectobject");
        obj.set("srcunitid", unit);
        // The rows are: source unit, C, 5/1, normal; source unit, C, 4/3, the fixed-id mode;
        // source unit, A, 7/7; other unit, C, 9/9, no mode.
        assRow(obj, unit, "C", 5, 1, normal);
        assRow(obj, unit, "C", 4, 3, excluded);
        assRow(obj, unit, "A", 7, 7, normal);
        assRow(obj, other, "C", 9, 9, null);
        SaveServiceHelper.save(new DynamicObject[]{obj});

        DynamicObject[] objs = objects("qcp_inspectobject");
        new InspObjectQtyHelper().caleInsObjectQtyBatch(objs, new CaleInsObjectQtyEventArgs());
        // The other-unit row gets 0 in its source-unit qualified field.
        assertEquals(0, BigDecimal.ZERO.compareTo(objs[0].getDynamicObjectCollection("entryentity").get(3)
                .getBigDecimal("ass_qualifsrcqty")));
        // Expected sums: source qualified 5 + 4 = 9; source unqualified 1, leaving out the
        // fixed-id row's 3 and the open row; base qualified 5 + 4 + 9 = 18; base unqualified 1.
        assertEquals(0, new BigDecimal("9").compareTo(objs[0].getBigDecimal("sumsrcqualifqty")));
        assertEquals(0, new BigDecimal("1").compareTo(objs[0].getBigDecimal("sumsrcunqualifqty")));
        assertEquals(0, new BigDecimal("18").compareTo(objs[0].getBigDecimal("sumqualifbaseqty")));
        assertEquals(0, BigDecimal.ONE.compareTo(objs[0].getBigDecimal("sumunqualifbaseqty")));
    }

    @Test
    void zeroQuantityPairIsStoredAsZeroAndHandMethodGetsAppPrefix() {
        DynamicObject bill = bill("qcp_incominginspct", "matintoentity", inspRow(10));
        InspectBillExample.saveBill(new InspectBillInsObj() {
            @Override
            public void beforeSaveAssBillInfo(SaveAssBillInfoEventArgs args, GlobalSaveInspObjectEventArgs globalargs) {
                super.beforeSaveAssBillInfo(args, globalargs);
                // Runs after the normal preparation and changes the first model: a qualified
                // quantity without its base, the unqualified pair with both, and a hand method
                // with a leading underscore.
                InspObjAssModel model = args.getInspObjAsss().get(0);
                model.setQualifQty(new BigDecimal("5"));
                model.setUnQualifQty(new BigDecimal("2"));
                model.setUnQualifBaseQty(new BigDecimal("2"));
                model.setHandMethed("_return");
            }
        }, bill);
        DynamicObject ass = objects("qcp_inspectobject")[0].getDynamicObjectCollection("entryentity").get(0);
        // The qualified quantity that lacks a base quantity is stored as 0 and the full
        // unqualified pair as 2, and the hand method gets qcp in front.
        assertEquals(0, BigDecimal.ZERO.compareTo(ass.getBigDecimal("ass_qualifqty")));
        assertEquals(0, new BigDecimal("2").compareTo(ass.getBigDecimal("ass_unqualifqty")));
        assertEquals("qcp_return", ass.getString("ass_handmethed"));
        // For inspection bills the first-entry key is the entry name, an underscore and the row
        // key, stored on both the association row and the bill row.
        String key = "matintoentity_" + bill.getDynamicObjectCollection("matintoentity").get(0).getPkValue();
        assertEquals(key, ass.getString("ass_inspfirstentrykey"));
        assertEquals(key, Fixture.load("qcp_incominginspct", bill.getPkValue())
                .getDynamicObjectCollection("matintoentity").get(0).getString("inspfirstentrykey"));
    }

    private DynamicObject inspectBill() {
        // A single-row inspection bill saved through its handler, used as the owner of an object.
        return InspectBillExample.saveBill(new InspectBillInsObj(), bill("qcp_incominginspct", "matintoentity", inspRow(10)));
    }

    private static DynamicObject bill(String entity, String entry, Object[]... rows) {
        // Saved before any handler runs, so that entries have ids to link to.
        DynamicObject bill = Fixture.set(BusinessDataServiceHelper.newDynamicObject(entity), "billno", "AP-1",
                "billstatus", "A");
        for (Object[] kv : rows) {
            Fixture.addRow(bill, entry, kv);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    private Object[] applyRow(String scsystem, int qty) {
        // Apply and bad-deal rows use materielid and unit, inspection rows use materialid and
        // unitfield; quantity and base quantity are equal.
        return new Object[]{"scsystem", scsystem, "materielid", material, "unit", unit, "applyqty",
            new BigDecimal(qty), "baseqty", new BigDecimal(qty)};
    }

    private Object[] inspRow(int qty) {
        return new Object[]{"scsystem", "qcp", "materialid", material, "unitfield", unit, "materialqty",
            new BigDecimal(qty), "baseqty", new BigDecimal(qty)};
    }

    private Object[] badRow(DynamicObject inspRow) {
        // Copies the inspection row's chkobjid to link to that row's object.
        return new Object[]{"scsystem", "qcp", "materielid", material, "unit", unit, "chkobjid",
            inspRow.getLong("chkobjid")};
    }

    private static DynamicObject assRow(DynamicObject obj, DynamicObject unit, String status, int qualif,
            int unqualif, DynamicObject handMode) {
        // Quantity and base quantity get the same number.
        return Fixture.addRow(obj, "entryentity", "ass_unitid", unit, "ass_status", status,
                "ass_qualifqty", new BigDecimal(qualif), "ass_qualifbaseqty", new BigDecimal(qualif),
                "ass_unqualifqty", new BigDecimal(unqualif), "ass_unqualifbaseqty", new BigDecimal(unqualif),
                "ass_newhandmode", handMode);
    }

    private static DynamicObject[] objects(String entity) {
        // No filter, so every record of the entity is loaded.
        return BusinessDataServiceHelper.load(entity, "id", null);
    }

    private static <T extends InspObjectBase> T handler(T handler, String formId) {
        IniInspObjectEventArgs ini = new IniInspObjectEventArgs();
        // Initialises the handler with the form's app id and form id before any hook is called.
        ini.setAppId(EntityMetadataCache.getDataEntityType(formId).getAppId());
        ini.setFormId(formId);
        handler.iniInspObject(ini);
        return handler;
    }

    private static void audit(DynamicObject bill, String op) {
        InspectBillInsObj h = handler(new InspectBillInsObj(), "qcp_incominginspct");
        AuditAssBillInfoEventArgs args = new AuditAssBillInfoEventArgs();
        args.setPkVals(new ArrayList<>(Collections.singletonList(bill.getPkValue())));
        args.setOperator(op);
        // Runs the before hook and then the after hook; any operator other than "audit" runs
        // unaudit.
        if ("audit".equals(op)) {
            h.beforeAuditAssBillInfo(args);
            h.afterAuditAssBillInfo(args);
        } else {
            h.beforeUnAuditAssBillInfo(args);
            h.afterUnAuditAssBillInfo(args);
        }
    }

    private static void delete(InspObjectBase h, DynamicObject bill) {
        // The form id comes from the bill's own entity, so the same method serves both handlers.
        String formId = bill.getDataEntityType().getName();
        handler(h, formId);
        DeleteInspObjectEventArgs args = new DeleteInspObjectEventArgs();
        args.setPkVals(new ArrayList<>(Collections.singletonList(bill.getPkValue())));
        args.setBillEntityType(EntityMetadataCache.getDataEntityType(formId));
        h.beforeDeleteInspObject(args);
        h.afterDeleteInspObject(args);
    }
}
