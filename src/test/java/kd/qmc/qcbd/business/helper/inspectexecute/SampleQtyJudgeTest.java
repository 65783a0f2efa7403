/*
 * Tests how the inspection bill form derives each material row's sample quantity from its
 * inspection items, and how item and lot results are judged from counts. reset builds an unsaved
 * bill with one row in pcs with material quantity 200. A test adds sub-rows, then open saves,
 * reloads and opens the bill, and the helpers are driven through the view's model. Results are
 * read back from the reloaded row, and messages from the view's notification list, which is
 * cleared between phases so each assertion sees only that phase's messages.
 */
package kd.qmc.qcbd.business.helper.inspectexecute;

import static kd.qmc.qcbd.business.helper.inspectexecute.SampleSizeTest.band;
import static kd.qmc.qcbd.business.helper.inspectexecute.SampleSizeTest.scheme;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.MemoryFormView;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.qcbd.business.Fixture;

/** Sample quantities on the inspection bill form; item and lot judgement. */
class SampleQtyJudgeTest {

    /**
     * Unit of the first material row, also passed when sample info is computed straight from a
     * scheme.
     */
    private DynamicObject pcs;
    private DynamicObject bill;
    /**
     * Rebound by open to the first entry of the reloaded bill: sub-rows added before open travel
     * through the save, those added after go straight onto the reloaded row.
     */
    private DynamicObject row;

    @BeforeEach
    void reset() {
        Fixture.reset();
        pcs = Fixture.unit("pcs", 2, "1");
        bill = BusinessDataServiceHelper.newDynamicObject("qcp_incominginspct");
        // Material quantity 200 is the base for percentage schemes and the limit behind the
        // warning that the sample quantity is above the material quantity.
        row = Fixture.addRow(bill, "matintoentity", "unitfield", pcs, "materialqty", new BigDecimal(200));
    }

    private MemoryFormView open() {
        // Saving first gives the bill a primary key to load by, and the view is opened on the
        // reloaded bill rather than the built one.
        SaveServiceHelper.save(new DynamicObject[]{bill});
        bill = Fixture.load("qcp_incominginspct", bill.getPkValue());
        row = bill.getDynamicObjectCollection("matintoentity").get(0);
        return Fixture.open(bill);
    }

    private kd.bos.dataentity.entity.DynamicObjectCollection items() {
        return row.getDynamicObjectCollection("inspsubentity");
    }

    /**
     * Reads the row sample quantity of entry 0 through the model; the cast assumes the field holds
     * a BigDecimal.
     */
    private static int rins(IDataModel model) {
        return ((BigDecimal) model.getValue("rinsqty", 0)).intValue();
    }

    private String col(String key) {
        // A null field prints as "null", which the assertions use to tell an unset accept number
        // from zero.
        return items().stream().map(x -> String.valueOf(x.get(key))).collect(Collectors.joining(" "));
    }

