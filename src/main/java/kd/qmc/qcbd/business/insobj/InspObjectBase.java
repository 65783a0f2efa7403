/*
 * Gives every inspection-object hook a default body that only writes an info log line, so a
 * bill-specific subclass overrides just the stages it needs and calls super to keep that log. The
 * one piece of state is billFlag, a per-instance string that the subclasses set in iniInspObject
 * and callers read through getBillFlag. The hooks come in before/after pairs around saving
 * inspection objects, saving associated bill info, auditing, unauditing and deleting, plus
 * builders for association, delete and inspection-source parameters. The order in which these
 * hooks are invoked is decided by the caller, not here.
 */
package kd.qmc.qcbd.business.insobj;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.qcbd.common.args.insobj.AuditAssBillInfoEventArgs;
import kd.qmc.qcbd.common.args.insobj.DeleteInspObjectEventArgs;
import kd.qmc.qcbd.common.args.insobj.GlobalSaveInspObjectEventArgs;
import kd.qmc.qcbd.common.args.insobj.IniInspObjectEventArgs;
import kd.qmc.qcbd.common.args.insobj.SaveAssBillInfoEventArgs;
import kd.qmc.qcbd.common.args.insobj.SaveInspObjectEventArgs;
import kd.qmc.qcbd.common.factory.InspObjectFactory;
import kd.qmc.qcbd.common.model.insobj.InspObjAssModel;

/**
 * Description: 检验对象基类
 */
public abstract class InspObjectBase implements InspObjectFactory {

    /**
     * Created with this class as its category, so lines logged through it by the inherited hooks
     * are filed under InspObjectBase, not under the subclass.
     */
    private static Log logger = LogFactory.getLog(InspObjectBase.class);

    /**
     * Null until setBillFlag is called; the subclasses here assign it inside iniInspObject
     * ("apply", "baddeal", "inspect"), so reading it before initialisation yields null.
     */
    private String billFlag;

    public String getBillFlag() {
        return billFlag;
    }

    /**
     * 设置检验对象的业务单据
     * @param billFlag
     */
    public void setBillFlag(String billFlag) {
        // No check is made here: null, blank or repeated values are all stored as given, and a
        // later call replaces the earlier value.
        this.billFlag = billFlag;
    }

    /**
     * 初始化
     * @param args
     */
    @Override
    public void iniInspObject(IniInspObjectEventArgs args) {
        logger.info("初始化检验对象 插件");
    }

    /**
     * 保存检验对象 前
     * @param args
     * @param globalargs
     */
    @Override
    public void beforeSaveInspObject(SaveInspObjectEventArgs args, GlobalSaveInspObjectEventArgs globalargs) {
        logger.info("保存检验对象 前");
    }

    /**
     * 保存检验对象 后
     * @param args
     * @param globalargs
     */
    @Override
    public void afterSaveInspObject(SaveInspObjectEventArgs args, GlobalSaveInspObjectEventArgs globalargs) {
        logger.info("保存检验对象 后");
    }

    /**
     * 保存关联单据信息 前
     * @param args
     * @param globalargs
     */
    @Override
    public void beforeSaveAssBillInfo(SaveAssBillInfoEventArgs args, GlobalSaveInspObjectEventArgs globalargs) {
        logger.info("保存关联单据信息 前");
    }

    /**
     * 保存关联单据信息 后
     * @param args
     * @param globalargs
     */
    @Override
    public void afterSaveAssBillInfo(SaveAssBillInfoEventArgs args, GlobalSaveInspObjectEventArgs globalargs) {
        logger.info("保存关联单据信息 后");
    }

    /**
     * 批量保存
     * @param globalargs
     */
    public void batchSaveInspObject(GlobalSaveInspObjectEventArgs globalargs){
        // Default only logs, and none of the subclasses here override it.
        logger.info("批量保存检验对象信息");
    }

    /**
     * 审核关联单据信息 前
     * @param args
     */
    @Override
    public void beforeAuditAssBillInfo(AuditAssBillInfoEventArgs args) {
        logger.info("审核关联单据信息 前");
    }

    /**
     * 审核关联单据信息 后
     * @param args
     */
    @Override
    public void afterAuditAssBillInfo(AuditAssBillInfoEventArgs args) {
        logger.info("审核关联单据信息 后");
    }

    /**
     * 反审核关联单据信息 前
     * @param args
     */
    @Override
    public void beforeUnAuditAssBillInfo(AuditAssBillInfoEventArgs args) {
        logger.info("反审核关联单据信息 前");
    }

    /**
     * 反审核关联单据信息 后
     * @param args
     */
    @Override
    public void afterUnAuditAssBillInfo(AuditAssBillInfoEventArgs args) {
        logger.info("反审核关联单据信息 后");
    }

    /**
     * 删除检验对象 前
     * @param args
     */
    @Override
    public void beforeDeleteInspObject(DeleteInspObjectEventArgs args) {
        logger.info("删除检验对象 前");
    }

    /**
     * 删除检验对象 后
     * @param args
     */
    @Override
    public void afterDeleteInspObject(DeleteInspObjectEventArgs args) {
        logger.info("删除检验对象 后");
    }

    /**
     * 构造关联信息参数
     * @param pkVals
     * @param assModels
     */
    @Override
    public void structAssParams(List<Object> pkVals, List<InspObjAssModel> assModels) {
        logger.info("构造关联信息参数");
    }

    /**
     * 构造删除参数
     * @param saveBillObj
     * @param args
     */
    @Override
    public void structDeleteParams(DynamicObject saveBillObj, SaveAssBillInfoEventArgs args) {
        // The subclasses here call this before their own null check on saveBillObj, so it receives
        // null as well; this default tolerates that because it only logs.
        logger.info("保存前构造删除参数");
    }

    /**
     * 构造检验单送检信息来源字段参数
     * @param args
     */
    @Override
    public void buildInspectSrcInfo(GlobalSaveInspObjectEventArgs args){
        logger.info("保存前构造检验单送检信息来源字段参数");
    }

}
