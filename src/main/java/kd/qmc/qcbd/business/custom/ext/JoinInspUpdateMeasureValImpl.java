/*
 * Feeds measured values from a joint inspection into the inspection-item rows of the current
 * material row. It does this in four steps: it validates the form before a selection list opens,
 * then configures that list, then checks the returned items against the checked rows, and finally
 * writes the measured values back. Every hook reads the checked rows of the inspsubentity grid,
 * and it pairs them by position with args.getInspItemInfos(). The i-th checked row therefore takes
 * the i-th picked item. Failures do not throw. They are reported through args.setCancel and view
 * notifications.
 */
package kd.qmc.qcbd.business.custom.ext;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.qmc.qcbd.business.helper.inspectexecute.InspectCkvalHelper;
import kd.qmc.qcbd.business.inspbill.project.CheckProjectCaleFactory;
import kd.qmc.qcbd.business.inspbill.project.ICheckProjectCaleStrategy;
import kd.qmc.qcbd.common.constant.inspect.InspItemInfo;
import kd.qmc.qcbd.common.constant.inspect.JoinInspUpdateMeasureArgs;
import kd.qmc.qcbd.common.model.inspbill.project.CheckProjectCaleModel;
import kd.qmc.qcbd.common.util.DataModelUtil;
import kd.qmc.qcbd.common.util.DynamicObjDataUtil;

/**
 * 联合质检更新检验记录-实测值
 *
 */
public class JoinInspUpdateMeasureValImpl implements IJoinInspAfterUpdateMeasureVal {

    /**
     * Resource-bundle system type passed to every ResManager.loadKDString call in this class.
     */
    private static final String SYSTEM_TYPE = "qmc-qcbd-business";

    /**
     * Each failed check shows an error and sets cancel, but the method does not return early.
     * Several errors can therefore appear together, and the layout mapping at the end is still
     * filled.
     */
    @Override
    public void beforeBuildListShowParameter(JoinInspUpdateMeasureArgs args) {
        AbstractFormPlugin plugin = args.getPlugin();
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        int matRowIndex = model.getEntryCurrentRowIndex("matintoentity");
        BigDecimal rinsQty = DynamicObjDataUtil.getDataModelBigDecimalData(model, "rinsqty", matRowIndex);
        // Rejects a missing quantity and any value of zero or less, for example 0 or -1.
        if (null == rinsQty || BigDecimal.ZERO.compareTo(rinsQty) >= 0) {
            view.showErrorNotification(ResManager.loadKDString("请输入样本数量。", "JoinInspUpdateMeasureValImpl_0",
                    SYSTEM_TYPE));
            args.setCancel(true);
        }

        EntryGrid inspSubGrid = view.getControl("inspsubentity");
        int[] selectRows = inspSubGrid.getSelectRows();
        int rowsCount = selectRows.length;
        // A matRowIndex of -1 means there is no current material row. Both that case and an empty
        // selection fall to the else branch.
        if (-1 != matRowIndex && 0 != rowsCount) {
            List<String> errSeqs = new LinkedList<>();
            for (int i = 0; i < rowsCount; i++) {
                int rowIndex = selectRows[i];
                String normTypeCurrent = DynamicObjDataUtil.getDataModelStringData(model, "normtype", rowIndex);
                if (StringUtils.isEmpty(normTypeCurrent)) {
                    // Row indexes are zero-based but are shown as one-based sequences, so index 2
                    // is reported as "3".
                    errSeqs.add(String.valueOf(rowIndex + 1));
                }
            }
            if (!errSeqs.isEmpty()) {
                view.showErrorNotification(String.format(ResManager.loadKDString("分录%s：指标类型为空。",
                        "JoinInspUpdateMeasureValImpl_2", SYSTEM_TYPE), String.join(",", errSeqs)));
                args.setCancel(true);
            }
        } else {
            view.showErrorNotification(ResManager.loadKDString("请选择检验项目分录。", "JoinInspUpdateMeasureValImpl_1",
                    SYSTEM_TYPE));
            args.setCancel(true);
        }

        // Mutates the map held by args in place, mapping each joint-inspection list form to its
        // value-selection layout.
        Map<String, String> listLayOutReflex = args.getListLayOutReflex();
        listLayOutReflex.put("qcp_joininspect", "qcp_joininspect_val_sel");
        listLayOutReflex.put("qcpp_joininspect", "qcpp_joininspect_val_sel");
    }

