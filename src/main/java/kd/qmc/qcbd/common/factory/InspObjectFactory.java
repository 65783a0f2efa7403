/*
 * Declares the hooks an implementation supplies so that a business bill keeps its inspection
 * objects in step through the initialise, save, link-save, audit, unaudit and delete phases. It
 * also declares helpers that build link and delete parameters. Save and link-save hooks get both
 * the per-bill args and the batch-wide args, so work on one bill can read or add to lists shared
 * by the whole batch. Audit, unaudit and delete hooks get only their own args.
 */
package kd.qmc.qcbd.common.factory;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.qmc.qcbd.common.args.insobj.AuditAssBillInfoEventArgs;
import kd.qmc.qcbd.common.args.insobj.DeleteInspObjectEventArgs;
import kd.qmc.qcbd.common.args.insobj.GlobalSaveInspObjectEventArgs;
import kd.qmc.qcbd.common.args.insobj.IniInspObjectEventArgs;
import kd.qmc.qcbd.common.args.insobj.SaveAssBillInfoEventArgs;
import kd.qmc.qcbd.common.args.insobj.SaveInspObjectEventArgs;
import kd.qmc.qcbd.common.model.insobj.InspObjAssModel;

/**
 * 检验对象扩展接口：业务单据保存、审核、反审核、删除时维护检验对象及其关联行。
 */
public interface InspObjectFactory {

    void iniInspObject(IniInspObjectEventArgs args);

    /**
     * The before and after pairs take the same argument objects, so what the before hook puts in
     * is visible to the after hook.
     */
    void beforeSaveInspObject(SaveInspObjectEventArgs args, GlobalSaveInspObjectEventArgs globalargs);

    void afterSaveInspObject(SaveInspObjectEventArgs args, GlobalSaveInspObjectEventArgs globalargs);

    void beforeSaveAssBillInfo(SaveAssBillInfoEventArgs args, GlobalSaveInspObjectEventArgs globalargs);

    void afterSaveAssBillInfo(SaveAssBillInfoEventArgs args, GlobalSaveInspObjectEventArgs globalargs);

    void beforeAuditAssBillInfo(AuditAssBillInfoEventArgs args);

    void afterAuditAssBillInfo(AuditAssBillInfoEventArgs args);

    void beforeUnAuditAssBillInfo(AuditAssBillInfoEventArgs args);

    void afterUnAuditAssBillInfo(AuditAssBillInfoEventArgs args);

    void beforeDeleteInspObject(DeleteInspObjectEventArgs args);

    void afterDeleteInspObject(DeleteInspObjectEventArgs args);

    /**
     * Returns nothing; results go into the model list passed in.
     */
    void structAssParams(List<Object> pkVals, List<InspObjAssModel> assModels);

    void structDeleteParams(DynamicObject saveBillObj, SaveAssBillInfoEventArgs args);

    /**
     * Receives only the batch-wide args.
     */
    void buildInspectSrcInfo(GlobalSaveInspObjectEventArgs args);
}
