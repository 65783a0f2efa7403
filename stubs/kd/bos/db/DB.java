// Stand-in for the application platform (kd.bos): SQL access, on an in-memory H2 database.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.ListDataSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * 数据库访问：所有路由共用一个内存库，按实体元数据建表；事务中使用事务的连接。
 */
public class DB {

    private static final String URL = "jdbc:h2:mem:qmc;DB_CLOSE_DELAY=-1";
    private static Connection shared;

    /** 执行一条或多条（以 ; 分隔）语句；参数按各语句的占位符个数绑定。 */
    public static void execute(DBRoute route, String sql, Object[] params) {
        try {
            // The route is ignored here: every route reaches the one in-memory H2 database, or the
            // current transaction's connection, whereas on the platform the route picks the
            // database.
            Connection conn = connection();
            for (String statement : split(sql)) {
                try (PreparedStatement ps = conn.prepareStatement(statement)) {
                    int count = ps.getParameterMetaData().getParameterCount();
                    for (int i = 0; params != null && i < count && i < params.length; i++) {
                        ps.setObject(i + 1, param(params[i]));
                    }
                    ps.execute();
                }
            }
        } catch (SQLException e) {
            throw error(e, sql);
        }
    }

    /** 表的列名（大写），表不存在时为空。 */
    public static List<String> getColumnNames(DBRoute route, String table) {
        List<String> names = new ArrayList<>();
        // The route is ignored here as well, so every route sees the columns of the same in-memory
        // tables rather than those of the database the route names.
        try (ResultSet rs = connection().getMetaData().getColumns(null, "PUBLIC", table.toUpperCase(), null)) {
            while (rs.next()) {
                names.add(rs.getString("COLUMN_NAME"));
            }
        } catch (SQLException e) {
            throw error(e, table);
        }
        return names;
    }

