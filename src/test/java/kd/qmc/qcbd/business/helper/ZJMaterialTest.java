/*
 * Checks ZJMaterialHelper against bills built in the fixture. validZJ should return an empty
 * string while the system parameter is off. Once it is on, validZJ should return one message for
 * each material whose rows lack a usable inspection config. repairZJMaterial should fill empty
 * materialcfg links on several bill types. Each test starts from a reset fixture in which M1 has
 * configs C0 (status A) and C1 (status C), both with enable "1", and M2 has none.
 */
package kd.qmc.qcbd.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.qcbd.business.Fixture;

class ZJMaterialTest {

    private final ZJMaterialHelper helper = new ZJMaterialHelper();
    private DynamicObject m1;
    private DynamicObject m2;
    /**
     * C1 is the config that repair is expected to write on M1 rows; it is the only M1 config with
     * status C.
     */
    private DynamicObject cfg1;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        m1 = Fixture.save("bd_material", "number", "M1", "name", "螺栓");
        m2 = Fixture.save("bd_material", "number", "M2", "name", "螺母");
        Fixture.save("bd_inspect_cfg", "number", "C0", "masterid", m1, "status", "A", "enable", "1");
        cfg1 = Fixture.save("bd_inspect_cfg", "number", "C1", "masterid", m1, "status", "C", "enable", "1");
    }

    /** 用户在系统参数中打开 verifymaterialcfg */
    private static void verifyOn() {
        // Expects the fixture to hold a qcbd_sysconfig record numbered qmc_sysparam with at least
        // one entry row, or the [0] or get(0) index fails; only the first entry row's value is
        // changed.
        DynamicObject rec = BusinessDataServiceHelper.load("qcbd_sysconfig", "id",
                new QFilter("number", "=", "qmc_sysparam").toArray())[0];
        rec.getDynamicObjectCollection("entryentity").get(0).set("attrvalue", "true");
        SaveServiceHelper.save(new DynamicObject[]{rec});
    }

    /**
     * Adds one entry row per material in argument order, keeping duplicates, then saves the bill
     * so its primary key can be handed to validZJ.
     */
    private static DynamicObject bill(String entity, String entry, String materialKey, DynamicObject... materials) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        for (DynamicObject m : materials) {
            Fixture.addRow(bill, entry, materialKey, m);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    private static Long id(DynamicObject obj) {
        // The cast throws ClassCastException if the primary key is not a Long.
        return (Long) obj.getPkValue();
    }

    @Test
    void validReportsEachMaterialWithoutConfigOnce() {
        verifyOn();
        // M2 now has a status-C config, but its enable "0" still leaves M2 reported, while M1's
        // enabled C1 keeps M1 out of the message.
        Fixture.save("bd_inspect_cfg", "number", "C2", "masterid", m2, "status", "C", "enable", "0");
        DynamicObject b1 = bill("qcp_inspecapply", "materialentry", "materielid", m1, m2, m2);
        DynamicObject b2 = bill("qcp_inspecapply", "materialentry", "materielid", m2);

        // M2 sits on two rows of b1 and one row of b2 yet is named once, and the message starts
        // with CR LF.
        assertEquals("\r\n物料M2未维护物料质检信息。", helper.validZJ("qcp_inspecapply", Arrays.asList(id(b1), id(b2))));
    }

    @Test
    void validCoversInspectionAndBadDealBillsAndIsOffByDefault() {
        // The incoming inspection bill uses entry matintoentity and key materialid, unlike the
        // apply and bad-deal bills.
        DynamicObject insp = bill("qcp_incominginspct", "matintoentity", "materialid", m2);
        DynamicObject bad = bill("qcpp_manubaddeal", "materialentry", "materielid", m2);
        // Checked before verifyOn, so the parameter is still at its fixture default.
        assertEquals("", helper.validZJ("qcp_incominginspct", Arrays.asList(id(insp))));

        verifyOn();
        assertEquals("\r\n物料M2未维护物料质检信息。", helper.validZJ("qcp_incominginspct", Arrays.asList(id(insp))));
        assertEquals("\r\n物料M2未维护物料质检信息。", helper.validZJ("qcpp_manubaddeal", Arrays.asList(id(bad))));
    }

    @Test
    void repairFillsRowsWithoutConfig() {
        DynamicObject apply = bill("qcpp_manuinspecapply", "materialentry", "materielid", m1, m2);
        DynamicObject insp = BusinessDataServiceHelper.newDynamicObject("qcp_incominginspct");
        // A second status-A config for M1, linked explicitly on the first inspection row; repair
        // must leave that link alone.
        DynamicObject kept = Fixture.save("bd_inspect_cfg", "number", "C3", "masterid", m1, "status", "A", "enable", "1");
        Fixture.addRow(insp, "matintoentity", "materialid", m1, "materialcfg", kept);
        Fixture.addRow(insp, "matintoentity", "materialid", m1);
        SaveServiceHelper.save(new DynamicObject[]{insp});
        DynamicObject bad = bill("qcp_baddeal", "materialentry", "materielid", m1);

        // Runs without verifyOn, with the parameter at its default.
        helper.repairZJMaterial();

        DynamicObject rows = Fixture.load("qcpp_manuinspecapply", apply.getPkValue());
        assertEquals(cfg1.getPkValue(), rows.getDynamicObjectCollection("materialentry").get(0).getDynamicObject("materialcfg").getPkValue());
        // M2 has no config at all, so its row stays empty.
        assertNull(rows.getDynamicObjectCollection("materialentry").get(1).getDynamicObject("materialcfg"));
        DynamicObject inspRows = Fixture.load("qcp_incominginspct", insp.getPkValue());
        assertEquals(kept.getPkValue(), inspRows.getDynamicObjectCollection("matintoentity").get(0).getDynamicObject("materialcfg").getPkValue());
        // The empty M1 row gets C1 rather than C0 or C3, the status-A configs.
        assertEquals(cfg1.getPkValue(), inspRows.getDynamicObjectCollection("matintoentity").get(1).getDynamicObject("materialcfg").getPkValue());
        assertEquals(cfg1.getPkValue(), Fixture.load("qcp_baddeal", bad.getPkValue())
                .getDynamicObjectCollection("materialentry").get(0).getDynamicObject("materialcfg").getPkValue());
    }
}
