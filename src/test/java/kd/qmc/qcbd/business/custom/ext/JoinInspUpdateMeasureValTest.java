/*
 * Drives the joint-inspection measured-value update through its four hooks in the order the
 * inspection form plugin calls them: beforeBuildListShowParameter, afterBuildListShowParameter,
 * afterSelectData and afterUpdateView. All four share one args object. open() saves and reopens a
 * bill and binds a plugin with that view to args. pick() queues the items chosen from the list,
 * and col() reads one field across the current row's sub-entries. Each test checks the cancel
 * flag, the view notifications and the values written into the row.
 */
package kd.qmc.qcbd.business.custom.ext;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MemoryFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.qcbd.business.Fixture;
import kd.qmc.qcbd.common.constant.inspect.InspItemInfo;
import kd.qmc.qcbd.common.constant.inspect.JoinInspUpdateMeasureArgs;

/** 检验单表单插件按序调用联合检验更新实测值的四个环节。 */
class JoinInspUpdateMeasureValTest {

    /**
     * JUnit's default per-method lifecycle gives each test fresh impl and args, but within one
     * test args persists across open() calls, so queued items and the cancel flag carry over
     * unless reset.
     */
    private final JoinInspUpdateMeasureValImpl impl = new JoinInspUpdateMeasureValImpl();
    private final JoinInspUpdateMeasureArgs args = new JoinInspUpdateMeasureArgs();
    private MemoryFormView view;
    private DynamicObject row;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        // Every test starts as an update; the mismatch test switches to save to show that the
        // skipped row is then written.
        args.setOperate("update");
    }

    /** 打开已存检验单：一行两个样本；项目 A（>= 5）、B（= Y，可收 1 个不合格） */
    private void open(int rinsQty, String normTypeB, int... selected) {
        // rinsQty fills rinsqty, normTypeB is item B's norm type, and selected holds the
        // inspsubentity grid indexes to tick; item A passes at values >= 5 and item B requires "Y"
        // with one failure accepted.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("qcp_incominginspct");
        row = Fixture.addRow(bill, "matintoentity", "rinsqty", rinsQty);
        Fixture.addRow(row, "subsampleresentity", "samplenumid", 11L);
        Fixture.addRow(row, "subsampleresentity", "samplenumid", 12L);
        Fixture.addRow(row, "inspsubentity", "uquuid", "ua", "normtype", "A", "downvalue", 5, "projsampqty", 3,
                "matchflag", Fixture.flag(">="));
        Fixture.addRow(row, "inspsubentity", "uquuid", "ub", "normtype", normTypeB, "specvalue", "Y", "projsampqty", 3,
                "projacceptqty", 1, "matchflag", Fixture.flag("="));
        // The bill is saved and reloaded through the view so that row points at the model's entry,
        // which is the object the hooks update and col() later reads.
        SaveServiceHelper.save(new DynamicObject[]{bill});
        view = Fixture.open(Fixture.load("qcp_incominginspct", bill.getPkValue()));
        row = view.getModel().getEntryRowEntity("matintoentity", 0);
        ((EntryGrid) view.getControl("inspsubentity")).setSelectRows(selected);
        // An empty anonymous plugin is enough to give args a view, which is where the hooks post
        // notifications.
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        plugin.setView(view);
        args.setPlugin(plugin);
    }

    /**
     * Strings become text measured values; anything else becomes a numeric value through toString,
     * so 4.9 becomes exactly BigDecimal 4.9 and not the binary expansion of the double.
     */
    private void pick(String normType, Object... values) {
        InspItemInfo info = new InspItemInfo();
        info.setNormType(normType);
        for (Object v : values) {
            info.getMeasureValues().add(v instanceof String ? new InspItemInfo.MeasureValue((String) v, null, "")
                    : new InspItemInfo.MeasureValue("", new BigDecimal(v.toString()), ""));
        }
        args.getInspItemInfos().add(info);
    }

    /**
     * Returns values in entry order, so assertions compare positions row by row.
     */
    private List<String> col(String entry, String field) {
        return row.getDynamicObjectCollection(entry).stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    @Test
    void fourHooksWriteJudgedMeasuredValues() {
        // Sample quantity 3 with both item rows ticked.
        open(3, "B", 0, 1);
        impl.beforeBuildListShowParameter(args);
        assertEquals("qcpp_joininspect_val_sel", args.getListLayOutReflex().get("qcpp_joininspect"));
        args.setListShowParameter(new ListShowParameter());
        impl.afterBuildListShowParameter(args);
        assertEquals("selectdata", args.getListShowParameter().getCloseCallBack().getActionId());
        // 只列出事务类型启用实测值且有检验项目的联检单
        DynamicObject type = Fixture.save("qcbd_transactype", "ckvalflag", "1");
        // This joint inspection bill has no material or inspection rows, so the filter must leave
        // it out; only listed, which has one of each, is expected back.
        Fixture.save("qcp_joininspect", "transactype", type);
        DynamicObject listed = Fixture.set(BusinessDataServiceHelper.newDynamicObject("qcp_joininspect"), "transactype", type);
        Fixture.addRow(Fixture.addRow(listed, "matintoentity"), "inspsubentity");
        SaveServiceHelper.save(new DynamicObject[]{listed});
        assertEquals(asList(listed.getPkValue()), QueryServiceHelper.queryPrimaryKeys("qcp_joininspect",
                args.getListShowParameter().getListFilterParameter().getQFilters().toArray(new QFilter[0]), null, -1));
        // Per the existing note only the first three values of A are used: 5 passes, 4.9 fails, 6
        // passes, and 7 is dropped; B gets Y and y.
        pick("A", 5, 4.9, 6, 7);
        pick("B", "Y", "y");
        impl.afterSelectData(args);
        impl.afterUpdateView(args);
        assertFalse(args.isCancel());
        // 样本补足到 3 个；A 取 3 个值，B 取 2 个值
        assertEquals(3, row.getDynamicObjectCollection("subsampleresentity").size());
        // Judgements run A then B: Y, N, Y for 5, 4.9, 6, then Y, Y for "Y" and "y", so the text
        // compare is expected to ignore case.
        assertEquals(asList("Y", "N", "Y", "Y", "Y"), col("submeasuredvalentity", "measuredval_judge"));
        // A has one failure and B none.
        assertEquals(asList("1", "0"), col("inspsubentity", "projunqualifiyqty"));
        assertEquals(asList("实测值(3/3)", "实测值(2/2)"), col("inspsubentity", "projckvalstr"));
        // A fails with one failure because it sets no accepted quantity, while B passes with zero
        // failures against its allowance of 1.
        assertEquals(asList("N", "Y"), col("inspsubentity", "projckresult"));
        assertEquals(asList("已完成2个检验项目的实测值更新。"), view.getNotifications());
    }

    /** 无样本数量且未勾选、指标类型为空、选择的项目少于勾选行：提示并取消 */
    @Test
    void invalidInputCancels() {
        // Sample quantity 0 and no ticked rows give both messages from the first hook at once.
        open(0, "B");
        impl.beforeBuildListShowParameter(args);
        assertTrue(args.isCancel());
        assertEquals(asList("请输入样本数量。", "请选择检验项目分录。"), view.getNotifications());
        args.setCancel(false);
        // Item B, the second row, has an empty norm type, so the message names row 2.
        open(3, "", 0, 1);
        impl.beforeBuildListShowParameter(args);
        assertTrue(args.isCancel());
        assertEquals(asList("分录2：指标类型为空。"), view.getNotifications());
        args.setCancel(false);
        // Two rows are ticked but only one item is picked, so afterSelectData cancels.
        open(3, "B", 0, 1);
        pick("A", 5);
        impl.afterSelectData(args);
        assertTrue(args.isCancel());
        assertEquals(asList("选择的检验项目行数少于勾选行数，请重新勾选。"), view.getNotifications());
    }

    /** 指标类型不一致：选择后提示；更新时跳过该行，其他操作照写 */
    @Test
    void mismatchedNormTypeSkippedOnUpdateOnly() {
        // Only row index 1 (item B) is ticked, and the picked item has norm type A.
        open(2, "B", 1);
        pick("A", 5);
        impl.afterSelectData(args);
        impl.afterUpdateView(args);
        assertFalse(args.isCancel());
        // During an update the mismatched row is reported and skipped, and the count stays at 0.
        assertEquals(asList("分录2：指标类型不一致，未更新实测值。", "已完成0个检验项目的实测值更新。"), view.getNotifications());
        assertEquals(asList(), col("submeasuredvalentity", "projuuid"));
        args.setOperate("save");
        impl.afterUpdateView(args);
        // Under save the same selection writes a measured-value row for item B's uuid.
        assertEquals(asList("ub"), col("submeasuredvalentity", "projuuid"));
    }
}
