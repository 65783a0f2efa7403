// Stand-in for the application platform (kd.bos): bill link tracking, read from source fields of stored entry rows.
package kd.bos.servicehelper.botp;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.impl.MemoryStore;

/**
 * 单据关联：分录行的 srcbillentity / srcbillid / srcbillentryid 指向其来源单据行，下游关联逐级（传递）追踪。
 */
public class BFTrackerServiceHelper {

    /** 下游（含间接下游）单据：实体 → 单据 id */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] billIds) {
        Map<String, HashSet<Long>> out = new HashMap<>();
        // Links are read only from the source fields on stored entry rows; the platform keeps them
        // in its own link-tracking tables.
        List<Object[]> links = links();
        Deque<String> todo = new ArrayDeque<>();
        Set<String> seen = new HashSet<>();
        for (Long id : billIds) {
            String k = entity + "#" + id;
            if (seen.add(k)) {
                todo.add(k);
            }
        }
        while (!todo.isEmpty()) {
            String k = todo.poll();
            for (Object[] l : links) {
                if (k.equals(l[3] + "#" + l[4])) {
                    out.computeIfAbsent((String) l[0], x -> new HashSet<>()).add((Long) l[1]);
                    if (seen.add(l[0] + "#" + l[1])) {
                        todo.add(l[0] + "#" + l[1]);
                    }
                }
            }
        }
        return out;
    }

    /** 由这些分录行出发的下游（含间接下游）关联行 */
    public static List<BFRow> loadTargetRowIds(String entity, String entryKey, Long[] billIds, Long[] entryIds, Object option) {
        List<BFRow> out = new ArrayList<>();
        List<Object[]> links = links();
        Deque<String> todo = new ArrayDeque<>();
        Set<String> seen = new HashSet<>();
        for (Long id : entryIds) {
            if (seen.add(entity + "#" + id)) {
                todo.add(entity + "#" + id);
            }
        }
        while (!todo.isEmpty()) {
            String k = todo.poll();
            for (Object[] l : links) {
                if (k.equals(l[3] + "#" + l[5]) && seen.add(l[0] + "#" + l[2])) {
                    out.add(new BFRow(new BFRowId((Long) l[1], (Long) l[2]), new BFRowId((Long) l[4], (Long) l[5])));
                    todo.add(l[0] + "#" + l[2]);
                }
            }
        }
        return out;
    }

    /** 全部关联：{实体, 单据id, 分录id, 来源实体, 来源单据id, 来源分录id} */
    private static List<Object[]> links() {
        List<Object[]> out = new ArrayList<>();
        for (String entity : EntityMetadataCache.getEntityNumbers()) {
            for (DynamicObject rec : MemoryStore.records(entity)) {
                collect(entity, rec, rec, out);
            }
        }
        return out;
    }

    private static void collect(String entity, DynamicObject rec, DynamicObject obj, List<Object[]> out) {
        DataEntityPropertyCollection props = obj.getDynamicObjectType().getProperties();
        if (obj != rec && props.containsKey("srcbillentity") && props.containsKey("srcbillid") && props.containsKey("srcbillentryid")) {
            out.add(new Object[] {entity, rec.getLong("id"), obj.getLong("id"), obj.getString("srcbillentity"),
                obj.getLong("srcbillid"), obj.getLong("srcbillentryid")});
        }
        for (Object v : obj.getValueMap().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    collect(entity, rec, row, out);
                }
            }
        }
    }
}
