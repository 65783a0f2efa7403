/*
 * Uses the query service to find which inspection-object link rows a bill's entry rows already
 * point to, and which stored links the edited entries no longer hold. Every field path comes from
 * one format pattern, and the part before its first dot is the entry name. getInspObjAsssModel
 * builds link models for many bills at once, and getBillAssId reads one bill's stored link ids.
 * setDeleteParams compares a set of stored ids, such as getBillAssId returns, with the in-memory
 * entries and queues the dropped ones.
 */
package kd.qmc.qcbd.business.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.qmc.qcbd.common.args.insobj.SaveAssBillInfoEventArgs;
import kd.qmc.qcbd.common.model.insobj.InspObjAssModel;

/**
 * 单据与检验对象的关联：读取单据分录上已存的检验对象（chkobjid）及其关联行（chkobjentryid）
 */
public class InspBillAssModelHelper {

    /** 分录字段格式，如 "materialentry.%s" */
    private final String formatEntryField;

    public InspBillAssModelHelper(String formatEntryField) {
        this.formatEntryField = formatEntryField;
    }

    /**
     * 单据各分录行已关联的检验对象模型（来源系统非空、检验对象与关联行均已存在的行）
     */
    public List<InspObjAssModel> getInspObjAsssModel(String formId, List<Object> pkVals) {
        List<InspObjAssModel> models = new ArrayList<>();
        if (pkVals == null || pkVals.isEmpty()) {
            return models;
        }
        // The pattern must contain a dot; without one, indexOf gives -1 and substring throws. For
        // "materialentry.%s" this gives "materialentry".
        String entryName = formatEntryField.substring(0, formatEntryField.indexOf('.'));
        // Entry fields get short aliases, so each result row (one per entry row) is read by plain
        // names. id and billno are header fields repeated on every row.
        String select = "id, billno, " + field("id") + " entryid, " + field("seq") + " seq, " + field("chkobjid")
                + " chkobjid, " + field("chkobjentryid") + " chkobjentryid, " + field("scsystem") + " scsystem";
        for (DynamicObject row : QueryServiceHelper.query(formId, select, new QFilter("id", "in", pkVals).toArray())) {
            long objectId = row.getLong("chkobjid");
            long assId = row.getLong("chkobjentryid");
            // A row is skipped when its object id or link row id is zero or negative, or its
            // source system is blank. Only fully linked entries become models.
            if (objectId <= 0 || assId <= 0 || StringUtils.isBlank(row.getString("scsystem"))) {
                continue;
            }
            InspObjAssModel model = new InspObjAssModel();
            model.setObjectId(objectId);
            model.setAssId(assId);
            model.setBillId(row.getString("id"));
            model.setBillEntryId(row.getString("entryid"));
            model.setBillNo(row.getString("billno"));
            model.setBillEntrySeq(row.getInt("seq"));
            model.setEntryNumber(entryName);
            model.setEntityNumber(formId);
            models.add(model);
        }
        return models;
    }

    /**
     * 单据已保存（库中）的分录关联行 id（Long，非 0）
     */
    public Set<Object> getBillAssId(String formId, Object billPk) {
        Set<Object> ids = new HashSet<>();
        if (billPk == null) {
            return ids;
        }
        // One row comes back per entry of the bill. Entries that read 0 are dropped, and the set
        // removes repeated ids.
        for (DynamicObject row : QueryServiceHelper.query(formId, field("chkobjentryid") + " chkobjentryid",
                new QFilter("id", "=", billPk).toArray())) {
            long assId = row.getLong("chkobjentryid");
            if (assId != 0) {
                ids.add(assId);
            }
        }
        return ids;
    }

    /**
     * 已存关联行中当前分录不再持有的（行被删除、改关联或来源系统被清空），加入待删除关联
     */
    public void setDeleteParams(SaveAssBillInfoEventArgs args, Set<Object> billAssIds, DynamicObjectCollection entrys) {
        // Collects the link ids held by entries that still have a source system. An entry with a
        // blank source system counts as not holding its link, even if chkobjentryid is set.
        Set<Object> held = new HashSet<>();
        for (DynamicObject entry : entrys) {
            Object scSystem = entry.get("scsystem");
            if (scSystem != null && StringUtils.isNotBlank(scSystem.toString())) {
                held.add(entry.getLong("chkobjentryid"));
            }
        }
        // Both sets hold boxed Long values when the stored ids come from getBillAssId, so contains
        // compares by value. Example: stored {11, 12} and entries holding {12} put 11 into the
        // delete set.
        for (Object assId : billAssIds) {
            if (!held.contains(assId)) {
                args.getDeleteAssID().add(assId);
            }
        }
    }

    /**
     * Fills the pattern with one field name, e.g. "seq" gives "materialentry.seq".
     */
    private String field(String name) {
        return String.format(formatEntryField, name);
    }
}
