/*
 * Feeds the save pipeline for the apply bill's materialentry rows. beforeSaveInspObject turns each
 * row with a non-blank scsystem into an InspObjModel through setModelValue, and
 * beforeSaveAssBillInfo turns the same rows into InspObjAssModel links between bill row and
 * inspection object; both append to lists held by the event args. structAssParams and
 * structDeleteParams delegate to InspBillAssModelHelper, using the materialentry field pattern and
 * the form id from getIniParam(). Each override calls super before doing its own work.
 */
package kd.qmc.qcbd.business.insobj.bill;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.qmc.qcbd.business.helper.InspBillAssModelHelper;
import kd.qmc.qcbd.business.insobj.InspObjectBizBase;
import kd.qmc.qcbd.common.args.insobj.GlobalSaveInspObjectEventArgs;
import kd.qmc.qcbd.common.args.insobj.IniInspObjectEventArgs;
import kd.qmc.qcbd.common.args.insobj.SaveAssBillInfoEventArgs;
import kd.qmc.qcbd.common.args.insobj.SaveInspObjectEventArgs;
import kd.qmc.qcbd.common.model.insobj.InspObjAssModel;
import kd.qmc.qcbd.common.model.insobj.InspObjModel;

/**
 *
 * Description:质检申请单的扩展实现
 */
public class ApplyBillInsObj extends InspObjectBizBase {

    /**
     * Pattern with one %s slot, prefixed by the materialentry key the loops below read; it is
     * handed to every InspBillAssModelHelper built in this class, so renaming the entry means
     * changing both places.
     */
    private static final String FORMAT_ENTRYFIELD = "materialentry.%s";

    /**
     * 初始化
     * @param args
     */
    @Override
    public void iniInspObject(IniInspObjectEventArgs args) {
        super.iniInspObject(args);
        // Set after super returns, so the flag is "apply" once initialisation finishes, whatever
        // super did with billFlag.
        setBillFlag("apply");
    }

    /**
     * 保存检验对象 前
     * @param args 输入参数
     * @param globalargs 全局参数
     */
    @Override
    public void beforeSaveInspObject(SaveInspObjectEventArgs args, GlobalSaveInspObjectEventArgs globalargs) {
        super.beforeSaveInspObject(args, globalargs);

        DynamicObject inspObj = args.getSaveBillObj();
        DynamicObjectCollection inspObjEntry = inspObj.getDynamicObjectCollection("materialentry");
        for (DynamicObject sEntry : inspObjEntry) {
            Object scSystem = sEntry.get("scsystem");
            // A row without a source system gets no inspection object; beforeSaveAssBillInfo
            // applies the same test, so both lists cover the same rows.
            if (null == scSystem || StringUtils.isBlank(scSystem.toString())) {
                continue;
            }
            // 设置模型值
            InspObjModel model = setModelValue(inspObj, sEntry);
            args.getInspObjs().add(model);
        }

    }

    /**
     * Builds one inspection object from the bill header and one row. The id is set only when
     * chkobjid is non-zero, so a row not yet linked yields a model without an id. Source fields
     * are first copied from the row's src* fields; if the source bill number or id is blank (a row
     * added by hand) the row's own seq and unit replace them. Example: a hand-added row with seq
     * 3, srcbillentryseq 0 and unit U ends with srcEntrySeq 3 and srcUnitIdObj U.
     */
    private InspObjModel setModelValue(DynamicObject inspObj, DynamicObject sEntry) {
        InspObjModel model = new InspObjModel();
        long insobj = sEntry.getLong("chkobjid");
        if (0L != insobj) {
            model.setId(insobj);
        }
        model.setSbillNo(inspObj.getString("billno"));
        DynamicObject bizTypeObj = inspObj.getDynamicObject("biztype");
        // A missing business type is recorded as 0 rather than left unset.
        model.setBizTypeId(null == bizTypeObj ? 0L : bizTypeObj.getLong("id"));
        model.setSbillEntryID(String.valueOf(sEntry.getPkValue()));
        model.setSrcBillNo(sEntry.getString("srcordernum"));
        model.setSrcBillId(sEntry.getString("srcbillid"));
        model.setSrcEntryId(sEntry.getString("srcbillentryid"));
        model.setScSystem(sEntry.getString("scsystem"));
        model.setSrcEntityNumber(sEntry.getString("srcbillentity"));
        model.setSrcEntrySeq(sEntry.getInt("srcbillentryseq"));
        DynamicObject tempObj = sEntry.getDynamicObject("materielid");
        // Each lookup is set only when present, so the model's setters are never called with null.
        if (tempObj != null) {
            model.setSrcMaterialIdObj(tempObj);
        }
        tempObj = sEntry.getDynamicObject("srcunitid");
        if (tempObj != null) {
            model.setSrcUnitIdObj(tempObj);
        }
        tempObj = sEntry.getDynamicObject("baseunit");
        if (tempObj != null) {
            model.setSrcBaseUnitIdObj(tempObj);
        }
        model.setSrcQty(sEntry.getBigDecimal("applyqty"));
        model.setSrcBaseQty(sEntry.getBigDecimal("baseqty"));
        // 构造来源单据 手工添加时，来源字段设置为本单据
        if (StringUtils.isBlank(model.getSrcBillNo()) || StringUtils.isBlank(model.getSrcBillId())) {
            // 来源分录行号为本单行
            model.setSrcEntrySeq(sEntry.getInt("seq"));
            // 来源单位默认为本单的单位
            tempObj = sEntry.getDynamicObject("unit");
            // If the row's own unit is empty, the srcunitid value copied above stays in place.
            if (tempObj != null) {
                model.setSrcUnitIdObj(tempObj);
            }
        }
        // 保存检验对象信息
        model.setSrcBillDyncObj(sEntry);
        return model;
    }

