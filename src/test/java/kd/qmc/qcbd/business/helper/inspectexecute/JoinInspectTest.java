/*
 * Checks how JoinInspectHelper moves a joint inspection's results into an incoming inspection bill
 * on audit and takes them back on unaudit. store saves both bills tied to apply bill 501: the
 * joint row points to source entry 601 and the inspection row to an entry the test chooses. The
 * audit path runs chooseJoinData, getApplyBillEntryMap, getInspectInfoCommon and
 * joinInspectToInspect in that order and then saves the inspection bills. unaudit finds those
 * bills through the joint item entry ids. Results are checked on a freshly reloaded inspection
 * bill.
 */
package kd.qmc.qcbd.business.helper.inspectexecute;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.qcbd.business.Fixture;
import kd.qmc.qcbd.common.model.joininspect.JoinInspectEntityModel;

/** 联合检验单审核 / 反审核时写入、撤回检验单。 */
class JoinInspectTest {

    private DynamicObject box;
    private DynamicObject material;
    /**
     * join and insp are set by store and read by unaudit, so store must run first in each test.
     */
    private DynamicObject join;
    private DynamicObject insp;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        // Unit used as unitfield on the inspection row.
        box = Fixture.unit("box", 0, "1");
        material = Fixture.save("bd_material", "number", "M-1");
    }

    private static List<String> get(DynamicObject o, String... fields) {
        // Values come back in the order the field names are given.
        return asList(fields).stream().map(o::getString).collect(Collectors.toList());
    }

    private static List<String> col(DynamicObject o, String entry, String field) {
        return o.getDynamicObjectCollection(entry).stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    /**
     * Both bills carry a single material row, so index 0 is the row under test.
     */
    private static DynamicObject mat(DynamicObject bill) {
        return bill.getDynamicObjectCollection("matintoentity").get(0);
    }

    private static DynamicObject item(DynamicObject row, int i) {
        return row.getDynamicObjectCollection("inspsubentity").get(i);
    }

    /** 联检单：来源行 601，3 个样本，项目 u1、u2；检验单：来源行 srcEntryId，1 个样本，项目 u1 */
    private DynamicObject store(long srcEntryId, DynamicObject baseUnit) {
        join = BusinessDataServiceHelper.newDynamicObject("qcp_joininspect");
        DynamicObject row = Fixture.addRow(join, "matintoentity", "srcbillentity", "qcp_inspecapply", "srcbillid", 501L,
                "srcbillentryid", 601L);
        // Samples 1 and 2 of item u1 pass and sample 3 fails, in line with the item's 2 qualified
        // and 1 unqualified.
        for (long s = 1; s <= 3; s++) {
            Fixture.addRow(row, "subsampleresentity", "samplenumid", s);
            Fixture.addRow(row, "submeasuredvalentity", "projuuid", "u1", "exmapleid", s, "measuredval_judge", s < 3 ? "Y" : "N");
        }
        // u2 has a measured value for sample 1 only.
        Fixture.addRow(row, "submeasuredvalentity", "projuuid", "u2", "exmapleid", 1L, "measuredval_judge", "Y");
        Fixture.addRow(row, "inspsubentity", "uquuid", "u1", "projqualifiyqty", 2, "projunqualifiyqty", 1, "projckresult", "N");
        Fixture.addRow(row, "inspsubentity", "uquuid", "u2", "inspectionitem", "外观", "projqualifiyqty", 1);
        // Status A is the status getInspectInfoCommon is asked to match in the audit test.
        insp = Fixture.set(BusinessDataServiceHelper.newDynamicObject("qcp_incominginspct"), "billstatus", "A");
        DynamicObject inspRow = Fixture.addRow(insp, "matintoentity", "srcbillentity", "qcp_inspecapply", "srcbillid", 501L,
                "srcbillentryid", srcEntryId, "materialid", material, "unitfield", box, "baseunit", baseUnit, "acstr", "0");
        // The inspection row starts with one sample against the joint bill's three.
        Fixture.addRow(inspRow, "subsampleresentity", "samplenumid", 11L, "samplenum", "样本1");
        Fixture.addRow(inspRow, "inspsubentity", "uquuid", "u1");
        // Both bills are saved together; later steps look them up by primary key.
        SaveServiceHelper.save(new DynamicObject[]{join, insp});
        return row;
    }

    /** 反审核：按联检项目 id 找到检验单撤回 */
    private DynamicObject unaudit() {
        JoinInspectEntityModel model = JoinInspectHelper.getEntityModel("qcp_joininspect", "unaudit");
        DynamicObject[] joins = {join};
        // The ids are taken from the joint bill's item rows and used to fetch inspection bills of
        // the model's inspect bill type.
        DynamicObject[] insps = JoinInspectHelper.getInspectInfo(model.getInspectBill(),
                JoinInspectHelper.getJoinInspItemEntryIds(joins));
        JoinInspectHelper.joinInspectToInspect(joins, insps, model);
        // joinInspectToInspect changes the objects in memory, so they are saved and the bill
        // reloaded before checking.
        SaveServiceHelper.save(insps);
        return mat(Fixture.load("qcp_incominginspct", insp.getPkValue()));
    }

    @Test
    void auditWritesJointValuesAndUnauditTakesThemBack() {
        DynamicObject pcs = Fixture.unit("pcs", 0, "1");
        store(601L, pcs);
        // 10 pcs per box, which gives the base quantities checked later: 2 qualified samples give
        // 20 and 1 unqualified gives 10.
        Fixture.save("bd_measureunitconv", "materialid", material, "measureunitid", box, "destmeasureunitid", pcs,
                "numerator", 10, "denominator", 1);
        // 审核：只取勾选的第 1 个项目，按申请单来源行写入检验单
        JoinInspectEntityModel audit = JoinInspectHelper.getEntityModel("qcp_joininspect", "audit");
        // The one-argument lookup goes from the inspection bill type back to its joint bill type.
        assertEquals("qcp_joininspect", JoinInspectHelper.getEntityModel("qcp_incominginspct").getJoinInspectBill());
        // Reloaded so the rows and items read below are those of the saved joint bill.
        join = Fixture.load("qcp_joininspect", join.getPkValue());
        DynamicObject[] joins = {join};
        // Afterwards each of the three samples has check count 1, matching the single chosen item.
        JoinInspectHelper.chooseJoinData(mat(join), Collections.singletonList(1));
        assertEquals(asList("1", "1", "1"), col(mat(join), "subsampleresentity", "sampckval"));
        SaveServiceHelper.save(joins);
        // Maps apply bill id 501 to its source entry ids, which narrow the inspection bills
        // fetched next.
        Map<Long, Set<Long>> applyIds = JoinInspectHelper.getApplyBillEntryMap(joins, audit);
        DynamicObject[] insps = JoinInspectHelper.getInspectInfoCommon(audit.getInspectBill(),
                Collections.singleton((Long) insp.getPkValue()), null, applyIds.get(501L), "A");
        JoinInspectHelper.joinInspectToInspect(joins, insps, audit);
        SaveServiceHelper.save(insps);

        // 样本补足到 3 个，实测值按位置对应样本，样本与批结果、基本单位数量重算
        DynamicObject r = mat(Fixture.load("qcp_incominginspct", insp.getPkValue()));
        // The existing sample is kept and two more are added to reach the joint bill's three.
        assertEquals(asList("样本1", "样本2", "样本3"), col(r, "subsampleresentity", "samplenum"));
        // Sample results follow u1's measured judgements Y, Y, N.
        assertEquals(asList("Y", "Y", "N"), col(r, "subsampleresentity", "sampleres"));
        assertEquals(col(r, "subsampleresentity", "samplenumid"), col(r, "submeasuredvalentity", "exmapleid"));
        assertEquals(asList("2", "1", "N", "Y", item(mat(join), 0).getString("id")), get(item(r, 0),
                "projqualifiyqty", "projunqualifiyqty", "projckresult", "joininspectstatus", "joininspentryid"));
        // rinsqty becomes the sample count 3; 2 and 1 come from the sample results, and C is the
        // lot result expected here.
        assertEquals(asList("3", "2", "1", "20", "10", "C"), get(r, "rinsqty", "sampqualqty", "samunqualqty",
                "basesampqlyqty", "basesampuqlyqty", "samplingresult"));

        r = unaudit();
        // Unaudit resets the item's counts to 0, empties its result and moves its joint status
        // from Y to P.
        assertEquals(asList("0", "0", "", "P"), get(item(r, 0), "projqualifiyqty",
                "projunqualifiyqty", "projckresult", "joininspectstatus"));
        assertEquals(asList(), col(r, "submeasuredvalentity", "id"));
        assertEquals(asList("0", "0", "0"), get(r, "sampqualqty", "samunqualqty", "basesampuqlyqty"));
    }

    /** 要求新增时补入联检项目并记下来源项目；来源行不同的检验行在反审核时按来源项目匹配撤回 */
    @Test
    void newItemsAddedWhenAskedAndMatchedBySourceItem() {
        // Source entry 602 differs from the joint row's 601, and the base unit is box itself, so
        // no conversion is saved.
        DynamicObject joinRow = store(602L, box);
        DynamicObject inspRow = mat(insp);
        JoinInspectEntityModel audit = JoinInspectHelper.getEntityModel("qcp_joininspect", "audit");
        // An entity with no joint model gives null.
        assertNull(JoinInspectHelper.getEntityModel("qcp_other", "audit"));
        // With TRUE, u2, which the inspection row lacks, is appended as its second item.
        JoinInspectHelper.joinRowToInspRow(joinRow, inspRow, audit, Boolean.TRUE, new HashMap<>());
        SaveServiceHelper.save(new DynamicObject[]{insp});
        // The appended item records the joint bill type and joint item id as its source and copies
        // the item name.
        assertEquals(asList("u2", "2", "true", "qcp_joininspect", item(joinRow, 1).getString("id"), "外观"),
                get(item(inspRow, 1), "uquuid", "seq", "isjoininspect", "srcitementity", "srcitementryid",
                "inspectionitem"));

        DynamicObject r = unaudit();
        // Both the original u1 item and the appended u2 item go back to P.
        assertEquals(asList("P", "P"), col(r, "inspsubentity", "joininspectstatus"));
        assertEquals(asList(), col(r, "submeasuredvalentity", "id"));
    }
}
