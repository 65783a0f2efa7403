/*
 * Checks how the rows of a posting bill collect inspection results through a subclass of
 * InspResHelperBase. Each test stores a posting bill and the bills linked to its rows through
 * srcbillentity, srcbillid and srcbillentryid fields. It also stores inspection objects holding
 * sent quantities, and inspection results whose split batches carry qualified and unqualified
 * quantities. PostBillInspRes.run then fills one map per posting row in the "data" list of the
 * return parameters. The assertions read that list and the bill ids grouped by getBillInfos.
 * Quantities come back rounded by unit: kg to two places half up, g to whole numbers cut down.
 */
package kd.qmc.qcbd.business.inspres;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.qcbd.business.Fixture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 过账单据取检验结果：测试充当调用方，持有 InspResHelperBase 的子类。
 */
class InspResHelperTest {

    /**
     * Entity numbers of the posting bill, the inspection apply bill and the incoming inspection
     * bill. Three of the tests chain them post to apply to inspection through source-row links.
     */
    private static final String POST = "qcbd_postbill_example";
    private static final String APPLY = "qcp_inspecapply";
    private static final String INSP = "qcp_incominginspct";

    /** 调用方的子类：由过账单据填写返回行与调用参数 */
    static class PostBillInspRes extends InspResHelperBase {
        /**
         * Null in roundsByUnitPrecisionAndRoundType, which never calls initRetParam, the only
         * method that reads this field.
         */
        private final DynamicObject bill;
        /**
         * Passed to setRetType. With "qulipanel" the rows gain checked_qty; with "other" they get
         * no such key, as ownEntriesCountAuditedResultsOnlyAndHandModeZeroAsQualified asserts.
         */
        private final String type;
        /**
         * Handed to setSendEntitys as a set, so order and repeats do not matter. The tests pass
         * APPLY when results hang off apply rows, POST when inspection objects point straight at
         * the posting bill, and both in the split-entry test.
         */
        private final String[] sendEntitys;

        PostBillInspRes(DynamicObject bill, String type, String... sendEntitys) {
            this.bill = bill;
            this.type = type;
            this.sendEntitys = sendEntitys;
        }

        /**
         * Builds one map per billentry row in entry order, so data.get(i) in the tests is row i.
         * Each map starts with send_qty zero, the value a row keeps when nothing is sent for it.
         * Units are keyed by id, so rows sharing a unit (every row here is in kg) leave a single
         * entry.
         */
        @Override
        public void initRetParam(Map<String, Object> postParam) {
            Long billId = bill.getLong("id");
            List<Map<String, Object>> data = new ArrayList<>();
            List<Long> entryIds = new ArrayList<>();
            Map<Long, DynamicObject> units = new HashMap<>();
            for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                Map<String, Object> d = new HashMap<>();
                // call_billid and call_entryid tie each result map back to its posting row.
                d.put("call_billid", billId);
                d.put("call_entryid", row.getLong("id"));
                d.put("send_qty", BigDecimal.ZERO);
                data.add(d);
                entryIds.add(row.getLong("id"));
                units.put(row.getDynamicObject("unit").getLong("id"), row.getDynamicObject("unit"));
            }
            Map<String, Object> ret = new HashMap<>();
            ret.put("data", data);
            setRetParam(ret);
            setRetType(type);
            setAppNumbers(Collections.singletonList("qcp"));
            setCallEntity(POST);
            setCallBillId(billId);
            setCallBillIds(Collections.singletonList(billId));
            setCallEntryIds(entryIds);
            // The single bill id maps to every entry id collected above.
            setCallEntryIdReflex(Collections.singletonMap(billId, entryIds));
            setUnitReflex(units);
            setSendEntitys(new HashSet<>(Arrays.asList(sendEntitys)));
            // entry_field names the entry collection iterated above, and it is put into postParam
            // before both build calls receive that map.
            postParam.put("entry_field", "billentry");
            buildEntryIdReflex(postParam);
            buildSendBillInfo(postParam);
        }

