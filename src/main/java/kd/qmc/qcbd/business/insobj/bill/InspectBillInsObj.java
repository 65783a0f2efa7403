/*
 * Feeds the save pipeline for the inspection bill's matintoentity rows, with the bill flag
 * "inspect". Inspection objects are built as for the apply bill, but from this entry's own fields:
 * sourcebillno, materialid, materialqty and unitfield. When building associations, every kept row
 * gets an inspfirstentryid: copied from inspfirstentrykey on second-check rows, otherwise composed
 * from the entry-type name and the row's pk. structAssParams and structDeleteParams use
 * InspBillAssModelHelper with the matintoentity pattern and getIniParam().getFormId(); each
 * override calls super first.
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
 * Description:质量检验单的扩展实现
 */
public class InspectBillInsObj extends InspObjectBizBase {

    /**
     * Pattern with one %s slot, prefixed by the matintoentity key the loops below read; helper
     * lookups and row loops must use the same entry.
     */
    private static final String FORMAT_ENTRYFIELD = "matintoentity.%s";

    /**
     * 初始化
     * @param args
     */
    @Override
    public void iniInspObject(IniInspObjectEventArgs args) {
        super.iniInspObject(args);
        // Set after super returns, so the flag is "inspect" once initialisation finishes.
        setBillFlag("inspect");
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
        DynamicObjectCollection inspObjEntrys = inspObj.getDynamicObjectCollection("matintoentity");
        for (DynamicObject sEntry : inspObjEntrys) {
            Object scSystem = sEntry.get("scsystem");
            // A row without a source system gets no inspection object; beforeSaveAssBillInfo uses
            // the same test, so objects and associations cover the same rows.
            if (null == scSystem || StringUtils.isBlank(scSystem.toString())) {
                continue;
            }
            // 设置模型值
            InspObjModel model = setModelValue(inspObj, sEntry);
            args.getInspObjs().add(model);
        }

    }

    /**
     * Builds one inspection object per kept row. The id is set only for a non-zero chkobjid, so
     * unlinked rows produce a model without an id. Source fields come from the row's src* fields
     * and sourcebillno; when the source bill number or id is blank, the row's own seq and
     * unitfield take over. Example: a row with seq 5, blank sourcebillno and unitfield U gets
     * srcEntrySeq 5 and srcUnitIdObj U; if unitfield were empty, srcunitid would stay.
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
        model.setSrcBillNo(sEntry.getString("sourcebillno"));
        model.setSrcBillId(sEntry.getString("srcbillid"));
        model.setSrcEntryId(sEntry.getString("srcbillentryid"));
        model.setScSystem(sEntry.getString("scsystem"));
        model.setSrcEntityNumber(sEntry.getString("srcbillentity"));
        model.setSrcEntrySeq(sEntry.getInt("srcbillentryseq"));
        DynamicObject tempObj = sEntry.getDynamicObject("materialid");
        // Each lookup is set only when present, so the setters never receive null.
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
        // Source quantity is this entry's materialqty, while the base quantity comes from baseqty.
        model.setSrcQty(sEntry.getBigDecimal("materialqty"));
        model.setSrcBaseQty(sEntry.getBigDecimal("baseqty"));
        // 构造来源单据
        if (StringUtils.isBlank(model.getSrcBillNo()) || StringUtils.isBlank(model.getSrcBillId())) {
            // 来源分录行号为本单行seq
            model.setSrcEntrySeq(sEntry.getInt("seq"));
            // 来源单位默认为本单的单位
            tempObj = sEntry.getDynamicObject("unitfield");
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
        DynamicObjectCollection inspObjEntry = inspObj.getDynamicObjectCollection("matintoentity");
        List<InspObjAssModel> inspObjAsss = args.getInspObjAsss();
        for (DynamicObject sEntry : inspObjEntry) {
            Object scSystem = sEntry.get("scsystem");
            if (null == scSystem || StringUtils.isBlank(scSystem.toString())) {
                continue;
            }
            InspObjAssModel model = new InspObjAssModel();
            // 检验对象
            Long insobjId = sEntry.getLong("chkobjid");
            // A row with chkobjid 0 still gets an association, just without an object id.
            if (0L != insobjId) {
                model.setObjectId(insobjId);
            }
            model.setAssId(sEntry.getLong("chkobjentryid"));
            // Kept in a variable because it is used twice: as the bill entry id and inside the
            // composed inspfirstentryid below.
            Object billEntryIDObj = sEntry.getPkValue();
            model.setBillEntryId(String.valueOf(billEntryIDObj));
            model.setBillId(String.valueOf(inspObj.getPkValue()));
            model.setBillEntrySeq(sEntry.getInt("seq"));
            model.setBillNo(inspObj.getString("billno"));

            DynamicObject tempObj = sEntry.getDynamicObject("unitfield");
            if (tempObj != null) {
                model.setUnitIdObj(tempObj);
            }
            // 保存单据分录
            model.setSrcBillDyncObj(sEntry);
            // 是否二次检验
            Boolean secondCk = sEntry.getBoolean("secondck");
            model.setSecondck(secondCk);
            String entryName = sEntry.getDataEntityType().getName();
            model.setEntryNumber(entryName);
            // 填写第三方二次判定相关字段
            if (secondCk) {
                model.setInspfirstentryid(sEntry.getString("inspfirstentrykey"));
            } else {
                model.setInspfirstentryid(entryName + "_" + billEntryIDObj);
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
        // Helper results are appended after anything super put into the caller-owned list.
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
        // Delete params are filled only when stored association ids exist for this bill; the rows
        // passed along come from matintoentity, matching the helper's pattern.
        if (!billAssIds.isEmpty()) {
            DynamicObjectCollection entrys = saveBillObj.getDynamicObjectCollection("matintoentity");
            assHelper.setDeleteParams(args, billAssIds, entrys);
        }
    }

}
