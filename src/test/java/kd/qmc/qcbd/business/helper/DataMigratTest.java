/*
 * Checks DataMigratHelper in two parts. autoCreateData and repairDatas turn table-mapping and
 * primary-key configs into migration records and copy old-table rows into new tables.
 * repairDatasVal rebuilds measured-value, sample and judgement rows of inspection bills from the
 * older wide text tables. Tables are created and read with raw SQL on the qmc route, and rows()
 * renders each result row as pipe-joined text so that whole tables can be compared as strings.
 * Each record's issuncess, errdesc and errdesc_tag fields show how it ended.
 */
package kd.qmc.qcbd.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.impl.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.qcbd.business.Fixture;

class DataMigratTest {

    private static final DBRoute QMC = new DBRoute("qmc");

    @BeforeEach
    void setUp() {
        Fixture.reset();
    }

    private static void sql(String sql) {
        DB.execute(QMC, sql, null);
    }

    private static List<String> rows(String sql) {
        List<String> out = new ArrayList<>();
        // The data set is cast to ListDataSet to read every row as an Object array.
        ListDataSet ds = (ListDataSet) DB.queryDataSet("t", QMC, sql);
        for (Object[] r : ds.getRows()) {
            StringBuilder b = new StringBuilder();
            for (Object v : r) {
                // The separator goes only between values, and nulls print as "null".
                b.append(b.length() > 0 ? "|" : "").append(v);
            }
            out.add(b.toString());
        }
        return out;
    }

    /** 旧表 → 新表映射；fieldKey 非空时按字段标识匹配 */
    private static void reflex(String oldTable, String destTable, String billType, String type, String fieldKey) {
        // oldTable goes in number and destTable in destabkey; billType filters header rows by
        // FBILLTYPE and is empty for child tables; the config is saved audited and enabled.
        DynamicObject cfg = Fixture.set(BusinessDataServiceHelper.newDynamicObject("qcbd_tablereflexcfg"), "number", oldTable,
                "destabkey", destTable, "type", type, "billtypeid", billType, "status", "C", "enable", "1");
        if (fieldKey != null) {
            Fixture.addRow(cfg, "billentity", "fieldkey", fieldKey);
        }
        SaveServiceHelper.save(new DynamicObject[]{cfg});
    }

    /**
     * Registers column as the primary key of table.
     */
    private static void pk(String column, String table) {
        DynamicObject conf = Fixture.set(BusinessDataServiceHelper.newDynamicObject("qcbd_tablepkconf"),
                "number", column, "status", "C");
        Fixture.addRow(conf, "billentity", "tabkey", table);
        SaveServiceHelper.save(new DynamicObject[]{conf});
    }

    @Test
    void createsRecordsOnceAndCopiesOldRows() {
        // Header, localised and entry tables, with two bills whose bill types are 11 and 22.
        sql("CREATE TABLE t_old_apply (FID BIGINT, FBILLTYPE BIGINT, FBILLNO VARCHAR, FREMARK VARCHAR);"
                + "CREATE TABLE t_old_apply_L (FPKID VARCHAR, FID BIGINT, FLOCALEID VARCHAR, FREMARK VARCHAR);"
                + "CREATE TABLE t_old_applyentry (FENTRYID BIGINT, FID BIGINT, FSEQ INT, FAPPLYQTY DECIMAL(23,10));"
                + "INSERT INTO t_old_apply VALUES (1, 11, 'A-1', 'r1'), (2, 22, 'A-2', 'r2');"
                + "INSERT INTO t_old_apply_L VALUES ('p1', 1, 'zh_CN', '备注1'), ('p2', 2, 'zh_CN', 'x');"
                + "INSERT INTO t_old_applyentry VALUES (101, 1, 1, 5), (102, 2, 1, 6)");
        // Only bill type 11 maps, so only FID 1 and its localised and entry rows are expected to
        // be copied.
        reflex("t_old_apply", "t_qcp_inspecapply", "11", "1", null);
        reflex("t_old_applyentry", "t_qcp_inspecapplyentry", "", "1", null);
        pk("fid", "t_qcp_inspecapply");
        pk("fentryid", "t_qcp_inspecapplyentry");

        List<Object> pks = DataMigratHelper.autoCreateData();
        assertEquals(4, pks.size());
        // A second call returns the same keys, so records are created only once.
        assertEquals(pks, DataMigratHelper.autoCreateData());
        DynamicObject rec = Fixture.load("qcbd_datamigrat", pks.get(0));
        assertEquals("qcp_inspecapply", rec.getString("number"));
        assertEquals("C", rec.getString("status"));
        List<String> fields = new ArrayList<>();
        for (DynamicObject row : rec.getDynamicObjectCollection("entryentity")) {
            // Format is target field > source table > parent target table, with * for multilingual
            // fields; FBILLTYPE is expected to produce no field row.
            fields.add(row.getString("desfield") + ">" + row.getString("reflexcfg.number") + ">" + row.getString("parentdestable")
                    + (row.getBoolean("ismutilan") ? "*" : ""));
        }
        assertEquals("[fid>t_old_apply>, fbillno>t_old_apply>, fremark>t_old_apply>*, fentryid>t_old_applyentry>t_qcp_inspecapply,"
                + " fseq>t_old_applyentry>t_qcp_inspecapply, fapplyqty>t_old_applyentry>t_qcp_inspecapply]", fields.toString());
        UpgradeResult result = DataMigratHelper.repairDatas("DataMigratTest", pks.toArray());
        assertTrue(result.isSuccess(), result.getErrorInfo());
        assertEquals("[1|A-1]", rows("select fid, fbillno from t_qcp_inspecapply").toString());
        assertEquals("[p1|1|备注1]", rows("select fpkid, fid, fremark from t_qcp_inspecapply_l").toString());
        assertEquals("[101|1]", rows("select fentryid, fid from t_qcp_inspecapplyentry").toString());
        assertTrue(Fixture.load("qcbd_datamigrat", pks.get(0)).getBoolean("issuncess"));
    }