        /** 调用方的次序：结果、检验数、填写结果、送检数 */
        List<Map<String, Object>> run() {
            // Runs with a fresh postParam. The same result collection res feeds both
            // getInspectCount and addInspresInfo, and appendSendQty runs last, after the result
            // rows are filled.
            initRetParam(new HashMap<>());
            DynamicObjectCollection res = getInspectRes();
            addInspresInfo(res, getInspectCount(res));
            appendSendQty();
            return (List<Map<String, Object>>) getRetParam().get("data");
        }
    }

    private DynamicObject kg;
    private DynamicObject g;
    private DynamicObject material;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        // Fixture.unit takes a name, a precision and a round type. kg keeps two places and rounds
        // half up (7.005 gives 7.01, 2.994 gives 2.99). g keeps no places and cuts down (7005.9
        // gives 7005).
        kg = Fixture.unit("kg", 2, "1");
        g = Fixture.unit("g", 0, "2");
        // One material shared by every posting row.
        material = Fixture.save("bd_material", "number", "M-1", "name", "M-1");
    }

    /**
     * Adds one kg billentry row per quantity, in argument order, on a bill with status "C".
     */
    private DynamicObject postBill(int... qtys) {
        DynamicObject bill = Fixture.set(BusinessDataServiceHelper.newDynamicObject(POST),
                "billno", "P-1", "billstatus", "C");
        for (int qty : qtys) {
            Fixture.addRow(bill, "billentry", "material", material, "unit", kg, "qty", new BigDecimal(qty));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /** 下游单据：每行关联来源单据的对应行 */
    private DynamicObject linked(String entity, String entry, String qtyField, DynamicObject src, String srcEntry) {
        // billno is set to the entity number itself. Each source row becomes one row holding the
        // source entity, bill id and row id, plus its quantity: qty when the source entry is
        // billentry, applyqty otherwise. A chain post, apply, inspection therefore copies 10 and
        // 20 down both levels.
        DynamicObject bill = Fixture.set(BusinessDataServiceHelper.newDynamicObject(entity),
                "billno", entity, "billstatus", "C");
        for (DynamicObject row : src.getDynamicObjectCollection(srcEntry)) {
            Fixture.addRow(bill, entry, "srcbillentity", src.getDataEntityType().getName(), "srcbillid", src.getLong("id"),
                    "srcbillentryid", row.getLong("id"), qtyField, row.getBigDecimal(
                            srcEntry.equals("billentry") ? "qty" : "applyqty"));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    private static DynamicObject row(DynamicObject bill, String entry, int i) {
        return bill.getDynamicObjectCollection(entry).get(i);
    }

    /** 检验对象：来源为送检单据行，生成于检验单 sbill */
    private void inspObj(DynamicObject sbill, String srcEntity, DynamicObject srcBill, DynamicObject srcRow, String qty) {
        // Ids are stored as strings, and srcqty is the quantity sent from the source row. The
        // single entryentity row repeats the inspection bill id in ass_billid.
        DynamicObject obj = Fixture.set(BusinessDataServiceHelper.newDynamicObject("qcp_inspectobject"),
                "sentitynumber", sbill.getDataEntityType().getName(), "sbillid", String.valueOf(sbill.getLong("id")),
                "srcentitynumber", srcEntity, "srcbillid", String.valueOf(srcBill.getLong("id")),
                "srcentryid", String.valueOf(srcRow.getLong("id")), "srcunitid", kg, "srcqty", new BigDecimal(qty));
        Fixture.addRow(obj, "entryentity", "ass_billid", String.valueOf(sbill.getLong("id")));
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    /** 检验结果：一个拆分批次 */
    private void result(String status, DynamicObject inspBill, DynamicObject inspRow, DynamicObject mode, String srcEntity,
                        DynamicObject srcBill, DynamicObject srcRow, String qualif, String qualifBase, String unqualif, String unqualifBase) {
        // The ass_ fields point at the inspection bill and row that produced the result.
        // billstatus lets a test leave a result in draft ("B"). Quantities are in kg and base
        // quantities in g; mode is null for the tests' qualified batches.
        DynamicObject res = Fixture.set(BusinessDataServiceHelper.newDynamicObject("qcp_inspectresult"),
                "billstatus", status, "ass_entitynumber", inspBill.getDataEntityType().getName(),
                "ass_billid", String.valueOf(inspBill.getLong("id")),
                "ass_billentryid", String.valueOf(inspRow.getLong("id")),
                "ck_unitid", kg, "ck_baseunitid", g, "ck_newhandmode", mode);
        // One split batch links the result back to the sent row through the m_src fields and holds
        // both quantities and base quantities.
        Fixture.addRow(res, "splitbatchentity", "m_srcentitynumber", srcEntity, "m_srcbillid", String.valueOf(srcBill.getLong("id")),
                "m_srcbillentryid", String.valueOf(srcRow.getLong("id")), "m_qualifqty", new BigDecimal(qualif),
                "m_qualifybaseqty", new BigDecimal(qualifBase), "m_unqualifqty", new BigDecimal(unqualif),
                "m_unqualifbaseqty", new BigDecimal(unqualifBase));
        SaveServiceHelper.save(new DynamicObject[]{res});
    }

    @Test
    void postingBillGetsResultsThroughApplyAndInspectionBills() {
        DynamicObject post = postBill(10, 20);
        DynamicObject apply = linked(APPLY, "materialentry", "applyqty", post, "billentry");
        DynamicObject insp = linked(INSP, "matintoentity", "materialqty", apply, "materialentry");
        DynamicObject back = Fixture.save("qcbd_handlemode", "number", "TH", "name", "退货");
        inspObj(insp, APPLY, apply, row(apply, "materialentry", 0), "10.004");
        inspObj(insp, APPLY, apply, row(apply, "materialentry", 1), "20");
        // First apply row: one qualified batch of 7.005 kg, 7005.9 g.
        result("C", insp, row(insp, "matintoentity", 0), null, APPLY, apply, row(apply, "materialentry", 0), "7.005", "7005.9", "0", "0");
        // The second inspection row gets two results: a rejected batch under the TH hand mode and
        // a qualified batch of 17.
        result("C", insp, row(insp, "matintoentity", 1), back, APPLY, apply, row(apply, "materialentry", 1), "0", "0", "2.994", "2994.9");
        result("C", insp, row(insp, "matintoentity", 1), null, APPLY, apply, row(apply, "materialentry", 1), "17", "17000", "0", "0");

        PostBillInspRes helper = new PostBillInspRes(post, "qulipanel", APPLY);
        List<Map<String, Object>> data = helper.run();

        Map<String, Object> first = data.get(0);
        // 7.005 rounds half up to 7.01 at kg's two places; the base 7005.9 is cut to 7005 at g's
        // zero places.
        assertEquals(new BigDecimal("7.01"), first.get("qualified_qty"));
        assertEquals(new BigDecimal("7005"), first.get("qualified_baseqty"));
        assertEquals(new BigDecimal("10.00"), first.get("checked_qty"));
        assertEquals(new BigDecimal("10.00"), first.get("send_qty"));
        assertEquals(kg.getLong("id"), first.get("unit_id"));
        // With no rejected batch, unqualified_info is an empty list rather than a missing key, so
        // the size call does not fail.
        assertEquals(0, ((List<?>) first.get("unqualified_info")).size());
        Map<String, Object> second = data.get(1);
        assertEquals(new BigDecimal("17.00"), second.get("qualified_qty"));
        List<Map<String, Object>> bad = (List<Map<String, Object>>) second.get("unqualified_info");
        // The one rejected batch of row two becomes one entry holding the hand mode id and name.
        // 2.994 rounds to 2.99 and 2994.9 to 2994, and baddeal_qty and basebaddeal_qty repeat
        // those totals.
        assertEquals(1, bad.size());
        assertEquals(back.getLong("id"), bad.get(0).get("handmodeid"));
        assertEquals("退货", bad.get(0).get("handmodename"));
        assertEquals(new BigDecimal("2.99"), bad.get(0).get("unqualified_qty"));
        assertEquals(new BigDecimal("2994"), bad.get(0).get("unqualified_baseqty"));
        assertEquals(new BigDecimal("2.99"), second.get("baddeal_qty"));
        assertEquals(new BigDecimal("2994"), second.get("basebaddeal_qty"));
        assertEquals(new BigDecimal("20.00"), second.get("checked_qty"));
        assertEquals(new BigDecimal("20.00"), second.get("send_qty"));

        // Only the incoming inspection bill is listed under inspect_type. No qcp_baddeal result
        // exists, so baddeal_type is an empty map.
        assertEquals(Collections.singletonMap(INSP, Collections.singleton(insp.getLong("id"))), helper.getBillInfos("inspect_type"));
        assertEquals(Collections.emptyMap(), helper.getBillInfos("baddeal_type"));
    }

    @Test
    void entrySplitOverTwoApplyRowsKeepsDefectsOfBoth() {
        DynamicObject post = postBill(10);
        DynamicObject prow = row(post, "billentry", 0);
        DynamicObject apply = Fixture.save(APPLY, "billstatus", "C");
        // Two apply rows, 4 and 5, both point at the single posting row of 10.
        for (int i = 0; i < 2; i++) {
            Fixture.addRow(apply, "materialentry", "srcbillentity", POST, "srcbillid", post.getLong("id"),
                    "srcbillentryid", prow.getLong("id"), "applyqty", new BigDecimal(4 + i));
        }
        SaveServiceHelper.save(new DynamicObject[]{apply});
        DynamicObject insp = linked(INSP, "matintoentity", "materialqty", apply, "materialentry");
        DynamicObject back = Fixture.save("qcbd_handlemode", "number", "TH", "name", "退货");
        // Each inspection row gets a rejected batch under the same hand mode, of 1 and 2
        // respectively.
        for (int i = 0; i < 2; i++) {
            result("C", insp, row(insp, "matintoentity", i), back, APPLY, apply, row(apply, "materialentry", i),
                    "0", "0", String.valueOf(i + 1), "0");
        }

        Map<String, Object> data = new PostBillInspRes(post, "qulipanel", POST, APPLY).run().get(0);

        List<Map<String, Object>> bad = (List<Map<String, Object>>) data.get("unqualified_info");
        // The two batches share a hand mode and merge into one entry: 1 + 2 = 3.00. checked_qty is
        // 4 + 5 = 9.00, the two apply rows together.
        assertEquals(1, bad.size());
        assertEquals(new BigDecimal("3.00"), bad.get(0).get("unqualified_qty"));
        assertEquals(new BigDecimal("3.00"), data.get("baddeal_qty"));
        assertEquals(new BigDecimal("9.00"), data.get("checked_qty"));
    }

    @Test
    void rowNeverSentKeepsItsQtyAndUrgentPassCountsNoCheckedQty() {
        // Only the first posting row (10) is ever sent; the second (20) has no apply row.
        DynamicObject post = postBill(10, 20);
        DynamicObject apply = Fixture.save(APPLY, "billstatus", "C");
        Fixture.addRow(apply, "materialentry", "srcbillentity", POST, "srcbillid", post.getLong("id"),
                "srcbillentryid", row(post, "billentry", 0).getLong("id"), "applyqty", BigDecimal.TEN);
        SaveServiceHelper.save(new DynamicObject[]{apply});
        DynamicObject arow = row(apply, "materialentry", 0);
        DynamicObject insp = linked(INSP, "matintoentity", "materialqty", apply, "materialentry");
        // An audited urgent-pass bill with no entries, which also supplies a result for the same
        // apply row.
        DynamicObject urgent = Fixture.save("qcbd_urgentpass", "billno", "U-1", "billstatus", "C");
        inspObj(insp, APPLY, apply, arow, "10");
        result("C", insp, row(insp, "matintoentity", 0), null, APPLY, apply, arow, "6", "6000", "0", "0");
        // 紧急放行单无分录：结果的关联分录取单据本身
        result("C", urgent, urgent, null, APPLY, apply, arow, "4", "4000", "0", "0");

        PostBillInspRes helper = new PostBillInspRes(post, "qulipanel", APPLY);
        List<Map<String, Object>> data = helper.run();

        // qualified_qty 10.00 sums both results, 6 + 4. checked_qty stays 10.00, so the urgent
        // pass adds nothing to it.
        assertEquals(new BigDecimal("10.00"), data.get(0).get("send_qty"));
        assertEquals(new BigDecimal("10.00"), data.get(0).get("qualified_qty"));
        assertEquals(new BigDecimal("10.00"), data.get(0).get("checked_qty"));
        // The unsent row keeps the BigDecimal.ZERO set in initRetParam, still at scale 0;
        // assertEquals on BigDecimal compares scale too.
        assertEquals(BigDecimal.ZERO, data.get(1).get("send_qty"));
        Map<String, Object> bills = new HashMap<>();
        bills.put(INSP, Collections.singleton(insp.getLong("id")));
        bills.put("qcbd_urgentpass", Collections.singleton(urgent.getLong("id")));
        // Both the inspection bill and the urgent pass are listed under inspect_type.
        assertEquals(bills, helper.getBillInfos("inspect_type"));
    }

    @Test
    void ownEntriesCountAuditedResultsOnlyAndHandModeZeroAsQualified() {
        // Here the posting row is inspected directly, with POST as the send entity and no apply
        // bill in between.
        DynamicObject post = postBill(10);
        DynamicObject prow = row(post, "billentry", 0);
        DynamicObject insp = Fixture.save(INSP, "billstatus", "C");
        // A draft ("B") inspection bill whose object and result are expected not to count.
        DynamicObject draft = Fixture.save(INSP, "billstatus", "B");
        // An audited qcp_baddeal bill whose one bare entry row carries the rejected batch.
        DynamicObject deal = Fixture.save("qcp_baddeal", "billstatus", "C");
        DynamicObject back = Fixture.save("qcbd_handlemode", "number", "TH", "name", "退货");
        for (DynamicObject bill : new DynamicObject[]{insp, draft}) {
            Fixture.addRow(bill, "matintoentity", "materialqty", BigDecimal.TEN);
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
        Fixture.addRow(deal, "materialentry");
        SaveServiceHelper.save(new DynamicObject[]{deal});
        inspObj(insp, POST, post, prow, "6");
        inspObj(draft, POST, post, prow, "4");
        result("C", insp, row(insp, "matintoentity", 0), null, POST, post, prow, "6", "6000", "0", "0");
        result("B", draft, row(draft, "matintoentity", 0), null, POST, post, prow, "3", "3000", "0", "0");
        // The rejected 1 (base 1000) under the TH hand mode comes from the bad-deal bill, not from
        // an inspection.
        result("C", deal, row(deal, "materialentry", 0), back, POST, post, prow, "0", "0", "1", "1000");

        PostBillInspRes helper = new PostBillInspRes(post, "other", POST);
        Map<String, Object> data = helper.run().get(0);

        // Only audited results count: qualified 6, not 6 + 3. send_qty 6.00 likewise leaves out
        // the draft's sent 4.
        assertEquals(new BigDecimal("6.00"), data.get("qualified_qty"));
        assertEquals(new BigDecimal("1.00"), data.get("baddeal_qty"));
        assertEquals(new BigDecimal("6.00"), data.get("send_qty"));
        // With type "other" no checked_qty key is written at all.
        assertFalse(data.containsKey("checked_qty"));
        // The draft inspection bill is absent from inspect_type, the bad-deal bill appears under
        // baddeal_type, and a key with no bills gives an empty map.
        assertEquals(Collections.singletonMap(INSP, Collections.singleton(insp.getLong("id"))), helper.getBillInfos("inspect_type"));
        assertEquals(Collections.singletonMap("qcp_baddeal", Collections.singleton(deal.getLong("id"))),
                helper.getBillInfos("baddeal_type"));
        assertEquals(Collections.emptyMap(), helper.getBillInfos("qcp_inspecapplypbill"));
    }

    @Test
    void roundsByUnitPrecisionAndRoundType() {
        // formatPrecision does not depend on initRetParam, so a null bill and type are enough
        // here.
        PostBillInspRes helper = new PostBillInspRes(null, null);
        BigDecimal qty = new BigDecimal("1.005");
        // 1.005 at two places: round type "1" gives 1.01 and "2" cuts to 1.00. At one place, type
        // "3" rounds up to 1.1.
        assertEquals(new BigDecimal("1.01"), helper.formatPrecision(qty, kg));
        assertEquals(new BigDecimal("1.00"), helper.formatPrecision(qty, Fixture.unit("down", 2, "2")));
        assertEquals(new BigDecimal("1.1"), helper.formatPrecision(qty, Fixture.unit("up", 1, "3")));
        // A null unit yields BigDecimal.ZERO, not the unrounded quantity.
        assertEquals(BigDecimal.ZERO, helper.formatPrecision(qty, null));
    }
}
