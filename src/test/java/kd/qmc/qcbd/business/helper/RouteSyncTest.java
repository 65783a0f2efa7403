/*
 * Checks two synchronisations. RouteSyncHelper.dealRoute mirrors process routes into quality
 * routes with the same key: audit copies or updates, unaudit deletes copies no scheme references,
 * and disable marks existing copies disabled. RouteSyncInspectSchemHelper.excuteSync refreshes
 * inspection-scheme rows from the quality route's process rows. A scheme row changes only when
 * exactly one process row matches its process sequence and source operation entry.
 */
package kd.qmc.qcbd.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.qcbd.business.Fixture;

/** 工艺路线同步为质量工艺路线；质量工艺路线变更同步检验方案 */
class RouteSyncTest {

    @BeforeEach
    void setUp() {
        Fixture.reset();
    }

    /**
     * Row 10 always has check type "1001"; row 20 takes the given check type and first-check flag
     * and points at source entry 77.
     */
    private static DynamicObject route(String number, String checktype, boolean firstcheck) {
        DynamicObject r = Fixture.set(BusinessDataServiceHelper.newDynamicObject("pdm_route"),
                "number", number, "enable", "1");
        Fixture.addRow(r, "processentry", "operationno", "10", "checktype", "1001");
        Fixture.addRow(r, "processentry", "operationno", "20", "srcopentryid", 77L, "checktype", checktype,
                "firstcheck", firstcheck);
        SaveServiceHelper.save(new DynamicObject[] {r});
        return r;
    }

    /**
     * dealRoute takes keys as strings.
     */
    private static String key(DynamicObject obj) {
        return obj.getPkValue().toString();
    }

    @Test
    void auditCopiesRouteThenReauditUpdatesIt() {
        DynamicObject user = Fixture.save("bos_user", "number", "u1", "name", "u1");
        DynamicObject type = Fixture.save("pdm_bomtype", "number", "T1", "name", "T1");
        DynamicObject bom = Fixture.save("pdm_bomversion", "number", "BOM-1", "name", "BOM-1", "version", type);
        DynamicObject src = route("R1", "1001", true);
        Fixture.set(src, "auditor", user, "bomversion", bom);
        SaveServiceHelper.save(new DynamicObject[] {src});

        // The copy is loaded under the source key, so both share a primary key.
        new RouteSyncHelper().dealRoute(Collections.singletonList(key(src)), "audit");

        DynamicObject copy = Fixture.load("qcbd_qmcroute", src.getPkValue());
        assertEquals("R1", copy.getString("number"));
        assertEquals("A", copy.getString("origin"));
        assertEquals(src.getLong("id"), copy.getLong("manurouteid"));
        assertEquals(user.getPkValue(), copy.getDynamicObject("qauditor").getPkValue());
        assertNotNull(((Date) copy.get("syntime")));
        // The BOM version reference is not kept; its number and the number of its type are copied
        // as text.
        assertNull(copy.getDynamicObject("bomversion"));
        assertEquals("BOM-1", copy.getString("bomversionstr"));
        assertEquals("T1", copy.getString("bomtypestr"));
        DynamicObjectCollection srcRows = src.getDynamicObjectCollection("processentry");
        DynamicObjectCollection rows = copy.getDynamicObjectCollection("processentry");
        assertEquals(2, rows.size());
        for (int i = 0; i < 2; i++) {
            // Each copied row keeps the id of its source row, in the same order.
            assertEquals(srcRows.get(i).getLong("id"), rows.get(i).getLong("route_procentryid"));
            assertEquals(srcRows.get(i).getString("operationno"), rows.get(i).getString("operationno"));
        }
        assertEquals(77L, rows.get(1).getLong("srcopentryid"));

        DynamicObject changed = Fixture.load("pdm_route", src.getPkValue());
        Fixture.set(changed, "name", "new name");
        changed.getDynamicObjectCollection("processentry").get(1).set("operationno", "30");
        SaveServiceHelper.save(new DynamicObject[] {changed});
        // Re-auditing updates the existing copy, so exactly one quality route exists.
        new RouteSyncHelper().dealRoute(Collections.singletonList(key(src)), "audit");

        copy = Fixture.load("qcbd_qmcroute", src.getPkValue());
        assertEquals("new name", copy.getString("name"));
        assertEquals("30", copy.getDynamicObjectCollection("processentry").get(1).getString("operationno"));
        assertEquals(1, QueryServiceHelper.query("qcbd_qmcroute", "id", null).size());
    }

    @Test
    void unauditDeletesOnlyUnreferencedCopies() {
        DynamicObject free = route("R1", "1013", false);
        DynamicObject used = route("R2", "1013", false);
        new RouteSyncHelper().dealRoute(Arrays.asList(key(free), key(used)), "audit");
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("qcbd_inspectpro");
        // Only R2 is referenced by a scheme row, so unaudit keeps its copy and deletes R1's.
        Fixture.addRow(scheme, "entryentity", "qroute", used.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {scheme});

        new RouteSyncHelper().dealRoute(Arrays.asList(key(free), key(used)), "unaudit");

        assertNull(Fixture.load("qcbd_qmcroute", free.getPkValue()));
        assertNotNull(Fixture.load("qcbd_qmcroute", used.getPkValue()));
    }