    @Test
    void itemSampleQuantitiesFromTheirSchemesRaiseTheRowQuantity() {
        // With rule B on the transaction type, 10.2% of 200 = 20.4 becomes 21.
        bill.set("transactype", Fixture.save("qcbd_transactype", "number", "T1", "sampnumrule", "B"));
        DynamicObject fixed8 = scheme("G", band(1, 0, "samplingsize", 8, "acstr", 1));
        DynamicObject fixed100 = scheme("G", band(1, 0, "samplingsize", 100, "acstr", 5));
        Fixture.addRow(row, "inspsubentity", "projsamp", fixed8);
        Fixture.addRow(row, "inspsubentity", "projsamp", scheme("C", band(1, 0, "samppercentage", "10.2", "acstr", 2)));
        // Joined-inspection item with a source item entry id; the test expects quantity and accept
        // number 0 for it until it is filled explicitly further down.
        Fixture.addRow(row, "inspsubentity", "projsamp", fixed100, "isjoininspect", true, "srcitementryid", 9L);
        Fixture.addRow(row, "inspsubentity");
        MemoryFormView view = open();
        IDataModel model = view.getModel();
        assertEquals("B", InspectCommonHelper.getSampNumRule(bill));
        // Recalculates every item of row 0: the row ends at 21, the largest of 8, 21, 0 and 0, and
        // the item without a scheme keeps a null accept number.
        InspectCommonHelper.updateSampAndProjSampQtyCommon(0, model, view, BigDecimal.ZERO, true);
        assertEquals("8 21 0 0 / 1 2 0 null", col("projsampqty") + " / " + col("projacceptqty"));
        assertEquals(21, rins(model));

        DynamicObject fixed32 = scheme("G", band(1, 0, "samplingsize", 32, "acstr", 3));
        model.setValue("projsamp", fixed32, 0);
        // Only item 0 is recomputed from its new scheme (32, accept 3), and the row rises from 21
        // to 32.
        InspectCkvalHelper.updateProjSamp(new ChangeData(0, 0, fixed8, fixed32), model, view, false);
        assertEquals("32 21 0 0 / 3 2 0 null", col("projsampqty") + " / " + col("projacceptqty"));
        assertEquals(32, rins(model));

        model.setValue("projsampqty", new BigDecimal(40), 1);
        // A typed quantity of 40 on item 1 raises the row from 32 to 40.
        InspectCkvalHelper.updateProjSampQty(new ChangeData(1, 0, new BigDecimal(21), new BigDecimal(40)), model, view, false);
        assertEquals(40, rins(model));

        // Writes the sample info from the 100-piece scheme, under rule A, onto the joined item
        // that the recalculations left at 0; the row follows to 100.
        InspectBillSampleHelper.setCKProjectSampleRow(row, items().get(2),
                InspectCkvalHelper.getSampInfoByInspRow(fixed100, pcs, new BigDecimal(200), "A"));
        assertEquals("32 40 100 0 / 3 2 5 null", col("projsampqty") + " / " + col("projacceptqty"));
        assertEquals(100, rins(model));

        model.setValue("projsamp", null, 0);
        // Clearing item 0's scheme zeroes its quantity, and the row stays at 100, which is still
        // the largest item quantity.
        InspectCkvalHelper.updateProjSamp(new ChangeData(0, 0, fixed32, null), model, view, false);
        assertEquals("0 40 100 0", col("projsampqty"));
        assertEquals(100, rins(model));
    }

    @Test
    void rowQuantityIsLoweredOnlyWhileNoMeasuredValueIsFilled() {
        // Starts above the target so that the first call is a lowering.
        row.set("rinsqty", 20);
        IDataModel model = open().getModel();
        // No measured value exists yet, so 20 drops to 5.
        InspectCommonHelper.setRinsQty(0, model, new BigDecimal(5));
        assertEquals(5, rins(model));
        // Added after open, so it lands on the reloaded row the model reads; once a measured value
        // is filled, raising to 30 still works but lowering to 5 is ignored.
        DynamicObject measured = Fixture.addRow(row, "submeasuredvalentity", "measuredval_rat", "1.5");
        InspectCommonHelper.setRinsQty(0, model, new BigDecimal(30));
        assertEquals(30, rins(model));
        InspectCommonHelper.setRinsQty(0, model, new BigDecimal(5));
        assertEquals(30, rins(model));
        // An empty string counts as not filled, so lowering works again.
        measured.set("measuredval_rat", "");
        InspectCommonHelper.setRinsQty(0, model, new BigDecimal(5));
        assertEquals(5, rins(model));
    }