    @Override
    public void afterBuildListShowParameter(JoinInspUpdateMeasureArgs args) {
        ListShowParameter listShowParameter = args.getListShowParameter();
        // The "selectdata" callback key is how the plugin is told that list rows were chosen.
        listShowParameter.setCloseCallBack(new CloseCallBack(args.getPlugin(), "selectdata"));
        listShowParameter.setSelectedEntity("inspsubentity");
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        // Restricts the list to bills whose transaction type has ckvalflag 1 and that have at
        // least one inspection sub-entry row.
        qFilters.add(new QFilter("transactype.ckvalflag", "=", "1"));
        qFilters.add(new QFilter("matintoentity.inspsubentity.id", "!=", 0));
    }

    @Override
    public void afterSelectData(JoinInspUpdateMeasureArgs args) {
        IFormView view = args.getPlugin().getView();
        IDataModel model = view.getModel();
        EntryGrid inspSubGrid = view.getControl("inspsubentity");
        int[] selectRows = inspSubGrid.getSelectRows();
        LinkedList<InspItemInfo> inspItemInfos = args.getInspItemInfos();
        int rowsCount = selectRows.length;
        // Items pair with checked rows by position, so there must be at least as many picked items
        // as checked rows. For example, 3 checked rows and 2 picked items cancels the operation,
        // while extra picked items are ignored.
        if (rowsCount > inspItemInfos.size()) {
            view.showTipNotification(ResManager.loadKDString("选择的检验项目行数少于勾选行数，请重新勾选。",
                    "JoinInspUpdateMeasureValImpl_3", SYSTEM_TYPE));
            args.setCancel(true);
        } else {
            List<String> errSeqs = new LinkedList<>();
            for (int i = 0; i < rowsCount; i++) {
                String normType = inspItemInfos.get(i).getNormType();
                int rowIndex = selectRows[i];
                String normTypeCurrent = DynamicObjDataUtil.getDataModelStringData(model, "normtype", rowIndex);
                // A norm-type mismatch is only reported and does not cancel. In update mode
                // afterUpdateView then skips such rows.
                if (!normType.equals(normTypeCurrent)) {
                    errSeqs.add(String.valueOf(rowIndex + 1));
                }
            }
            if (!errSeqs.isEmpty()) {
                view.showTipNotification(String.format(ResManager.loadKDString("分录%s：指标类型不一致，未更新实测值。",
                        "JoinInspUpdateMeasureValImpl_4", SYSTEM_TYPE), String.join(",", errSeqs)));
            }
        }
    }