    @Test
    void auditSkipsRoutesWithoutFirstCheckAndDisableCreatesNothing() {
        DynamicObject plain = route("R1", "1001", false);
        // A route with no process rows is not copied either.
        DynamicObject empty = Fixture.save("pdm_route", "number", "R2");
        DynamicObject copied = route("R3", "1013", false);
        DynamicObject later = route("R4", "1001", true);
        new RouteSyncHelper().dealRoute(Arrays.asList(key(plain), key(empty), key(copied)), "audit");
        assertNull(Fixture.load("qcbd_qmcroute", plain.getPkValue()));
        assertNull(Fixture.load("qcbd_qmcroute", empty.getPkValue()));

        DynamicObject disabled = Fixture.load("pdm_route", copied.getPkValue());
        Fixture.set(disabled, "enable", "0");
        SaveServiceHelper.save(new DynamicObject[] {disabled});
        // later was never audited, so disabling it creates no copy.
        new RouteSyncHelper().dealRoute(Arrays.asList(key(copied), key(later)), "disable");

        assertEquals("0", Fixture.load("qcbd_qmcroute", copied.getPkValue()).getString("enable"));
        assertNull(Fixture.load("qcbd_qmcroute", later.getPkValue()));
    }

    /**
     * Arguments come in triples of parent, source entry and operation number; the operation name
     * is "OP" plus the number and the dates are 1000 and 2000 ms.
     */
    private static DynamicObject qmcRoute(Object... procRows) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("qcbd_qmcroute");
        for (int i = 0; i < procRows.length; i += 3) {
            Fixture.addRow(r, "processentry", "parent", procRows[i], "srcopentryid", procRows[i + 1],
                    "operationno", procRows[i + 2], "operation", "OP" + procRows[i + 2],
                    "entryvaliddate", new Date(1000L), "entryinvaliddate", new Date(2000L));
        }
        SaveServiceHelper.save(new DynamicObject[] {r});
        return r;
    }

    @Test
    void syncSetsSchemeRowsFromTheMatchingProcessRow() {
        DynamicObject proc = Fixture.save("pdm_routeprocess", "number", "P", "name", "P");
        long procId = proc.getLong("id");
        // Only the first row matches both the sequence and the entry: the second has parent P2,
        // and the third points at entry 1.
        DynamicObject route = qmcRoute("P1", procId, "20", "P2", procId, "30", "P1", 1L, "40");
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("qcbd_inspectpro");
        // processseq is lower-case "p1", so the match against parent "P1" is expected to ignore
        // case.
        Fixture.addRow(scheme, "entryentity", "qroute", route, "processseq", "p1", "route_procentryid", proc);
        SaveServiceHelper.save(new DynamicObject[] {scheme});

        RouteSyncInspectSchemHelper.excuteSync(Collections.singletonList(route.getLong("id")));

        DynamicObject row = Fixture.load("qcbd_inspectpro", scheme.getPkValue())
                .getDynamicObjectCollection("entryentity").get(0);
        assertEquals("20", row.getString("operationno"));
        assertEquals("OP20", row.getString("oproperation"));
        assertEquals(1000L, ((Date) row.get("entryvaliddate")).getTime());
        assertEquals(2000L, ((Date) row.get("entryinvaliddate")).getTime());
    }

    @Test
    void syncLeavesRowsWithNoOrTwoMatchesAsTheyAre() {
        DynamicObject proc = Fixture.save("pdm_routeprocess", "number", "P", "name", "P");
        long procId = proc.getLong("id");
        // none has no row matching both P1 and the entry; two has two matching rows.
        DynamicObject none = qmcRoute("P2", procId, "20", "P1", 1L, "30");
        DynamicObject two = qmcRoute("P1", procId, "20", "P1", procId, "30");
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("qcbd_inspectpro");
        Fixture.addRow(scheme, "entryentity", "qroute", none, "processseq", "P1", "route_procentryid", proc,
                "operationno", "old");
        Fixture.addRow(scheme, "entryentity", "qroute", two, "processseq", "P1", "route_procentryid", proc,
                "operationno", "old");
        SaveServiceHelper.save(new DynamicObject[] {scheme});

        RouteSyncInspectSchemHelper.excuteSync(Arrays.asList(none.getLong("id"), two.getLong("id")));

        for (DynamicObject row : Fixture.load("qcbd_inspectpro", scheme.getPkValue())
                .getDynamicObjectCollection("entryentity")) {
            assertEquals("old", row.getString("operationno"));
            // The unmatched rows keep their empty validity date.
            assertNull(((Date) row.get("entryvaliddate")));
        }
    }
}
