/*
 * Builds and runs upgrade SQL on the qmc route. insertSelect and batchUpdate assemble statements
 * as text, splicing in table and column names and binding only filter values as ? parameters,
 * which are collected in the order their placeholders appear. Both hand off to
 * excuteSqlNoTransaction, which turns any exception into a failed UpgradeResult and logs the SQL.
 * buildResult accumulates error text on a result, so one result can gather messages from several
 * steps.
 */
package kd.qmc.qcbd.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 升级（数据迁移）SQL 工具，路由 qmc；执行类方法不抛异常，以结果返回成败
 */
public class UpgradeSqlUtil {

    private static final Log logger = LogFactory.getLog(UpgradeSqlUtil.class);
    private static final DBRoute ROUTE = new DBRoute("qmc");

    /**
     * 设置结果成败并追加信息，返回同一结果
     */
    public static UpgradeResult buildResult(UpgradeResult result, Boolean success, String info) {
        // A null success counts as false.
        result.setSuccess(Boolean.TRUE.equals(success));
        String old = result.getErrorInfo() == null ? "" : result.getErrorInfo();
        // Info is appended with no separator, so "a" followed by "b" gives "ab".
        result.setErrorInfo(info == null ? old : old + info);
        if (info != null) {
            logger.info(info);
        }
        return result;
    }

    /**
     * 按字段从源表插入目标表：INSERT INTO target SELECT ... FROM src s WHERE 过滤条件；
     * 有父表时只取父表已有的行（按 parentPk 关联），目标表已有的主键跳过。主键与父表键总是一并复制。
     */
    public static UpgradeResult insertSelect(String className, String srcTable, String targetTable, String targetPk,
            List<String> fields, String parentTable, String parentPk, Map<String, Object> filters) {
        boolean hasPk = isCol(targetPk);
        // The parent condition needs both a parent table and a valid parent key.
        boolean hasParent = StringUtils.isNotBlank(parentTable) && isCol(parentPk);
        Map<String, String> cols = new LinkedHashMap<>(16);
        for (String field : fields) {
            // Columns are keyed by lower-case name, so names differing only in case are listed
            // once, with the last spelling in fields kept; the keys added below do not replace a
            // field already listed.
            cols.put(field.toLowerCase(), field);
        }
        if (hasPk) {
            cols.putIfAbsent(targetPk.toLowerCase(), targetPk);
        }
        if (hasParent) {
            cols.putIfAbsent(parentPk.toLowerCase(), parentPk);
        }
        if (cols.isEmpty()) {
            // With no columns there is nothing to insert, so success is returned without running
            // any SQL.
            return newResult(true, null);
        }
        // For example, fields a and b into t_x from t_y give "insert into t_x (a,b) select s.a,s.b
        // from t_y s where 1=1"; the 1=1 lets every later condition start with "and".
        StringBuilder sql = new StringBuilder("insert into ").append(targetTable).append(" (")
                .append(String.join(",", cols.values())).append(") select s.")
                .append(String.join(",s.", cols.values())).append(" from ").append(srcTable).append(" s where 1=1");
        List<Object> params = new ArrayList<>();
        where(sql, params, filters);
        if (hasParent) {
            sql.append(" and exists (select 1 from ").append(parentTable).append(" p where p.").append(parentPk)
                    .append(" = s.").append(parentPk).append(')');
        }
        // Rows whose key is already in the target are not inserted, so running the same copy twice
        // adds nothing the second time.
        if (hasPk) {
            sql.append(" and not exists (select 1 from ").append(targetTable).append(" t where t.").append(targetPk)
                    .append(" = s.").append(targetPk).append(')');
        }
        return excuteSqlNoTransaction(sql.toString(), ROUTE, params.toArray());
    }

    /**
     * 按主键把源表（经过滤）的字段值更新到目标表同主键的行
     */
    public static UpgradeResult batchUpdate(String className, List<String> fields, String srcTable,
            Map<String, Object> filters, String targetTable, String pkField) {
        if (fields.isEmpty()) {
            return newResult(true, null);
        }
        // The match clause ties a source row to the target row by key plus the filters; it is
        // reused in every set subquery and in the final exists.
        StringBuilder match = new StringBuilder(" from ").append(srcTable).append(" s where s.").append(pkField)
                .append(" = t.").append(pkField);
        List<Object> matchParams = new ArrayList<>();
        where(match, matchParams, filters);
        StringBuilder sql = new StringBuilder("update ").append(targetTable).append(" t set ");
        List<Object> params = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            sql.append(i > 0 ? "," : "").append(fields.get(i)).append(" = (select s.").append(fields.get(i)).append(match).append(')');
            // Each subquery repeats the filter placeholders, so their values are added once per
            // field and once more for the where clause; 2 fields with 1 filter give 3 bound
            // values.
            params.addAll(matchParams);
        }
        // The exists clause limits the update to target rows that have a matching source row, so
        // other rows are not set to null by the subqueries.
        sql.append(" where exists (select 1").append(match).append(')');
        params.addAll(matchParams);
        return excuteSqlNoTransaction(sql.toString(), ROUTE, params.toArray());
    }

    /**
     * 执行 "select selectFields from from tail"，tail 为 where 条件或连接条件
     */
    public static DataSet queryDataSet(String className, String selectFields, String from, String tail) {
        // tail follows the table text with no space added, so it should begin with one, as in "
        // where x = 1".
        return DB.queryDataSet(className, ROUTE, "select " + selectFields + " from " + from + tail);
    }

    /**
     * 执行 SQL（可含多条以 ; 分隔的语句），加入当前事务，不另开事务
     */
    public static UpgradeResult excuteSqlNoTransaction(String sql, DBRoute route, Object[] params) {
        try {
            DB.execute(route, sql, params);
            return newResult(true, null);
        } catch (Exception e) {
            logger.error(sql);
            return newResult(false, String.format(
                    ResManager.loadKDString("执行SQL失败：%s", "UpgradeSqlUtil_0", "qmc-qcbd-business"), e.getMessage()));
        }
    }

    /**
     * 按每行参数逐条执行同一 SQL
     */
    public static UpgradeResult excuteSqlBatchNoTransaction(String sql, DBRoute route, List<Object[]> params) {
        for (Object[] row : params) {
            UpgradeResult result = excuteSqlNoTransaction(sql, route, row);
            // Execution stops at the first failing row; rows already run are not undone here.
            if (!result.isSuccess()) {
                return result;
            }
        }
        return newResult(true, null);
    }

    private static UpgradeResult newResult(boolean success, String info) {
        return buildResult(new UpgradeResult(), success, info);
    }

    /** 键名有效（非空且不是文本 "null"） */
    private static boolean isCol(String name) {
        // The literal text "null" is rejected in any case, so "NULL" is rejected too.
        return StringUtils.isNotBlank(name) && !"null".equalsIgnoreCase(name);
    }

    private static void where(StringBuilder sql, List<Object> params, Map<String, Object> filters) {
        // Each filter adds an equality on the source alias s and binds its value; an empty map
        // adds nothing.
        for (Map.Entry<String, Object> filter : filters.entrySet()) {
            sql.append(" and s.").append(filter.getKey()).append(" = ?");
            params.add(filter.getValue());
        }
    }
}