    @Test
    void mappingWithoutKeyOrParentFailsItsRecord() {
        // The name is 51 characters, so with the six-character message it reaches 57 and errdesc
        // is expected to hold only the first 50 while errdesc_tag holds all of it.
        String ext = "t_old_apply_extension_remark_table_of_older_release";
        sql("CREATE TABLE t_old_apply (FID BIGINT, FBILLTYPE BIGINT, FBILLNO VARCHAR);"
                + "CREATE TABLE " + ext + " (FID BIGINT, FREMARK VARCHAR);"
                + "CREATE TABLE t_old_bad (FID BIGINT, FBILLTYPE BIGINT, FBILLNO VARCHAR);"
                + "CREATE TABLE t_old_bad2 (FID BIGINT, FBILLSTATUS VARCHAR);"
                + "CREATE TABLE t_old_mb (FID BIGINT, FBILLTYPE BIGINT); INSERT INTO t_old_mb VALUES (1, 11);"
                + "CREATE TABLE t_old_mbe (FENTRYID BIGINT, FID BIGINT, FSEQ VARCHAR); INSERT INTO t_old_mbe VALUES (5, 1, 'x')");
        reflex("t_old_mb", "t_qcpp_baddeal", "11", "1", null);
        reflex("t_old_mbe", "t_qcpp_baddealentry", "", "1", null);
        pk("fid", "t_qcpp_baddeal");
        pk("fentryid", "t_qcpp_baddealentry");
        reflex("t_old_apply", "t_qcp_inspecapply", "11", "1", null);
        // This extension table maps onto the apply table by field key, but no key is configured
        // for it, which fails the apply record.
        reflex(ext, "t_qcp_inspecapply", "", "3", "remark");
        reflex("t_old_bad", "t_qcp_baddeal", "11", "1", null);
        // t_old_bad2 matches by field key with no parent table, which fails the bad-deal record
        // with the no-parent message.
        reflex("t_old_bad2", "t_qcp_baddeal", "", "1", "billstatus");
        pk("fid", "t_qcp_baddeal");

        List<Object> pks = DataMigratHelper.autoCreateData();
        DataMigratHelper.repairDatas("DataMigratTest", pks.toArray());
        DynamicObject apply = Fixture.load("qcbd_datamigrat", pks.get(0));
        assertFalse(apply.getBoolean("issuncess"));
        assertEquals(ext + "没有配置主键", apply.getString("errdesc_tag"));
        assertEquals((ext + "没有配置主键").substring(0, 50), apply.getString("errdesc"));
        DynamicObject bad = Fixture.load("qcbd_datamigrat", pks.get(1));
        assertEquals("t_old_bad2没有父表无法进行关联插入。", bad.getString("errdesc_tag"));
        assertTrue(Fixture.load("qcbd_datamigrat", pks.get(2)).getBoolean("issuncess"));
        // 从表插入失败（FSEQ 非数字）不被后续插入覆盖
        assertFalse(Fixture.load("qcbd_datamigrat", pks.get(3)).getBoolean("issuncess"));
        // The entry row whose FSEQ 'x' cannot become a number leaves the entry table empty.
        assertEquals("[]", rows("select fentryid from t_qcpp_baddealentry").toString());
    }

