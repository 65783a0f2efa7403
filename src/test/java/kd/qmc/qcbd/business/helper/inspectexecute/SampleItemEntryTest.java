/*
 * Checks the form-side behaviour of InspectCkvalHelper and InspectBillHelper on incoming
 * inspection bills opened in memory forms. The tests cover filling items from an inspection
 * standard, adding samples within the sample quantity, and opening the entry-by-item and
 * entry-by-sample forms. They also cover writing the values those forms return back into the bill.
 * open saves a bill and reloads it into a MemoryFormView, and effects are read from the model and
 * from the view's notifications, invoked operations, shown forms and grid controls.
 */
package kd.qmc.qcbd.business.helper.inspectexecute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.MemoryDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MemoryFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.qcbd.business.Fixture;

/** Samples and items on the inspection bill form; the entry-by-item / entry-by-sample forms. */
class SampleItemEntryTest {

    /**
     * Empty plugin, passed wherever showBillFieldForm needs a form plugin.
     */
    private final AbstractFormPlugin plugin = new AbstractFormPlugin() { };
    private DynamicObject std;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        std = Fixture.set(BusinessDataServiceHelper.newDynamicObject("qcbd_inspectstd"), "number", "STD");
        // 长度 carries the values the first completed item is expected to copy.
        Fixture.addRow(std, "entryentity", "checkitems", "长度", "normtype", "A", "specvalue", "10",
                "matchflag", Fixture.flag(">="),
                "projsamp", Fixture.save("qcbd_sampscheme", "number", "S1"));
        Fixture.addRow(std, "entryentity", "checkitems", "外观", "normtype", "B");
        SaveServiceHelper.save(new DynamicObject[]{std});
    }

    /** Saved bill: one row (rowKv), items U1.. (2 samples, accept 0, 1, ..); opened in the form. */
    private MemoryFormView open(String status, int items, Object... rowKv) {
        // Status C yields read-only entry forms in the last test, while A yields editable ones.
        DynamicObject bill = Fixture.set(BusinessDataServiceHelper.newDynamicObject("qcp_incominginspct"), "billstatus", status);
        // rowKv pairs go straight onto the material row, such as inspectionstd and rinsqty.
        DynamicObject row = Fixture.addRow(bill, "matintoentity", rowKv);
        for (int i = 1; i <= items; i++) {
            // Each item asks for 2 samples, and item i accepts i - 1, so U1 accepts 0.
            Fixture.addRow(row, "inspsubentity", "uquuid", "U" + i, "inspectionitem", "旧" + i, "normtype", "A",
                    "projsampqty", 2, "projacceptqty", i - 1);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // Reloaded so the view works on the stored bill.
        return Fixture.open(Fixture.load("qcp_incominginspct", bill.getPkValue()));
    }

    private static String str(DynamicObjectCollection rows, String field) {
        StringBuilder sb = new StringBuilder();
        // Each value is followed by ;, and a null value shows as "null".
        rows.forEach(r -> sb.append(r.getString(field)).append(';'));
        return sb.toString();
    }

    @Test
    void completeDataThenAddSamplesUpToSampleQty() {
        // No items yet, standard STD and sample quantity 3.
        MemoryFormView view = open("A", 0, "inspectionstd", std, "rinsqty", 3);
        IDataModel model = view.getModel();
        InspectCkvalHelper.completeData(view, model.getEntryRowEntity("matintoentity", 0), 2);
        // Returns true when it adds a sample; after completeData and this call the entry holds
        // three samples.
        assertTrue(InspectCkvalHelper.addEntryRow(model, view));
        DynamicObjectCollection items = model.getEntryEntity("inspsubentity");
        assertEquals("长度;外观;", str(items, "inspectionitem"));
        DynamicObject first = items.get(0);
        // The first item copies flag, standard value and sampling scheme from STD and starts at 0
        // of 0 measured values.
        assertEquals(">= 10 S1 实测值(0/0)", first.getDynamicObject("matchflag").getString("number") + " " + first.getString("specvalue")
                + " " + first.getDynamicObject("projsamp").getString("number") + " " + first.getString("projckvalstr"));
        // Each item gets its own non-empty uuid.
        assertEquals(2, items.stream().map(i -> i.getString("uquuid")).filter(u -> !u.isEmpty()).distinct().count());
        DynamicObjectCollection samples = model.getEntryEntity("subsampleresentity");
        assertEquals("样本1;样本2;样本3;", str(samples, "samplenum"));
        assertEquals(3, samples.stream().map(s -> s.getLong("samplenumid")).filter(id -> id > 0).distinct().count());
        // The third sample shows 0 of 2, one slot per item.
        assertEquals("实测值(0/2)", samples.get(2).getString("sampckvalstr"));
        // firstentry is the only operation invoked during these calls.
        assertEquals("[firstentry]", view.getInvokedOperations().toString());
    }

    @Test
    void addEntryRowRefusesWhenFullOrOutOfRange() {
        // Sample quantity 1 and no items.
        MemoryFormView view = open("A", 0, "rinsqty", 1);
        IDataModel model = view.getModel();
        // Fills the one allowed sample, so the next add is refused.
        InspectCkvalHelper.batchAddSamples(model, view, 1);
        assertFalse(InspectCkvalHelper.addEntryRow(model, view));
        // 10001 lies outside the accepted range 1 to 10000.
        model.setValue("rinsqty", new BigDecimal(10001), 0);
        assertFalse(InspectCkvalHelper.addEntryRow(model, view));
        assertEquals("[实际样本数已达到样本数量，不能再新增样本。, 样本数量必须在1到10000之间。]", view.getNotifications().toString());
        assertEquals(1, model.getEntryEntity("subsampleresentity").size());
        // Refused adds leave the samples as they were and invoke no operation.
        assertTrue(view.getInvokedOperations().isEmpty());
    }

    @Test
    void itemModeKeepsRowsWithNewUuidsBillModeTakesStandard() {
        MemoryFormView view = open("A", 1, "inspectionstd", std);
        IDataModel model = view.getModel();
        // A transaction type with inspitemmod set makes completeData keep the bill's own items.
        model.setValue("transactype", Fixture.save("qcbd_transactype", "number", "T", "inspitemmod", true), 0);
        InspectCkvalHelper.completeData(view, model.getEntryRowEntity("matintoentity", 0), 0);
        DynamicObjectCollection items = model.getEntryEntity("inspsubentity");
        assertEquals("旧1;", str(items, "inspectionitem"));
        // The kept item receives a fresh uuid in place of U1.
        assertNotEquals("U1", items.get(0).getString("uquuid"));
        ((MemoryDataModel) model).setEntryCurrentRowIndex("inspsubentity", model.batchCreateNewEntryRow("inspsubentity", 1)[0]);
        // addNewItemEntry works on the blank item row just made current, which is expected to get
        // a 16-character uuid.
        InspectBillHelper.addNewItemEntry(view);
        assertEquals(16, items.get(1).getString("uquuid").length());

        // Without that transaction type: three existing items and standard STD.
        view = open("A", 3, "inspectionstd", std);
        DynamicObject row = view.getModel().getEntryRowEntity("matintoentity", 0);
        InspectCkvalHelper.completeData(view, row, 0);
        items = row.getDynamicObjectCollection("inspsubentity");
        // Items are replaced by STD's two, reusing uuids U1 and U2 in order, and the third row is
        // dropped.
        assertEquals("长度;外观;|U1;U2;", str(items, "inspectionitem") + "|" + str(items, "uquuid"));
        row.set("inspectionstd", null);
        // With no standard, completeData clears every item.
        InspectCkvalHelper.completeData(view, row, 0);
        assertTrue(items.isEmpty());
    }

    /** Returned by the entry form on close. */
    private static Map<String, DynamicObjectCollection> returned(long s1, long s2) {
        // Mirrors the _v entries the entry form hands back, for item U1 and the two given sample
        // ids.
        DynamicObject ret = BusinessDataServiceHelper.newDynamicObject("qcbd_insp_entrybyitem");
        Fixture.addRow(ret, "submeasuredvalentity_v", "projuuid_v", "U1", "exmapleid_v", s1, "measuredval_rat_v", new BigDecimal("2.5"));
        Fixture.addRow(ret, "submeasuredvalentity_v", "projuuid_v", "U1", "exmapleid_v", s2, "measuredval_rat_v", new BigDecimal("0.5"));
        // 1 qualified and 1 unqualified out of 2 chosen samples.
        Fixture.addRow(ret, "inspsubentity_v", "uquuid_v", "U1", "projckval_v", 2, "projqualifiyqty_v", 1,
                "projunqualifiyqty_v", 1, "choosesampqty_v", 2);
        Fixture.addRow(ret, "subsampleresentity_v", "samplenumid_v", s1, "sampleres_v", "Y", "sampckval_v", 1);
        Fixture.addRow(ret, "subsampleresentity_v", "samplenumid_v", s2, "sampleres_v", "N", "sampckval_v", 1);
        Map<String, DynamicObjectCollection> map = new HashMap<>();
        // Keys are the entry names the refresh methods look up.
        for (String key : "submeasuredvalentity_v,inspsubentity_v,subsampleresentity_v".split(",")) {
            map.put(key, ret.getDynamicObjectCollection(key));
        }
        return map;
    }

    @Test
    void entryByItemFormValuesComeBackIntoTheBill() {
        MemoryFormView view = open("A", 1, "rinsqty", 2);
        IDataModel model = view.getModel();
        // With rinsqty 2, opening the form also creates the bill's two samples, read below.
        InspectCkvalHelper.showBillFieldForm("projckvalstr", model, view, plugin, "entrybyitem", true);
        FormShowParameter shown = view.getShownForms().get(0);
        Map<String, Object> p = shown.getCustomParams();
        // Expected parameters: editable, opened from an inspection bill, material row 0.
        assertEquals("qcbd_insp_entrybyitem true true 0", shown.getFormId() + " " + p.get("enable") + " " + p.get("isInsp") + " " + p.get("rowIndex"));
        DynamicObjectCollection samples = model.getEntryEntity("subsampleresentity");
        assertEquals("样本1;样本2;", str(samples, "samplenum"));

        // The returned rows use the ids of the samples just created, so they match them.
        Map<String, DynamicObjectCollection> ret = returned(samples.get(0).getLong("samplenumid"), samples.get(1).getLong("samplenumid"));
        // Refresh order: measured values, items, samples, then the check-value labels.
        InspectCkvalHelper.refreshBackTab(ret, model, view);
        InspectCkvalHelper.refreshSubInsp(ret, model, view, true);
        InspectCkvalHelper.refreshSubSamp(ret, model, view, false);
        InspectCkvalHelper.refreshCkValStr(model, view);
        DynamicObjectCollection measured = model.getEntryEntity("submeasuredvalentity");
        DynamicObjectCollection items = model.getEntryEntity("inspsubentity");
        // Item result N is expected even though the returned item row sets none, and each sample
        // shows 1 of 1.
        assertEquals("2.5;0.5;|N;|实测值(2/2);|Y;N;|实测值(1/1);实测值(1/1);", str(measured, "measuredval_rat")
                + "|" + str(items, "projckresult") + "|" + str(items, "projckvalstr") + "|" + str(samples, "sampleres")
                + "|" + str(samples, "sampckvalstr"));

        // Removes the measured values of material row 0 and zeroes the counts built on them.
        InspectCkvalHelper.deleteSubMeasures(0, model, view);
        assertEquals("|0;0;|0;", str(measured, "projuuid") + "|" + str(samples, "sampckval") + "|" + str(items, "choosesampqty"));

        CellClickListener listener = new CellClickListener() { };
        // Registers the listener on the sample grid.
        InspectCkvalHelper.addCellClick("subsampleresentity", view, listener);
        InspectCkvalHelper.clickMaterialRow(model, view);
        // clickMaterialRow clicks row 0 of the material grid.
        assertEquals("[matintoentity:0]", view.<EntryGrid>getControl("matintoentity").getClickedCells().toString());
        assertSame(listener, view.<EntryGrid>getControl("subsampleresentity").getCellClickListeners().get(0));
    }

    @Test
    void formReadOnlyUnlessStatusAOrWhenJoinedAndNeedsSamples() {
        // done is finished (C), joined is open but already joined, and none has no sample
        // quantity.
        MemoryFormView done = open("C", 1, "rinsqty", 2), joined = open("A", 1, "rinsqty", 2), none = open("A", 1);
        joined.getModel().setValue("joininspectstatus", "Y", 0);
        // Status C still opens the form, but read-only.
        InspectCkvalHelper.showBillFieldForm("projckvalstr", done.getModel(), done, plugin, "a", false);
        // On a joined row the entry-by-sample form opens read-only with true here and editable
        // with false on the next call.
        InspectCkvalHelper.showBillFieldForm("sampckvalstr", joined.getModel(), joined, plugin, "a", true);
        InspectCkvalHelper.showBillFieldForm("sampckvalstr", joined.getModel(), joined, plugin, "a", false);
        InspectCkvalHelper.showBillFieldForm("projckvalstr", none.getModel(), none, plugin, "a", true);
        FormShowParameter bySample = joined.getShownForms().get(0);
        assertEquals("qcbd_insp_entrybysample false false true", bySample.getFormId() + " " + done.getShownForms().get(0).getCustomParams().get("enable")
                + " " + bySample.getCustomParams().get("enable") + " " + joined.getShownForms().get(1).getCustomParams().get("enable"));
        // A zero sample quantity shows the message and opens no form.
        assertEquals("[样本数量必须大于0。][]", none.getNotifications().toString() + none.getShownForms());
        // Leaves the sample entry of the joined bill empty.
        InspectCkvalHelper.clearExampleInfo(joined.getModel(), joined, 0);
        assertTrue(joined.getModel().getEntryEntity("subsampleresentity").isEmpty());
    }
}
