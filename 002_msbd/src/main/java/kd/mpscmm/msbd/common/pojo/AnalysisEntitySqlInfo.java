/*
 * Builds a replayable SQL script for one entity record. It reads the entity's metadata for the
 * main table and database route, runs a select on that table by fid plus any extra selects passed
 * in, and turns each returned row into a DELETE followed by an INSERT. InsertSqlHandler renders
 * every column through toSqlLiteral. The script and a statement count come back in a map.
 */
package kd.mpscmm.msbd.common.pojo;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 生成一条实体数据的预置（INSERT）SQL 脚本
 * 主表按实体的表名、主键 fid 取数；sqlSelect 可另给查询语句（分号分隔，每条语句的 ? 为数据主键），
 * 例如分录表 "select * from t_xx_entry where fid = ?"，其结果同样生成 INSERT 语句。
 */
public class AnalysisEntitySqlInfo {

    /**
     * Captures the first table name after "from", case-insensitively. A select without a match is
     * skipped, and the captured name is the table that the DELETE and INSERT statements target.
     */
    private static final Pattern FROM_TABLE = Pattern.compile("\\bfrom\\s+([A-Za-z0-9_]+)", Pattern.CASE_INSENSITIVE);

    private final String entityId;

    private final String pkId;

    private final String sqlSelect;

    private AnalysisEntitySqlInfo(String entityId, String pkId, String sqlSelect) {
        this.entityId = entityId;
        this.pkId = pkId;
        this.sqlSelect = sqlSelect;
    }

    public static AnalysisEntitySqlInfo getInstance(String entityId, String pkId, String sqlSelect) {
        return new AnalysisEntitySqlInfo(entityId, pkId, sqlSelect);
    }

    /**
     * 解析数据，返回 key "sql" 为 INSERT 脚本；数据不存在时返回空 Map
     */
    public Map<String, Object> analysisMetaSqlInfo() {
        Map<String, Object> result = new HashMap<>(4);
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityId);
        if (entityType == null) {
            return result;
        }
        DBRoute route = DBRoute.of(entityType.getDBRouteKey());
        // A numeric id is bound as a Long and anything else as the raw string; for example, "1001"
        // binds 1001L while "abc" binds "abc".
        Object pk = toPkValue(pkId);
        List<String> selects = new ArrayList<>(4);
        // The main table comes first, so its statements lead the script. The entity alias serves
        // as the table name.
        selects.add("select * from " + entityType.getAlias() + " where fid = ?");
        if (sqlSelect != null) {
            // Blank pieces from the split, such as the one after a trailing semicolon, are
            // dropped.
            for (String select : sqlSelect.split(";")) {
                if (!select.trim().isEmpty()) {
                    selects.add(select.trim());
                }
            }
        }
        StringBuilder sql = new StringBuilder();
        int rowCount = 0;
        for (String select : selects) {
            Matcher matcher = FROM_TABLE.matcher(select);
            if (!matcher.find()) {
                continue;
            }
            String table = matcher.group(1);
            // A select containing a '?' gets the record key as its single parameter, and one
            // without a '?' runs unbound.
            Object[] params = select.indexOf('?') >= 0 ? new Object[] {pk} : new Object[0];
            List<String> inserts = DB.query(route, select, params, new InsertSqlHandler(table));
            if (inserts != null) {
                for (String insert : inserts) {
                    sql.append(insert).append('\n');
                }
                // Each source row adds two statements, so one main row plus three entry rows gives
                // a rowcount of 8.
                rowCount += inserts.size();
            }
        }
        // With no statements the map stays empty, which is how a missing record shows up to the
        // caller.
        if (rowCount > 0) {
            result.put("sql", sql.toString());
            result.put("rowcount", rowCount);
        }
        return result;
    }

    private static Object toPkValue(String pkId) {
        try {
            return Long.valueOf(pkId);
        } catch (NumberFormatException e) {
            return pkId;
        }
    }

    /**
     * Non-decimal numbers print as is and BigDecimal prints without exponent notation, so 1E+3
     * becomes 1000. Booleans print as '1' or '0', and dates as a JDBC timestamp escape. Anything
     * else becomes a quoted string with single quotes doubled, so O'Neil becomes 'O''Neil'.
     */
    private static String toSqlLiteral(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number && !(value instanceof BigDecimal)) {
            return value.toString();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "'1'" : "'0'";
        }
        if (value instanceof Date) {
            return "{ts '" + new Timestamp(((Date) value).getTime()) + "'}";
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }

    private static class InsertSqlHandler implements ResultSetHandler<List<String>> {

        private final String table;

        InsertSqlHandler(String table) {
            this.table = table;
        }

        @Override
        public List<String> handle(ResultSet rs) throws SQLException {
            List<String> inserts = new ArrayList<>(4);
            ResultSetMetaData meta = rs.getMetaData();
            int count = meta.getColumnCount();
            while (rs.next()) {
                StringBuilder columns = new StringBuilder();
                StringBuilder values = new StringBuilder();
                for (int i = 1; i <= count; i++) {
                    if (i > 1) {
                        columns.append(", ");
                        values.append(", ");
                    }
                    // Column labels are lower-cased with the root locale, so the output does not
                    // depend on the server's default locale.
                    columns.append(meta.getColumnLabel(i).toLowerCase(Locale.ROOT));
                    values.append(toSqlLiteral(rs.getObject(i)));
                }
                String tableName = table.toLowerCase(Locale.ROOT);
                // The DELETE keys on the first column, taken as the row key, and its value goes
                // through the same literal formatting as the INSERT values.
                Object pk = count > 0 ? rs.getObject(1) : null;
                inserts.add("DELETE FROM " + tableName + " WHERE " + meta.getColumnLabel(1).toLowerCase(Locale.ROOT)
                    + " = " + toSqlLiteral(pk) + ";");
                inserts.add("INSERT INTO " + tableName + " (" + columns + ") VALUES (" + values + ");");
            }
            return inserts;
        }
    }
}
