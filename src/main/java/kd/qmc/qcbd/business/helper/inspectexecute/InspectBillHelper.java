/*
 * Helps fill inspection bills. It gives sets of field names to leave out, and it copies
 * inspection-standard rows into inspection-item rows. Each ignore set maps field keys to -1 in a
 * new map on every call, so callers may change it. setStandardProjectRow fills a data row
 * directly, while addNewItemEntry works through a form view's model and refreshes the client for
 * the current item row.
 */
package kd.qmc.qcbd.business.helper.inspectexecute;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.qmc.qcbd.common.model.inspbill.project.CkSampleCaleModel;
import kd.qmc.qcbd.common.model.inspbill.project.CkSampleCaleResModel;

public class InspectBillHelper {
    private InspectBillHelper() {
    }

    public static Map<String, Integer> getIngoreFields() {
        Map<String, Integer> ingoreFields = new HashMap<>(16);
        // The suffix forms the key "sampschemeview_id".
        String fixID = "_id";
        ingoreFields.put("sampschemeview" + fixID, -1);
        ingoreFields.put("samplingqtyinsview", -1);
        ingoreFields.put("showtype", -1);
        ingoreFields.put("rinsqtyvalue", -1);
        ingoreFields.put("showtypeview", -1);
        return ingoreFields;
    }

    /**
     * 获取忽略字段
     * @return 忽略字段
     */
    public static Map<String, Integer> getIngoreEntryFields() {
        Map<String, Integer> ingoreFields = new HashMap<>(16);
        ingoreFields.put("acstr", -1);
        ingoreFields.put("re", -1);
        ingoreFields.put("showtype", -1);
        ingoreFields.put("samplenumid", -1);
        ingoreFields.put("materialid_id", -1);
        ingoreFields.put("joininspectflag", -1);
        ingoreFields.put("suspiciousstatus", -1);
        return ingoreFields;
    }

    /**
     * 获取样本分录忽略字段
     * @return 忽略字段
     */
    public static Map<String, Integer> getSampEntryFields() {
        Map<String, Integer> ingoreFields = new HashMap<>(16);
        ingoreFields.put("samplenumid", -1);
        return ingoreFields;
    }

    /**
     * Passes straight to InspectBillSampleHelper.getSampleInfo.
     */
    public static CkSampleCaleResModel getSampleInfo (CkSampleCaleModel model){
        return InspectBillSampleHelper.getSampleInfo(model);
    }

    /**
     * 检验项目处理
     * @param stdEntry 检验标准记录
     * @param inspsubEntry 检验项目记录
     * @param seq 序列号
     */
    public static void setStandardProjectRow(DynamicObject stdEntry, DynamicObject inspsubEntry, int seq) {
        // isjoininspect is copied only when the target row type declares it, because setting an
        // undeclared property would fail.
        if (inspsubEntry.getDataEntityType().getProperties().containsKey("isjoininspect")) {
            inspsubEntry.set("isjoininspect", stdEntry.get("isjoininspect"));
        }
        inspsubEntry.set("inspectbasis", stdEntry.get("checkbasis"));
        inspsubEntry.set("inspectioncontent", stdEntry.get("checkcontent"));
        inspsubEntry.set("inspectfreq", stdEntry.get("checkfreq"));
        inspsubEntry.set("inspectinstruct", stdEntry.get("checkinstruct"));
        inspsubEntry.set("inspectionitem", stdEntry.get("checkitems"));
        inspsubEntry.set("inspectmethod", stdEntry.get("checkmethod"));
        inspsubEntry.set("keyquality", stdEntry.get("keyquality"));
        inspsubEntry.set("normtype", stdEntry.get("normtype"));
        inspsubEntry.set("matchflag", stdEntry.get("matchflag"));
        inspsubEntry.set("specvalue", stdEntry.get("specvalue"));
        // Limits are copied as a pair and only when at least one is set, so a target row keeps its
        // existing limits when the standard row has none.
        if (stdEntry.get("topvalue") != null || stdEntry.get("downvalue") != null) {
            inspsubEntry.set("topvalue", stdEntry.get("topvalue"));
            inspsubEntry.set("downvalue", stdEntry.get("downvalue"));
        }
        inspsubEntry.set("inspecunitid", stdEntry.get("unit"));
        // The measured-value label starts at the 0/0 count.
        inspsubEntry.set("projckvalstr", ResManager.loadKDString("实测值(0/0)", "InspectBillHelper_0", "qmc-qcbd-business"));
        inspsubEntry.set("seq", seq);
        // An existing uquuid is kept, so calling this again on the same row does not change its
        // identity.
        String uqUUid = inspsubEntry.getString("uquuid");
        if (StringUtils.isEmpty(uqUUid)) {
            inspsubEntry.set("uquuid", Uuid16.create().toString());
        }
        // The sampling scheme reference is reloaded in full from cache by its primary key; when it
        // is null, null is written and any previous scheme is cleared.
        DynamicObject projSamp = stdEntry.getDynamicObject("projsamp");
        if (Objects.nonNull(projSamp)) {
            projSamp = BusinessDataServiceHelper.loadSingleFromCache(projSamp.getPkValue(), "qcbd_sampscheme");
        }
        inspsubEntry.set("projsamp", projSamp);
    }


    public static void addNewItemEntry(IFormView view) {
        IDataModel model = view.getModel();
        // Both values go to the row that is current in "inspsubentity", so the caller must have
        // selected the new row first.
        int inspRowIndex = model.getEntryCurrentRowIndex("inspsubentity");
        // The values are set between beginInit and endInit as initialization, and each field is
        // then pushed to the view with updateView.
        model.beginInit();
        model.setValue("uquuid", Uuid16.create().toString(), inspRowIndex);
        model.setValue("projckvalstr", ResManager.loadKDString("实测值(0/0)", "InspectBillHelper_0", "qmc-qcbd-business"), inspRowIndex);
        model.endInit();
        view.updateView("uquuid", inspRowIndex);
        view.updateView("projckvalstr", inspRowIndex);
    }
}
