/*
 * Checks InspectCkvalHelper on an unsaved incoming inspection row with two samples whose items
 * carry measured values as JSON in examples_tag. validInspEntry normalises each item's limits by
 * its match flag and turns examples into submeasuredvalentity rows matched to samples by position.
 * It also adds error messages to a map keyed by row number. dealProjEntry then derives item counts
 * and results, and dealSampEntry derives sample results from the same measured rows.
 */
package kd.qmc.qcbd.business.helper.inspectexecute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.qmc.qcbd.business.Fixture;

/** Measured values from import or the web API (bill objects, 2 samples). */
class MeasuredValueImportTest {

    /**
     * Rebuilt before each test and never saved.
     */
    private DynamicObject row;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        // rinsqty 2 matches the two samples added next and is what the tests pass to
        // validInspEntry.
        row = Fixture.addRow(BusinessDataServiceHelper.newDynamicObject("qcp_incominginspct"), "matintoentity",
                "rinsqty", new BigDecimal(2));
        Fixture.addRow(row, "subsampleresentity", "samplenumid", 101L);
        Fixture.addRow(row, "subsampleresentity", "samplenumid", 102L);
    }

    /** Item with limits 1..5; examples_tag given as JSON with ' for ". */
    private DynamicObject item(String normType, String flag, Object... kv) {
        // uquuid is U plus the item count before adding, so items are U0, U1 and so on.
        DynamicObject item = Fixture.addRow(row, "inspsubentity", "uquuid", "U" + row.getDynamicObjectCollection("inspsubentity").size(),
                "normtype", normType, "topvalue", new BigDecimal(5), "downvalue", BigDecimal.ONE,
                "matchflag", flag == null ? null : Fixture.flag(flag));
        for (int i = 0; i < kv.length; i += 2) {
            // Pairs overwrite the defaults; every String value, not only examples_tag, has '
            // replaced by ".
            item.set((String) kv[i], kv[i + 1] instanceof String ? ((String) kv[i + 1]).replace('\'', '"') : kv[i + 1]);
        }
        return item;
    }

    @Test
    void examplesBecomeMeasuredRowsThenCountsAndResults() {
        // Results Y and N are given per example, so this item ends with 1 qualified, 1 unqualified
        // and result N.
        item("A", ">", "specvalue", "1.50", "examples_tag", "[{'exampleval':'2','examplevalres':'Y'},{'exampleval':0.5,'examplevalres':'N'}]");
        // Qualitative item: Y and lower-case y are both kept as typed, and the third example
        // leaves no measured row.
        item("B", "=", "examples_tag", "[{'exampleval':'Y','examplevalres':'Y'},{'exampleval':'y','examplevalres':'Y'},{'exampleval':'bad'}]");
        DynamicObjectCollection items = InspectCkvalHelper.validInspEntry(new HashMap<>(), 0, 0, row, row.getBigDecimal("rinsqty"));
        DynamicObjectCollection measured = row.getDynamicObjectCollection("submeasuredvalentity");
        DynamicObjectCollection samples = row.getDynamicObjectCollection("subsampleresentity");
        InspectCkvalHelper.dealProjEntry(true, measured, 2, items, true);
        InspectCkvalHelper.dealSampEntry(true, measured, samples, items.size());

        // specvalue is normalised to 1.5, examples_tag is emptied once read, and the > flag drops
        // the upper limit.
        assertEquals(Arrays.asList("1.5", "", null), Arrays.asList(items.get(0).getString("specvalue"),
                items.get(0).getString("examples_tag"), items.get(0).getBigDecimal("topvalue")));
        // Four rows, two per item, in item-then-sample order; quantitative values land in
        // measuredval_rat and qualitative ones in measuredval_deter.
        assertEquals("U0;U0;U1;U1;|101;102;101;102;|1;2;1;2;|2;0.5;;;|;;Y;y;|Y;N;Y;Y;", cols(measured,
                "projuuid", "exmapleid", "samp_seq", "measuredval_rat", "measuredval_deter", "measuredval_judge"));
        assertEquals("2;2;|2;2;|1;2;|1;0;|N;Y;", cols(items, "choosesampqty", "projckval", "projqualifiyqty", "projunqualifiyqty", "projckresult"));
        // Sample 101 is Y on both items and passes, while 102 fails item U0 and so fails.
        assertEquals("2;2;|Y;N;", cols(samples, "sampckval", "sampleres"));
    }

    private static String cols(DynamicObjectCollection rows, String... fields) {
        StringBuilder sb = new StringBuilder();
        for (String f : fields) {
            // StringBuilder appends a null String as "null", which the expected strings rely on.
            rows.forEach(r -> sb.append(r.getString(f)).append(';'));
            // A bar separates fields, with none after the last.
            sb.append(fields[fields.length - 1].equals(f) ? "" : "|");
        }
        return sb.toString();
    }

    @Test
    void limitsKeptOrClearedByMatchFlag() {
        for (String flag : new String[]{"=", "≠", ">", ">=", "<", "<=", "[ ]", null}) {
            // One quantitative item per flag plus one with no flag, all starting with limits 1 and
            // 5.
            item("A", flag);
        }
        item("", "[ ]");
        DynamicObject qualitative = item("B", ">");
        item("A", ">", "examples_tag", "[{},{'exampleval':'3'}]");
        InspectCkvalHelper.validInspEntry(new HashMap<>(), 0, 0, row, row.getBigDecimal("rinsqty"));
        // = and ≠ clear both limits, > and >= keep only the lower, < and <= keep only the upper,
        // and [ ] keeps both; no flag, an empty normtype or a qualitative item clears both.
        assertEquals("null;null;1;1;null;null;1;null;null;1;1;|null;null;null;null;5;5;5;null;null;null;null;",
                cols(row.getDynamicObjectCollection("inspsubentity"), "downvalue", "topvalue"));
        // The qualitative item also loses its match flag.
        assertNull(qualitative.getDynamicObject("matchflag"));
        // The empty first example makes no row, and the second goes to the second sample, 102.
        assertEquals("102;|2;", cols(row.getDynamicObjectCollection("submeasuredvalentity"), "exmapleid", "samp_seq"));
    }

    @Test
    void badStandardLimitsAndMeasuredValuesReportedByItemRow() {
        item("A", "=", "specvalue", "abc");
        // Upper 1 lies below lower 5.
        item("A", "[ ]", "topvalue", BigDecimal.ONE, "downvalue", new BigDecimal(5));
        // Equal limits are rejected under [ ) but accepted under [ ] on the next item.
        item("A", "[ )", "topvalue", BigDecimal.ZERO, "downvalue", BigDecimal.ZERO);
        item("A", "[ ]", "topvalue", BigDecimal.ZERO, "downvalue", BigDecimal.ZERO);
        // The example's own error text comes first, then one message for the non-numeric value and
        // one for result P.
        item("A", "=", "examples_tag", "[{'exampleval':'1.2'},{'exampleval':'abc','examplevalres':'P','example_errinfo':'第2行格式错误'}]");
        item("B", "=", "examples_tag", "[{'exampleval':'X'}]");
        Map<Integer, List<String>> errs = new TreeMap<>();
        errs.put(3, new ArrayList<>(Collections.singletonList("earlier")));
        // With these arguments item i reports under key i + 3, and the existing list under key 3
        // is appended to rather than replaced.
        InspectCkvalHelper.validInspEntry(errs, 1, 2, row, row.getBigDecimal("rinsqty"));
        // The non-numeric standard value is cleared as well as reported.
        assertEquals("", row.getDynamicObjectCollection("inspsubentity").get(0).getString("specvalue"));
        assertEquals("{3=[earlier, 指标类型为定量时，标准值只能录入数值。], 4=[上限值应大于下限值，请重新输入上限值。], 5=[上限值应大于下限值，请重新输入上限值。], "
                + "7=[第2行格式错误, 样本分录行2，指标类型为定量时，实测值应该为数值:abc。, 样本分录行2，实测值判定结果应该为合格/不合格:P。], "
                + "8=[样本分录行1，指标类型为定性时，实测值应该为Y/N:X。]}", errs.toString());
        // No measured rows are made, not even for the valid 1.2.
        assertTrue(row.getDynamicObjectCollection("submeasuredvalentity").isEmpty());
    }
}
