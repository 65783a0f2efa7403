/*
 * Tests how sampling schemes turn an inspected quantity into a sample quantity with accept and
 * reject numbers. scheme saves a scheme of one sampling type with band rows, each giving a
 * quantity range and the fields that apply inside it; the sample quantity judgement tests import
 * it too. size reloads the scheme and computes directly from quantity, unit and rounding rule.
 * assertSample instead goes through a bill row on an open form model and also checks the accept
 * and reject numbers.
 */
package kd.qmc.qcbd.business.helper.inspectexecute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.qcbd.business.Fixture;
import kd.qmc.qcbd.common.model.inspbill.project.CkSampleCaleResModel;

/** Sample size, accept / reject numbers from a sampling scheme. */
class SampleSizeTest {

    @BeforeEach
    void reset() {
        Fixture.reset();
    }

    /** Saves a scheme of the sampling type with the given bands (initial, cutoff, then field / value pairs). */
    static DynamicObject scheme(String type, Object[]... bands) {
        DynamicObject s = Fixture.set(BusinessDataServiceHelper.newDynamicObject("qcbd_sampscheme"), "samplingtype", type);
        for (Object[] b : bands) {
            // b[0] and b[1] are the band's initial and cutoff quantities; the rest must come in
            // field/value pairs, since an odd tail would read past the end of the array.
            DynamicObject row = Fixture.addRow(s, "receiveinfoentity", "batchinitialvalue", b[0], "batchcutoffvalue", b[1]);
            for (int i = 2; i < b.length; i += 2) {
                row.set((String) b[i], b[i + 1]);
            }
        }
        // Saved so the scheme has a key that size and bill fields can refer to.
        SaveServiceHelper.save(new DynamicObject[]{s});
        return s;
    }

    /**
     * Varargs lets callers write bands inline; the array is returned as given.
     */
    static Object[] band(Object... b) {
        return b;
    }

    static BigDecimal size(DynamicObject scheme, DynamicObject unit, String qty, String rule) {
        // Reloads so the calculation sees the scheme as stored; the quantity is parsed from text,
        // so forms like 1E+2 are accepted.
        return InspectCkvalHelper.getSampInfoByInspRow(Fixture.load("qcbd_sampscheme", scheme.getPkValue()), unit,
                new BigDecimal(qty), rule).getRinsQty();
    }

    private static void assertSample(IDataModel model, DynamicObject scheme, String qty, int rins, int ac, int re) {
        // Scheme and material quantity are set on row 0 before the calculation reads the row; the
        // quantity text doubles as the failure message.
        model.setValue("sampscheme", scheme, 0);
        model.setValue("materialqty", new BigDecimal(qty), 0);
        CkSampleCaleResModel res = InspectCkvalHelper.getSampInfoByMatRow(model, 0);
        assertEquals(rins, res.getRinsQty().intValue(), qty);
        assertEquals(ac, res.getAcceptyQty().intValue());
        assertEquals(re, res.getRejQty().intValue());
    }