    /** 查询，列名取小写的列标签。 */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        // Neither the algo key nor the route is used in this stub; the query always runs on the
        // shared in-memory database or the current transaction's connection.
        try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            ResultSetMetaData meta = rs.getMetaData();
            String[] columns = new String[meta.getColumnCount()];
            for (int i = 0; i < columns.length; i++) {
                columns[i] = meta.getColumnLabel(i + 1).toLowerCase();
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new ListDataSet(columns, rows);
        } catch (SQLException e) {
            throw error(e, sql);
        }
    }

    /** 测试钩子：删除全部表并按元数据重建。 */
    public static synchronized void reset() {
        try (Statement st = shared().createStatement()) {
            st.execute("DROP ALL OBJECTS");
            createTables(st);
        } catch (SQLException e) {
            throw error(e, "reset");
        }
    }

    /** 供 TX 开启独立事务的新连接（自动提交关闭）。 */
    public static Connection newConnection() {
        try {
            shared();
            Connection conn = DriverManager.getConnection(URL);
            conn.setAutoCommit(false);
            return conn;
        } catch (SQLException e) {
            throw error(e, URL);
        }
    }

    private static Connection connection() throws SQLException {
        Connection tx = TX.current();
        return tx != null ? tx : shared();
    }

    private static synchronized Connection shared() throws SQLException {
        if (shared == null) {
            shared = DriverManager.getConnection(URL);
            try (Statement st = shared.createStatement()) {
                createTables(st);
            }
        }
        return shared;
    }

    private static Object param(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }

    /** 按 ; 拆分语句（忽略引号内的 ;）。 */
    private static List<String> split(String sql) {
        List<String> list = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i <= sql.length(); i++) {
            if (i == sql.length() || (sql.charAt(i) == ';' && !quoted)) {
                String part = sql.substring(start, i).trim();
                if (!part.isEmpty()) {
                    list.add(part);
                }
                start = i + 1;
            } else if (sql.charAt(i) == '\'') {
                quoted = !quoted;
            }
        }
        return list;
    }

    private static KDException error(SQLException e, String sql) {
        return new KDException(e, new ErrorCode("db.error", e.getMessage() + " [" + sql + "]"));
    }

    private static void createTables(Statement st) throws SQLException {
        Map<String, Map<String, String>> tables = new LinkedHashMap<>();
        for (String number : EntityMetadataCache.getEntityNumbers()) {
            MainEntityType main = EntityMetadataCache.getDataEntityType(number);
            for (EntityType type : main.getAllEntities().values()) {
                addTables(tables, type, main);
            }
        }
        for (Map.Entry<String, Map<String, String>> table : tables.entrySet()) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table.getKey()).append(" (");
            for (Map.Entry<String, String> col : table.getValue().entrySet()) {
                sql.append(col.getKey()).append(' ').append(col.getValue()).append(',');
            }
            sql.setCharAt(sql.length() - 1, ')');
            st.execute(sql.toString());
        }
    }

    /** 一个实体（主表/分录/子分录）的表、分组表与多语言表的列。 */
    private static void addTables(Map<String, Map<String, String>> tables, EntityType type, MainEntityType main) {
        String table = type.getAlias();
        if (table == null || table.trim().isEmpty()) {
            return;
        }
        Map<String, String> keys = new LinkedHashMap<>();
        IDataEntityType parent = type.getParent();
        if (parent == null) {
            keys.put("fid", pkSql(main));
        } else if (parent.getParent() == null) {
            keys.put("fentryid", "BIGINT DEFAULT 0");
            keys.put("fid", pkSql(main));
            keys.put("fseq", "INT DEFAULT 0");
        } else {
            keys.put("fdetailid", "BIGINT DEFAULT 0");
            keys.put("fentryid", "BIGINT DEFAULT 0");
            keys.put("fseq", "INT DEFAULT 0");
        }
        String idColumn = keys.keySet().iterator().next();
        table(tables, table, keys);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty || "id".equals(p.getName()) || "seq".equals(p.getName())) {
                continue;
            }
            DynamicProperty prop = (DynamicProperty) p;
            String alias = prop.getAlias();
            if (alias == null || alias.trim().isEmpty()) {
                continue;
            }
            String column = alias.toLowerCase();
            String group = prop.getTableGroup();
            String target = group == null || group.trim().isEmpty() ? table : table + "_" + group;
            Map<String, String> cols = table(tables, target, keyOnly(idColumn, keys.get(idColumn)));
            cols.putIfAbsent(column, columnSql(prop));
            if (prop instanceof MuliLangTextProp) {
                Map<String, String> langKeys = new LinkedHashMap<>();
                langKeys.put("fpkid", "VARCHAR DEFAULT ' '");
                langKeys.put(idColumn, keys.get(idColumn));
                langKeys.put("flocaleid", "VARCHAR DEFAULT ' '");
                table(tables, table + "_l", langKeys).putIfAbsent(column, columnSql(prop));
            }
        }
    }

    private static Map<String, String> keyOnly(String column, String sql) {
        Map<String, String> keys = new LinkedHashMap<>();
        keys.put(column, sql);
        return keys;
    }

    private static Map<String, String> table(Map<String, Map<String, String>> tables, String name,
            Map<String, String> keys) {
        Map<String, String> cols = tables.computeIfAbsent(name.toLowerCase(), k -> new LinkedHashMap<>());
        for (Map.Entry<String, String> key : keys.entrySet()) {
            cols.putIfAbsent(key.getKey(), key.getValue());
        }
        return cols;
    }

    private static String pkSql(MainEntityType type) {
        IDataEntityProperty id = type.getProperties().get("id");
        return id instanceof DynamicProperty && "text".equals(((DynamicProperty) id).getFieldType())
                ? "VARCHAR DEFAULT ' '" : "BIGINT DEFAULT 0";
    }

    private static String columnSql(DynamicProperty prop) {
        String fieldType = prop.getFieldType();
        if ("ref".equals(fieldType)) {
            String ref = ((DynamicComplexProperty) prop).getRefEntity();
            return EntityMetadataCache.getEntityNumbers().contains(ref)
                    ? pkSql(EntityMetadataCache.getDataEntityType(ref)) : "BIGINT DEFAULT 0";
        }
        if ("long".equals(fieldType)) {
            return "BIGINT DEFAULT 0";
        }
        if ("int".equals(fieldType)) {
            return "INT DEFAULT 0";
        }
        if ("decimal".equals(fieldType)) {
            return "DECIMAL(23,10) DEFAULT 0";
        }
        if ("bool".equals(fieldType)) {
            return "CHAR(1) DEFAULT '0'";
        }
        if ("date".equals(fieldType)) {
            return "TIMESTAMP";
        }
        return "VARCHAR DEFAULT ' '";
    }
}