    @Override
    public void afterUpdateView(JoinInspUpdateMeasureArgs args) {
        IFormView view = args.getPlugin().getView();
        IDataModel model = view.getModel();
        int matRowIndex = model.getEntryCurrentRowIndex("matintoentity");

        EntryGrid inspSubGrid = view.getControl("inspsubentity");
        int[] selectRows = inspSubGrid.getSelectRows();
        LinkedList<InspItemInfo> inspItemInfos = args.getInspItemInfos();
        int updateCount = 0;
        int selectInspLength = selectRows.length;

        DynamicObjectCollection subSampEntry = DataModelUtil.getSubEntry(model, "matintoentity",
                "subsampleresentity", matRowIndex);
        // In update mode the samples are topped up to rinsqty. For example, with rinsqty 5 and 3
        // existing samples, 2 more are requested.
        if ("update".equalsIgnoreCase(args.getOperate())) {
            int sampQty = DynamicObjDataUtil.getDataModelBigDecimalData(model, "rinsqty", matRowIndex).intValue();
            int subSampSize = subSampEntry.size();
            InspectCkvalHelper.batchAddSamples(model, view, sampQty - subSampSize);
        }
        // The sample count is read again after the top-up, so the loop below uses the count that
        // follows any additions.
        int subSampSize = subSampEntry.size();

        DynamicObjectCollection inspSubEntry = DataModelUtil.getSubEntry(model, "matintoentity", "inspsubentity",
                matRowIndex);
        DynamicObjectCollection measureEntry = DataModelUtil.getSubEntry(model, "matintoentity",
                "submeasuredvalentity", matRowIndex);
        CheckProjectCaleFactory ckProjFactory = CheckProjectCaleFactory.getInstance();

        for (int i = 0; i < selectInspLength; i++) {
            int inspSubRowIndex = selectRows[i];
            DynamicObject inspSubRow = inspSubEntry.get(inspSubRowIndex);
            InspItemInfo inspItemInfo = inspItemInfos.get(i);
            // Operations other than update process every checked row. Update processes only rows
            // whose norm type matches the item's norm type, ignoring case.
            if (!"update".equalsIgnoreCase(args.getOperate()) || inspSubRow.getString("normtype")
                    .equalsIgnoreCase(inspItemInfo.getNormType())) {
                updateCount++;
                // Removes this item's earlier measured rows, linked by its uquuid to projuuid, so
                // that rewriting the values does not duplicate them.
                measureEntry.removeIf(x -> inspSubRow.getString("uquuid").equals(x.getString("projuuid")));
                int projqualifiyqty = 0;
                int projunqualifiyqty = 0;
                int projckval = 0;
                int chooseSampQty = 0;
                LinkedList<InspItemInfo.MeasureValue> measureValues = inspItemInfo.getMeasureValues();
                int measureValueSize = measureValues.size();
                // The loop is bounded by both the sample count and the value count. For example, 4
                // samples and 6 values write 4 rows and set choosesampqty to 4.
                for (int j = 0; j < subSampSize && j < measureValueSize; j++) {
                    chooseSampQty++;
                    InspItemInfo.MeasureValue measureValue = measureValues.get(j);
                    String measureValueDeter = measureValue.getMeasureValueDeter();
                    BigDecimal measureValueRat = measureValue.getMeasureValueRat();
                    // projckval counts samples that have either a determinate value or a rational
                    // value entered. The judgement is counted separately, so an empty judgement
                    // (when no strategy exists) adds to neither the qualified nor the unqualified
                    // count.
                    if (StringUtils.isNotEmpty(measureValueDeter) || null != measureValueRat) {
                        projckval++;
                    }
                    String measureJudge = getMeasureJudge(ckProjFactory, inspSubRow, measureValueDeter,
                            measureValueRat);
                    if ("Y".equalsIgnoreCase(measureJudge)) {
                        projqualifiyqty++;
                    } else if ("N".equalsIgnoreCase(measureJudge)) {
                        projunqualifiyqty++;
                    }
                    addMeasureRow(measureEntry, subSampEntry, inspSubRow, j, measureValue, measureJudge);
                }
                inspSubRow.set("projqualifiyqty", projqualifiyqty);
                inspSubRow.set("projunqualifiyqty", projunqualifiyqty);
                inspSubRow.set("projckval", projckval);
                inspSubRow.set("choosesampqty", chooseSampQty);
                // The label puts projckval first and chooseSampQty second. For example, 3 filled
                // values out of 4 samples gives (3/4).
                String projCkValStr = String.format(ResManager.loadKDString("实测值(%1$s/%2$s)",
                        "JoinInspUpdateMeasureValImpl_5", SYSTEM_TYPE), projckval, chooseSampQty);
                inspSubRow.set("projckvalstr", projCkValStr);

                // Runs per updated row, only after that row's counts and label have been set.
                InspectCkvalHelper.projqulifyChange(model, view, inspSubRowIndex);
            }
        }

        // Rows were removed and appended above, so seq is renumbered 1 to n in collection order.
        int seq = 0;
        for (DynamicObject measureRow : measureEntry) {
            seq++;
            measureRow.set("seq", seq);
        }

        // Both changed collections are written to the model cache before the view refresh below
        // reads them.
        model.updateEntryCache(measureEntry);
        model.updateEntryCache(inspSubEntry);

        // Refreshes every checked row, including rows skipped for a norm-type mismatch.
        for (int i = 0; i < selectInspLength; i++) {
            int rowIndex = selectRows[i];
            view.updateView("projqualifiyqty", rowIndex);
            view.updateView("projunqualifiyqty", rowIndex);
            view.updateView("projckresult", rowIndex);
            view.updateView("projckvalstr", rowIndex);
        }
        if ("update".equalsIgnoreCase(args.getOperate())) {
            view.showTipNotification(String.format(ResManager.loadKDString("已完成%s个检验项目的实测值更新。",
                    "JoinInspUpdateMeasureValImpl_6", SYSTEM_TYPE), updateCount));
        }
    }