    /** 旧检验表：项目行与 6 张样本文本分表、判定子表；新检验单一行物料（数量 2）与两个项目 */
    private static long oldInspection() {
        // Inspection rows, judgement rows with localised text, and the legacy sample text split
        // across six tables follow.
        StringBuilder ddl = new StringBuilder("CREATE TABLE t_old_insp (FID BIGINT, FBILLTYPE BIGINT);"
                + "CREATE TABLE t_qcp_inspsubentity (fentryid BIGINT, fdetailid BIGINT, fseq INT, finspectioncontent VARCHAR,"
                + " fnormtype VARCHAR, fcomparison BIGINT, fspecvalue VARCHAR, ftopvalue DECIMAL(23,10), fdownvalue DECIMAL(23,10));"
                + "CREATE TABLE t_qcp_decisubentity (fentryid BIGINT, fdetailid BIGINT, fsubcomment VARCHAR);"
                + "CREATE TABLE t_qcp_decisubentity_l (fpkid VARCHAR, fdetailid BIGINT, flocaleid VARCHAR, fsubcomment VARCHAR);");
        // Table t covers text columns 50t+1 to 50(t+1); for example t = 1 gives table _b with
        // ftext51 to ftext100.
        for (int t = 0; t < 6; t++) {
            ddl.append("CREATE TABLE t_qcp_inspsubentity_").append((char) ('a' + t)).append(" (fentryid BIGINT, fdetailid BIGINT");
            for (int c = 1 + 50 * t; c <= 50 * (t + 1); c++) {
                ddl.append(", ftext").append(c).append(" VARCHAR");
            }
            ddl.append(");");
        }
        sql(ddl.toString());
        // The saved bill type key goes both into the old header's FBILLTYPE and into the mapping
        // filter.
        long billType = (Long) Fixture.save("bos_billtype", "number", "IQC").getPkValue();
        // Item 1001 uses the range flag with top 10 and bottom 1, so the texts '5' and '12' judge
        // as Y and N.
        Object range = Fixture.flag("[ ]").getPkValue();
        reflex("t_old_insp", "t_qcp_inspecpbill", String.valueOf(billType), "1", null);
        // Entry 10 has sample quantity 2; item 1002 holds one pass/fail text per sample instead of
        // a measurement.
        sql("INSERT INTO t_old_insp VALUES (1, " + billType + ");"
                + "INSERT INTO t_qcp_inspecpbill (fid, fbillno) VALUES (1, 'IQC-1');"
                + "INSERT INTO t_qcp_inspentry (fentryid, fid, frinsqty) VALUES (10, 1, 2);"
                + "INSERT INTO t_qcp_inspsubresproj (fdetailid, fentryid, finspectioncontent) VALUES (1001, 10, '长度'), (1002, 10, '样本检验结果');"
                + "INSERT INTO t_qcp_inspsubentity VALUES (10, 1001, 1, '长度', 'A', " + range + ", ' ', 10, 1),"
                + " (10, 1002, 2, '样本检验结果', 'B', 0, ' ', NULL, NULL);"
                + "INSERT INTO t_qcp_inspsubentity_a (fentryid, fdetailid, ftext1, ftext2) VALUES (10, 1001, '5', '12'), (10, 1002, '合格', '不合格');"
                + "INSERT INTO t_qcp_decisubentity VALUES (10, 2001, 'ok');"
                + "INSERT INTO t_qcp_decisubentity_l VALUES ('q1', 2001, 'zh_CN', '好')");
        return billType;
    }

    /**
     * testbillnos, when not empty, names the bills to repair (see the last test).
     */
    private static DynamicObject valRecord(long billType, String testBillNos) {
        return Fixture.save("qcbd_datamigrat", "number", "qcp_incominginspct", "entitynumber", "qcp_incominginspct",
                "billtype", billType, "isexeinspec", true, "testbillnos", testBillNos, "status", "C", "enable", "1");
    }