    /**
     * 保存关联单据信息 前
     * @param args 关联信息参数
     * @param globalargs 全局参数
     */
    @Override
    public void beforeSaveAssBillInfo(SaveAssBillInfoEventArgs args, GlobalSaveInspObjectEventArgs globalargs) {
        super.beforeSaveAssBillInfo(args, globalargs);

        SaveInspObjectEventArgs saveArgs = args.getSaveInspArgs();
        DynamicObject inspObj = saveArgs.getSaveBillObj();
        DynamicObjectCollection inspObjEntry = inspObj.getDynamicObjectCollection("materialentry");
        List<InspObjAssModel> inspObjAsss = args.getInspObjAsss();
        for (DynamicObject sEntry : inspObjEntry) {
            Object scSystem = sEntry.get("scsystem");
            if (null == scSystem || StringUtils.isBlank(scSystem.toString())) {
                continue;
            }
            // One association per kept row, tying the bill's header pk, row pk, seq and billno to
            // the row's inspection object.
            InspObjAssModel model = new InspObjAssModel();
            // 检验对象
            Long insobjId = sEntry.getLong("chkobjid");
            // A row with chkobjid 0 still gets an association, just with no object id set.
            if (0L != insobjId) {
                model.setObjectId(insobjId);
            }
            model.setAssId(sEntry.getLong("chkobjentryid"));
            model.setBillEntryId(String.valueOf(sEntry.getPkValue()));
            model.setBillId(String.valueOf(inspObj.getPkValue()));
            model.setBillEntrySeq(sEntry.getInt("seq"));
            model.setBillNo(inspObj.getString("billno"));
            // The row's entity-type name, not a fixed string, records which entry the row came
            // from.
            model.setEntryNumber(sEntry.getDataEntityType().getName());
            DynamicObject tempObj = sEntry.getDynamicObject("unit");
            if (tempObj != null) {
                model.setUnitIdObj(tempObj);
            }
            // 保存单据分录
            model.setSrcBillDyncObj(sEntry);
            Boolean secondCk = sEntry.getBoolean("secondck");
            model.setSecondck(secondCk);
            // 填写第三方二次判定相关字段
            if (secondCk) {
                model.setInspfirstentryid(sEntry.getString("inspfirstentrykey"));
            }
            inspObjAsss.add(model);

        }
    }

    /**
     * 构造关联信息参数
     * @param pkVals 单据PK
     * @param assModels 检验对象关联模型
     */
    @Override
    public void structAssParams(List<Object> pkVals, List<InspObjAssModel> assModels) {
        super.structAssParams(pkVals, assModels);
        // 处理来源单据信息，或者另外的来源单据
        List<InspObjAssModel> srcAssModels =
            new InspBillAssModelHelper(FORMAT_ENTRYFIELD).getInspObjAsssModel(getIniParam().getFormId(), pkVals);
        // Helper results are appended after whatever super put into assModels, so both
        // contributions end up in the one caller-owned list.
        assModels.addAll(srcAssModels);
    }

    /**
     * 构造删除参数
     * @param saveBillObj 保存单
     * @param args 删除参数 args
     */
    @Override
    public void structDeleteParams(DynamicObject saveBillObj, SaveAssBillInfoEventArgs args) {
        super.structDeleteParams(saveBillObj, args);
        // The superclass hook has already run even when saveBillObj is null; only the helper
        // lookup below is skipped.
        if (null == saveBillObj) {
            return;
        }
        // 获取删除关联
        InspBillAssModelHelper assHelper = new InspBillAssModelHelper(FORMAT_ENTRYFIELD);
        Set<Object> billAssIds = assHelper.getBillAssId(getIniParam().getFormId(), saveBillObj.getPkValue());
        // Delete params are filled only when stored association ids exist for this bill; with
        // none, this method adds nothing to args beyond what super did.
        if (!billAssIds.isEmpty()) {
            DynamicObjectCollection entrys = saveBillObj.getDynamicObjectCollection("materialentry");
            assHelper.setDeleteParams(args, billAssIds, entrys);
        }
    }

}