    /**
     * Appends one measured row for sample index j, which is zero-based, and stores it as a
     * one-based samp_seq. The caller keeps j below the size of subSampEntry, so the j-th sample
     * row used for its samplenumid always exists.
     */
    private void addMeasureRow(DynamicObjectCollection measureEntry,
                               DynamicObjectCollection subSampEntry,
                               DynamicObject inspSubRow, int j,
                               InspItemInfo.MeasureValue measureValue,
                               String measureJudge) {
        DynamicObject measureRow = measureEntry.addNew();
        String measureValueDeter = measureValue.getMeasureValueDeter();
        BigDecimal measureValueRat = measureValue.getMeasureValueRat();
        measureRow.set("projuuid", inspSubRow.getString("uquuid"));
        measureRow.set("exmapleid", subSampEntry.get(j).getLong("samplenumid"));
        measureRow.set("samp_seq", j + 1);
        measureRow.set("measuredval_deter", measureValueDeter);
        measureRow.set("measuredval_rat", measureValueRat);
        measureRow.set("measuredval_judge", measureJudge);
        measureRow.set("measure_comment", measureValue.getMeasureComment());
    }

    /**
     * Picks a strategy by the matchflag number, which is empty when matchflag is unset, together
     * with the row's norm type. It returns "" when no strategy exists. Otherwise it returns the
     * strategy's judgement on the row's spec, top and down values against the measured value, and
     * the caller counts only "Y" and "N".
     */
    private String getMeasureJudge(CheckProjectCaleFactory ckProjFactory,
                                   DynamicObject inspSubRow, String measureValueDeter, BigDecimal measureValueRat) {
        String normType = inspSubRow.getString("normtype");
        String matchFlag = "";
        DynamicObject matchFlagObj = inspSubRow.getDynamicObject("matchflag");
        if (null != matchFlagObj) {
            matchFlag = matchFlagObj.getString("number");
        }
        ICheckProjectCaleStrategy ckProjStrategy = ckProjFactory.getCkProjectStrategy(matchFlag, normType);
        if (null == ckProjStrategy) {
            return "";
        }
        String specValue = inspSubRow.getString("specvalue");
        BigDecimal topValue = inspSubRow.getBigDecimal("topvalue");
        BigDecimal downValue = inspSubRow.getBigDecimal("downvalue");
        CheckProjectCaleModel paramModel = new CheckProjectCaleModel(
                normType, matchFlag, specValue, topValue, downValue, measureValueDeter, measureValueRat);
        return ckProjStrategy.judgmentResultMain(paramModel);
    }
}
