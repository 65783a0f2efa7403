/*
 * Copies operation number, operation and validity dates from qcbd_qmcroute process rows onto the
 * qcbd_inspectpro entries that reference those routes. excuteSync loads the schemes with an entry
 * pointing at any of the given route ids, then loads those routes. For each matching entry,
 * getProcessEntryRow finds the single route process row to copy from. All loaded schemes are saved
 * at the end.
 */
package kd.qmc.qcbd.business.helper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.qcbd.common.util.StringQMCUtil;

/**
 * 工艺路线变更同步检验方案
 */
public class RouteSyncInspectSchemHelper {

    /**
     * pkVals are qcbd_qmcroute ids. They serve both as the filter on scheme entries and as the
     * keys for loading the routes.
     */
    public static void excuteSync(List<Long> pkVals) {

        QFilter qfilter = new QFilter("entryentity.qroute", "in", pkVals);
        String selectProp = StringQMCUtil.getCombStr(",", new String[] {"qroute", "processseq", "operationno",
                "oproperation", "entryvaliddate", "entryinvaliddate", "route_procentryid"});
        DynamicObject[] inspectproObjs =
                BusinessDataServiceHelper.load("qcbd_inspectpro", selectProp, qfilter.toArray());
        // When no scheme references these routes, the method returns before loading routes or
        // saving.
        if (inspectproObjs == null || inspectproObjs.length <= 0) {
            return;
        }
        // Needed per entry because a scheme loaded for one matching entry can also hold entries
        // pointing at other routes.
        Set<Long> pkValSet = pkVals.stream().collect(Collectors.toSet());
        qfilter = new QFilter("id", "in", pkVals);
        selectProp =
                StringQMCUtil.getCombStr(",", new String[] {"parent", "operationno", "operation", "entryvaliddate",
                        "entryinvaliddate", "srcopentryid", "oproperation"});
        DynamicObject[] qmcRouteObjs =
                BusinessDataServiceHelper.load("qcbd_qmcroute", selectProp, qfilter.toArray());

        // Grouping by id yields one element per id, and only the first element is used.
        Map<Long, List<DynamicObject>> routeMap = Arrays.stream(qmcRouteObjs)
            .collect(Collectors.groupingBy(route -> (route.getLong("id"))));
        List<DynamicObject> routeObjs;
        DynamicObject routeObj;
        Long qrouteId;
        DynamicObjectCollection proEntrys;
        for (DynamicObject proObj : inspectproObjs) {
            proEntrys = proObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject proEntry : proEntrys) {

                DynamicObject qrouteObj = proEntry.getDynamicObject("qroute");
                // A missing route becomes 0L, so such entries are skipped unless 0 is among
                // pkVals.
                qrouteId = 0L;
                if (qrouteObj != null) {
                    qrouteId = qrouteObj.getLong("id");
                }
                if (!pkValSet.contains(qrouteId)) {continue;}
                routeObjs = routeMap.get(qrouteId);
                routeObj = routeObjs.get(0);

                DynamicObject processEntryRow = getProcessEntryRow(routeObj, proEntry);
                if (processEntryRow == null) {
                    continue;
                }
                proEntry.set("operationno", processEntryRow.get("operationno"));
                // The route row's "operation" field is written into the entry's "oproperation".
                proEntry.set("oproperation", processEntryRow.get("operation"));
                proEntry.set("entryvaliddate", processEntryRow.get("entryvaliddate"));
                proEntry.set("entryinvaliddate", processEntryRow.get("entryinvaliddate"));
            }
        }
        // Every loaded scheme is saved, including schemes whose entries were all skipped.
        SaveServiceHelper.save(inspectproObjs);

    }

    private static DynamicObject getProcessEntryRow(DynamicObject routeObj, DynamicObject proEntry) {
        DynamicObject processEntryRow = null;
        String processseq = proEntry.getString("processseq");
        DynamicObject routeProcEntryIdObj = proEntry.getDynamicObject("route_procentryid");
        // Without a route_procentryid there is nothing to match, and the entry is left unchanged.
        if (routeProcEntryIdObj == null) {return processEntryRow;}
        Long routeProcEntryId = routeProcEntryIdObj.getLong("id");

        DynamicObjectCollection processentrys = routeObj.getDynamicObjectCollection("processentry");
        // A row matches when its srcopentryid equals the entry's route_procentryid id and its
        // parent equals the entry's processseq, ignoring case.
        List<DynamicObject> processentryLst = processentrys.stream().filter(processEntry -> {
            return routeProcEntryId.compareTo(processEntry.getLong("srcopentryid")) == 0
                    && StringUtils.equalsIgnoreCase(processEntry.getString("parent"), processseq);
        }).collect(Collectors.toList());
        // Exactly one match is required. Example: two rows sharing srcopentryid 7 and parent "A"
        // give null, and the entry stays as it was.
        if (processentryLst.size() == 1)
            processEntryRow = processentryLst.get(0);
        return processEntryRow;
    }
}