    @Test
    void repairsMeasuredValues() {
        long billType = oldInspection();
        DynamicObject rec = valRecord(billType, "");

        UpgradeResult result = DataMigratHelper.repairDatasVal("DataMigratTest", new Object[]{rec.getPkValue()});
        assertTrue(result.isSuccess(), result.getErrorInfo());
        // Item 1001's two texts become measured values 5 and 12, judged Y and N against the range
        // 1 to 10.
        assertEquals("[10|1|5|1001|1|Y, 10|2|12|1001|2|N]", rows("select fentryid, fseq, fvalratstr, fprojuuid, fsamp_seq, fjudge"
                + " from t_qcp_inspsubresrela order by fseq").toString());
        // Sample results Y and N line up with item 1002's texts '合格' and '不合格'.
        assertEquals("[10|1|1|1.0000000000|Y, 10|2|2|1.0000000000|N]", rows("select fentryid, fseq, fsamplenum, fsampckval, fsampleres"
                + " from t_qcp_inspsubressamp order by fseq").toString());
        // Only item 1001 remains, with two measured and two chosen samples, so the sample-result
        // item's row is expected to be removed.
        assertEquals("[1001|2.0000000000|2.0000000000]", rows("select fdetailid, fprojckval, fchoosesampqty from t_qcp_inspsubresproj").toString());
        // The judgement comment and its localised text are moved onto entry 10.
        assertEquals("[0|ok]", rows("select fshowtype, fsubcomment from t_qcp_inspentry").toString());
        assertEquals("[q1|10|好]", rows("select fpkid, fentryid, fsubcomment from t_qcp_inspentry_l").toString());
        assertTrue(Fixture.load("qcbd_datamigrat", rec.getPkValue()).getBoolean("issuncess"));
        // The first entry of this system config is expected to hold "1" after success; the later
        // tests expect it to stay empty.
        assertEquals("1", Fixture.load("qcbd_sysconfig", 1552809990937469952L).getDynamicObjectCollection("entryentity")
                .get(0).getString("attrvalue"));
    }

    @Test
    void failedShardMarksRecordAndRollsBackPage() {
        DynamicObject rec = valRecord(oldInspection(), "");
        // 每片 1 行：第 1 片（分录 10）判定说明子查询多行而失败，第 2 片（分录 11）成功也不覆盖失败
        DynamicObject cfg = BusinessDataServiceHelper.load("qcbd_sysconfig", "id",
                new QFilter("number", "=", "repairedatacfg").toArray())[0];
        // Entry index 1 of the repair config is set to "1" to make each shard one row; the loaded
        // config must already have at least two entries.
        cfg.getDynamicObjectCollection("entryentity").get(1).set("attrvalue", "1");
        SaveServiceHelper.save(new DynamicObject[]{cfg});
        // Entry 11 adds a second shard, and the second judgement row on entry 10 makes its comment
        // lookup return more than one row.
        sql("INSERT INTO t_qcp_inspentry (fentryid, fid, frinsqty) VALUES (11, 1, 0);"
                + "INSERT INTO t_qcp_decisubentity VALUES (10, 2002, 'dup'), (11, 2003, 'ok')");

        assertFalse(DataMigratHelper.repairDatasVal("DataMigratTest", new Object[]{rec.getPkValue()}).isSuccess());
        rec = Fixture.load("qcbd_datamigrat", rec.getPkValue());
        assertFalse(rec.getBoolean("issuncess"));
        assertTrue(rec.getString("errdesc_tag").contains("fsubcomment"), rec.getString("errdesc_tag"));
        // The failed page leaves no measured-value rows, and both original item rows are still
        // present.
        assertEquals("[]", rows("select fdetailid from t_qcp_inspsubresrela").toString());
        assertEquals(2, rows("select fdetailid from t_qcp_inspsubresproj").size());
    }

    @Test
    void earlierFailedRecordLeavesResumePointOfLaterRecord() {
        DynamicObject rec = valRecord(oldInspection(), "");
        // Without a bill type this record fails, and it comes first in the call.
        DynamicObject noBillType = Fixture.save("qcbd_datamigrat", "number", "qcp_incominginspct", "isexeinspec", true);

        assertFalse(DataMigratHelper.repairDatasVal("DataMigratTest", new Object[]{noBillType.getPkValue(), rec.getPkValue()}).isSuccess());
        // The later record's success does not fill the config entries.
        assertTrue(Fixture.load("qcbd_sysconfig", 1552809990937469952L).getDynamicObjectCollection("entryentity").isEmpty());
    }

    @Test
    void testBillNosRepairsNamedBillsOnce() {
        DynamicObject rec = valRecord(oldInspection(), "IQC-1");
        // Removing the old header rows leaves only the named-bill path to find IQC-1.
        sql("DELETE FROM t_old_insp");

        assertTrue(DataMigratHelper.repairDatasVal("DataMigratTest", new Object[]{rec.getPkValue()}).isSuccess());
        // Two sample rows show the named bill was repaired, and the config entries stay empty.
        assertEquals(2, rows("select fdetailid from t_qcp_inspsubressamp").size());
        assertTrue(Fixture.load("qcbd_sysconfig", 1552809990937469952L).getDynamicObjectCollection("entryentity").isEmpty());
    }
}