    @Test
    void rowQuantityEntryRefusedWithoutMaterialWarnsAboveMaterialAndClearsWhenLowered() {
        // The row starts at 8 with an item judged N, one sample result and one measured value; all
        // of these are expected to be cleared when the quantity later goes to 4.
        row.set("rinsqty", 8);
        Fixture.addRow(row, "inspsubentity", "projckval", 3, "projunqualifiyqty", 1, "projckresult", "N");
        Fixture.addRow(row, "subsampleresentity", "samplenumid", 1L);
        Fixture.addRow(row, "submeasuredvalentity", "exmapleid", 1L, "measuredval_rat", "2");
        MemoryFormView view = open();
        IDataModel model = view.getModel();
        // The row has no material or unit, so a positive quantity is refused while zero is let
        // through, and the message appears once across the two calls.
        BeforeFieldPostBackEvent positive = new BeforeFieldPostBackEvent(new BigDecimal(3));
        InspectCkvalHelper.modifyRinsQty(positive, model, view);
        BeforeFieldPostBackEvent zero = new BeforeFieldPostBackEvent(BigDecimal.ZERO);
        InspectCkvalHelper.modifyRinsQty(zero, model, view);
        assertTrue(positive.isCancel());
        assertFalse(zero.isCancel());
        assertEquals(Collections.singletonList("请选择物料和单位。"), view.getNotifications());

        view.getNotifications().clear();
        // 201 is above the material quantity of 200: the test expects a warning, and the measured
        // value row is kept.
        InspectCkvalHelper.updateRinsQtyRealValue(new ChangeData(0, -1, new BigDecimal(8), new BigDecimal(201)), model, view);
        assertEquals(Collections.singletonList("样本数量大于物料数量。"), view.getNotifications());
        assertEquals(1, row.getDynamicObjectCollection("submeasuredvalentity").size());

        // Going from 201 to 4 sets the item's value, unqualified count and result to null, its
        // value text to a count of zero of zero, and empties the sample result and measured value
        // collections.
        InspectCkvalHelper.updateRinsQtyRealValue(new ChangeData(0, -1, new BigDecimal(201), new BigDecimal(4)), model, view);
        DynamicObject item = items().get(0);
        assertEquals("null null null 实测值(0/0)", item.get("projckval") + " " + item.get("projunqualifiyqty") + " "
                + item.get("projckresult") + " " + item.getString("projckvalstr"));
        assertTrue(row.getDynamicObjectCollection("subsampleresentity").isEmpty());
        assertTrue(row.getDynamicObjectCollection("submeasuredvalentity").isEmpty());
    }

    @Test
    void itemAndLotJudgedFromCountsWithBaseUnitQuantities() {
        // A conversion of 10 pcs per box lets base quantities be derived from box counts.
        DynamicObject box = Fixture.unit("box", 0, "1");
        DynamicObject material = Fixture.save("bd_material", "number", "M1", "name", "M1");
        Fixture.save("bd_measureunitconv", "materialid", material, "measureunitid", box, "destmeasureunitid", pcs,
                "numerator", 10, "denominator", 1);
        // The row counts in boxes with pcs as base unit, sample quantity 3 and lot accept number
        // 0.
        Fixture.set(row, "materialid", material, "unitfield", box, "baseunit", pcs, "rinsqty", 3, "acstr", "0");
        Fixture.addRow(row, "inspsubentity", "projsampqty", 5, "projacceptqty", 1);
        for (String res : new String[]{"Y", "Y", "N"}) {
            Fixture.addRow(row, "subsampleresentity", "sampleres", res);
        }
        MemoryFormView view = open();
        IDataModel model = view.getModel();
        model.setValue("projqualifiyqty", 3, 0);
        model.setValue("projunqualifiyqty", 2, 0);
        // An unqualified count of 2 exceeds the item's accept number 1, so the item is judged N;
        // with 1 unqualified it becomes Y.
        InspectCkvalHelper.projqulifyChange(model, view, 0);
        assertEquals("N", items().get(0).getString("projckresult"));
        model.setValue("projqualifiyqty", 4, 0);
        model.setValue("projunqualifiyqty", 1, 0);
        InspectCkvalHelper.projqulifyChange(model, view, 0);
        assertEquals("Y", items().get(0).getString("projckresult"));

        // Counts the sample results Y, Y, N as 2 qualified and 1 unqualified. Times 10 these give
        // base 20.00 and 10.00, and 1 unqualified above accept 0 yields lot result C with no
        // message.
        InspectCkvalHelper.sampCkResChange(model, view);
        assertEquals("2 20.00 1 10.00 C", row.get("sampqualqty") + " " + row.get("basesampqlyqty") + " "
                + row.get("samunqualqty") + " " + row.get("basesampuqlyqty") + " " + row.get("samplingresult"));
        assertTrue(view.getNotifications().isEmpty());
    }