    @Test
    void sampleSizeOfEachSamplingTypeFromTheBandOfTheQuantity() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("qcp_incominginspct");
        Fixture.addRow(bill, "matintoentity", "unitfield", Fixture.unit("pcs", 0, "1"));
        IDataModel model = Fixture.open(bill).getModel();
        // 200 falls in the 51 to 500 band, so 10% gives 20, with accept 2 and reject 3.
        assertSample(model, scheme("C", band(1, 50, "samppercentage", 20), band(51, 500, "samppercentage", 10, "acstr", 2, "re", 3)),
                "200", 20, 2, 3);
        // (200+6)/2 = 103.
        assertSample(model, scheme("D", band(1, 0, "formula", "(N+6)/2", "acstr", 3, "re", 4)), "200", 103, 3, 4);
        // All three fixed-size types take the band's 32 as it is.
        for (String aql : new String[]{"E", "F", "G"}) {
            assertSample(model, scheme(aql, band(1, 0, "samplingsize", 32, "acstr", 1, "re", 2)), "200", 32, 1, 2);
        }
        DynamicObject custom = scheme("H", band(1, 99, "inspectionrule", "A"), band(100, 199, "inspectionrule", "B", "samppercentage", 10),
                band(200, 299, "inspectionrule", "E", "formula", "N/8", "acstr", 1, "re", 2),
                band(300, 399, "inspectionrule", "C", "samplingsize", 50), band(400, 0, "inspectionrule", "D", "samplingsize", 80));
        // Per band rule the test expects: A samples the whole 50; B takes 10% of 150 = 15; E
        // evaluates 240/8 = 30 with the band's accept and reject; C and D take the fixed 50 and
        // 80, the last band having cutoff 0.
        assertSample(model, custom, "50", 50, 0, 0);
        assertSample(model, custom, "150", 15, 0, 0);
        assertSample(model, custom, "240", 30, 1, 2);
        assertSample(model, custom, "300", 50, 0, 0);
        assertSample(model, custom, "1000", 80, 0, 0);
    }

    @Test
    void zeroCutoffIsOpenEndedAndWithoutBandOnlyFullInspectionSamples() {
        DynamicObject pcs = Fixture.unit("pcs", 2, "1");
        DynamicObject open = scheme("G", band(1, 100, "samplingsize", 5), band(100, 0, "samplingsize", 8));
        // 100 lies in both bands, and the test expects the first band's 5.
        assertEquals(5, size(open, pcs, "100", "A").intValue());
        // Cutoff 0 leaves the second band without an upper bound.
        assertEquals(8, size(open, pcs, "1000000", "A").intValue());
        DynamicObject full = scheme("A");
        // Type A without bands samples the whole quantity: the sample size is 12.35 with two
        // decimals, rule C gives 12, and there is no accept number.
        CkSampleCaleResModel res = InspectCkvalHelper.getSampInfoByInspRow(full, pcs, new BigDecimal("12.345"), "C");
        assertEquals(new BigDecimal("12.35"), res.getSampleSize());
        assertEquals(12, res.getRinsQty().intValue());
        assertNull(res.getAcceptyQty());
        // Type B, or a quantity outside every band, gives 0.
        assertEquals(0, size(scheme("B"), pcs, "40", "A").signum());
        assertEquals(0, size(scheme("G", band(1, 10, "samplingsize", 5)), pcs, "40", "A").signum());
    }

    @Test
    void roundingRuleUnitPrecisionAndCapAtQuantity() {
        DynamicObject cent = Fixture.unit("kg", 2, "1");
        DynamicObject half = scheme("C", band(1, 0, "samppercentage", "12.5"));
        DynamicObject low = scheme("C", band(1, 0, "samppercentage", "12.4"));
        // 12.5% and 12.4% of 100 give 12.5 and 12.4. Rule A yields 13 and 12, rule B 13 and 13,
        // rule C 12 and 12: half up, up and down for this unit.
        assertEquals("13 13 12 12 13 12", size(half, cent, "100", "A") + " " + size(half, cent, "100", "B") + " "
                + size(half, cent, "100", "C") + " " + size(low, cent, "100", "A") + " " + size(low, cent, "100", "B")
                + " " + size(low, cent, "100", "C"));
        // With a unit created with 0 instead of 2, the test expects 12 for the 12.4 under rule B.
        assertEquals(12, size(low, Fixture.unit("pcs", 0, "1"), "100", "B").intValue());
        // N*2 gives 200, which is capped at the quantity 100.
        assertEquals(100, size(scheme("D", band(1, 0, "formula", "N*2")), cent, "100", "A").intValue());
        // -(-100)/4 = 25.
        assertEquals(25, size(scheme("H", band(1, 0, "inspectionrule", "E", "formula", "-(-N)/4")), cent, "1E+2", "A").intValue());
        // An incomplete formula yields 0 rather than an exception.
        assertEquals(0, size(scheme("D", band(1, 0, "formula", "N*")), cent, "100", "A").signum());
    }
}
