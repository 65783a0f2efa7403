/*
 * Feeds the save pipeline for the materialentry rows of the bill flagged "baddeal". Unlike the
 * other two bills, it never builds new inspection objects: beforeSaveInspObject passes on only
 * rows that already carry a chkobjid, as a model holding that id and the row.
 * beforeSaveAssBillInfo builds one association for each of those same rows, and structAssParams
 * and structDeleteParams use InspBillAssModelHelper with the materialentry pattern and
 * getIniParam().getFormId(). Each override calls super before its own work.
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
 * Description:不良品处理单的扩展实现
 */
public class BadBillInsObj extends InspObjectBizBase {

    /**
     * Must stay in step with the materialentry key the loops read; it is passed to each helper
     * built below.
     */
    private static final String FORMAT_ENTRYFIELD = "materialentry.%s";

    /**
     * 初始化
     * @param args
     */
    @Override
    public void iniInspObject(IniInspObjectEventArgs args) {
        super.iniInspObject(args);
        // Set after super returns, so the flag is "baddeal" once initialisation finishes.
        setBillFlag("baddeal");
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
        DynamicObjectCollection matEntry = inspObj.getDynamicObjectCollection("materialentry");
        for (DynamicObject sEntry : matEntry) {
            Object scSystem = sEntry.get("scsystem");
            if (null == scSystem || StringUtils.isBlank(scSystem.toString())) {
                continue;
            }
            //处理检验对象信息
            long insobj = sEntry.getLong("chkobjid");
            // Rows with chkobjid 0 add nothing. Example: three kept rows with chkobjid 0, 57 and 0
            // yield a single model, with id 57.
            if (0L != insobj) {
                InspObjModel model = new InspObjModel();
                model.setId(insobj);
                // 保存检验对象信息
                model.setSrcBillDyncObj(sEntry);
                args.getInspObjs().add(model);
            }
        }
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
        // As in beforeSaveInspObject, rows with chkobjid 0 are skipped, so the associations line
        // up with the objects.
        for (DynamicObject sEntry : inspObjEntry) {
            Object scSystem = sEntry.get("scsystem");
            if (null == scSystem || StringUtils.isBlank(scSystem.toString()) || 0L == sEntry.getLong("chkobjid")) {
                continue;
            }
            InspObjAssModel model = new InspObjAssModel();
            // 检验对象
            Long insobjId = sEntry.getLong("chkobjid");
            if (0L != insobjId) {
                model.setObjectId(insobjId);
            }
            model.setAssId(sEntry.getLong("chkobjentryid"));
            model.setBillEntryId(String.valueOf(sEntry.getPkValue()));
            model.setBillId(String.valueOf(inspObj.getPkValue()));
            model.setBillEntrySeq(sEntry.getInt("seq"));
            model.setBillNo(inspObj.getString("billno"));
            model.setEntryNumber(sEntry.getDataEntityType().getName());
            DynamicObject tempObj = sEntry.getDynamicObject("unit");
            if (tempObj != null) {
                model.setUnitIdObj(tempObj);
            }
            // 保存单据分录
            model.setSrcBillDyncObj(sEntry);
            // 填写第三方二次判定相关字段
            model.setSecondck(sEntry.getBoolean("secondck"));
            // Copied for every kept row whether or not secondck is set, unlike the other bills,
            // which gate it on secondck.
            model.setInspfirstentryid(sEntry.getString("inspfirstentrykey"));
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
        // The superclass hook has already run even when saveBillObj is null; only the lookup below
        // is skipped.
        if (null == saveBillObj) {
            return;
        }
        // 获取删除关联
        InspBillAssModelHelper assHelper = new InspBillAssModelHelper(FORMAT_ENTRYFIELD);
        Set<Object> billAssIds = assHelper.getBillAssId(getIniParam().getFormId(), saveBillObj.getPkValue());
        // Delete params are filled only when stored association ids exist for this bill; with
        // none, this method leaves args as super left it.
        if (!billAssIds.isEmpty()) {
            DynamicObjectCollection entrys = saveBillObj.getDynamicObjectCollection("materialentry");
            assHelper.setDeleteParams(args, billAssIds, entrys);
        }
    }

}