    @Test
    void resultsAtTheAcceptNumberEdgesAndCountsOverTheSampleQuantity() {
        // On row 0 the sample quantity is 5 with lot accept 1; item 0 samples 5 with accept 1, and
        // item 1 has no sample quantity but 3 unqualified.
        Fixture.set(row, "rinsqty", 5, "acstr", "1");
        Fixture.addRow(row, "inspsubentity", "projsampqty", 5, "projacceptqty", 1, "projckresult", "-");
        Fixture.addRow(row, "inspsubentity", "projacceptqty", 0, "projunqualifiyqty", 3, "projckresult", "-");
        // The second row samples 2 with accept 0 and 2 qualified, and is judged at the end.
        Fixture.addRow(bill, "matintoentity", "rinsqty", 2, "acstr", "0", "sampqualqty", 2);
        MemoryFormView view = open();
        IDataModel model = view.getModel();
        String[] outcome = new String[4];
        // Pairs are (qualified, unqualified). 3+1 is below 5, so both results stay "-". 4+1 equals
        // 5 with 1 within accept 1, giving Y and B. 4+2 exceeds 5, so both stay "-" and each check
        // adds one message.
        int[][] counts = {{3, 1}, {4, 1}, {4, 2}};
        for (int i = 0; i < counts.length; i++) {
            // Results are reset each round so that each outcome shows only that pair's judgement.
            model.setValue("projckresult", "-", 0);
            model.setValue("samplingresult", "-", 0);
            model.setValue("projqualifiyqty", counts[i][0], 0);
            model.setValue("projunqualifiyqty", counts[i][1], 0);
            model.setValue("sampqualqty", counts[i][0], 0);
            model.setValue("samunqualqty", counts[i][1], 0);
            InspectCkvalHelper.projqulifyChange(model, view, 0);
            InspectCkvalHelper.sampQualQtyChange(model, view, 0);
            outcome[i] = model.getValue("projckresult", 0) + "" + model.getValue("samplingresult", 0);
        }
        // Item 1 has no sample quantity; the test expects it to stay "-" and add no message.
        InspectCkvalHelper.projqulifyChange(model, view, 1);
        outcome[3] = items().get(1).getString("projckresult");
        assertEquals("[--, YB, --, -]", Arrays.toString(outcome));
        assertEquals(Arrays.asList("检验项目的合格数与不合格数之和不能大于项目样本数。", "样本的合格数与不合格数之和不能大于样本数量。"),
                view.getNotifications());

        view.getNotifications().clear();
        // An item quantity of 5 equals the row quantity and passes silently; 6 is above it and
        // raises the only message.
        InspectCkvalHelper.updateProjSampQty(new ChangeData(0, 0, BigDecimal.ONE, new BigDecimal(5)), model, view, true);
        InspectCkvalHelper.updateProjSampQty(new ChangeData(0, 0, BigDecimal.ONE, new BigDecimal(6)), model, view, true);
        assertEquals(Collections.singletonList("项目样本数量应小于等于样本数量。"), view.getNotifications());
        // 2 qualified and 0 unqualified against accept 0 judge the second row B.
        InspectCkvalHelper.sampQualQtyChange(model, view, 1);
        assertEquals("B", model.getValue("samplingresult", 1));
    }
}
