/* Stand-in for the Kingdee Cosmic platform: DB. */
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.host.Database;

/** Raw SQL on the stand-in's one H2 database (the same rows the ORM reads and writes). */
public class DB {

    private static final Pattern IF_TABLE = Pattern.compile(
        "(?is)^IF\\s+NOT\\s+EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+KSQL_USERTABLES\\s+WHERE\\s+KSQL_TABNAME\\s*=\\s*'[^']*'\\s*\\)\\s*CREATE\\s+TABLE\\s+(.*)$");
    private static final Pattern IF_INDEX = Pattern.compile(
        "(?is)^IF\\s+NOT\\s+EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+KSQL_INDEXES\\s+WHERE\\s+KSQL_INDNAME\\s*=\\s*'[^']*'\\s*\\)\\s*CREATE\\s+(UNIQUE\\s+)?INDEX\\s+(.*)$");
    private static final Pattern ALTER_PK = Pattern.compile(
        "(?is)^EXEC\\s+P_ALTERPK\\s+'([^']*)'\\s*,\\s*'([^']*)'\\s*,\\s*'([^']*)'.*$");
    private static final Pattern DELETE_NO_FROM = Pattern.compile("(?is)^DELETE\\s+(?!FROM\\b)(\\w+)\\s+(WHERE\\b.*)$");
    private static final Pattern CREATE_LIKE = Pattern.compile("(?is)^CREATE\\s+TABLE\\s+(\\w+)\\s+LIKE\\s+(\\w+)$");
    private static final Pattern UPDATE_JOIN = Pattern.compile(
        "(?is)^UPDATE\\s+(\\w+)\\s+(\\w+)\\s+(?:INNER\\s+)?JOIN\\s+(\\w+)\\s+(\\w+)\\s+ON\\s+(.+?)\\s+SET\\s+(.+?)(?:\\s+WHERE\\s+(.*))?$");

    /**
     * The SQL as H2 runs it: without a trailing ';', with the KSQL forms the platform's SQL layer translates
     * (IF NOT EXISTS ... KSQL_USERTABLES/KSQL_INDEXES, EXEC P_ALTERPK, DELETE without FROM, UPDATE ... JOIN,
     * MySQL CREATE TABLE ... LIKE).
     */
    private static String clean(String sql) {
        String s = sql.trim();
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        if (s.startsWith("/*dialect*/")) {
            s = s.substring("/*dialect*/".length()).trim();
        }
        Matcher m = IF_TABLE.matcher(s);
        if (m.matches()) {
            return "CREATE TABLE IF NOT EXISTS " + m.group(1);
        }
        m = IF_INDEX.matcher(s);
        if (m.matches()) {
            return "CREATE " + (m.group(1) == null ? "" : "UNIQUE ") + "INDEX IF NOT EXISTS " + m.group(2);
        }
        m = ALTER_PK.matcher(s);
        if (m.matches()) {
            return "ALTER TABLE " + m.group(2) + " ADD CONSTRAINT IF NOT EXISTS " + m.group(1) + " PRIMARY KEY ("
                + m.group(3) + ")";
        }
        m = CREATE_LIKE.matcher(s);
        if (m.matches()) {
            return "CREATE TABLE " + m.group(1) + " AS SELECT * FROM " + m.group(2) + " WITH NO DATA";
        }
        m = DELETE_NO_FROM.matcher(s);
        if (m.matches()) {
            return "DELETE FROM " + m.group(1) + " " + m.group(2);
        }
        m = UPDATE_JOIN.matcher(s);
        if (m.matches()) {
            String from = " FROM " + m.group(3) + " " + m.group(4) + " WHERE " + m.group(5);
            StringBuilder sb = new StringBuilder("UPDATE ").append(m.group(1)).append(' ').append(m.group(2)).append(" SET ");
            boolean first = true;
            for (String a : splitTop(m.group(6))) {
                int eq = a.indexOf('=');
                String lhs = a.substring(0, eq).trim();
                if (lhs.startsWith(m.group(2) + ".")) {
                    lhs = lhs.substring(m.group(2).length() + 1);
                }
                sb.append(first ? "" : ", ").append(lhs).append(" = (SELECT ").append(a.substring(eq + 1).trim())
                    .append(from).append(')');
                first = false;
            }
            sb.append(" WHERE EXISTS (SELECT 1").append(from).append(')');
            if (m.group(7) != null) {
                sb.append(" AND (").append(m.group(7)).append(')');
            }
            return sb.toString();
        }
        return s;
    }

    private static List<String> splitTop(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    private static RuntimeException fail(SQLException e, String sql) {
        return new KDSqlException("SQL failed: " + e.getMessage() + " [" + sql + "]", e);
    }

    /** A SQL error (a RuntimeException, as the platform's). */
    public static class KDSqlException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        KDSqlException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(route, sql, params);
        return true;
    }

    public static boolean execute(DBRoute route, SqlBuilder sb) {
        return execute(route, sb.getSQL(), sb.getParams());
    }

    public static int update(DBRoute route, SqlBuilder sb) {
        return update(route, sb.getSQL(), sb.getParams());
    }

    public static <T> T query(DBRoute route, SqlBuilder sb, ResultSetHandler<T> handler) {
        return query(route, sb.getSQL(), sb.getParams(), handler);
    }

    public static int update(DBRoute route, String sql) {
        return update(route, sql, null);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        String s = clean(sql);
        try (PreparedStatement ps = Database.prepare(Database.connection(), s, params)) {
            ps.execute();
            return Math.max(ps.getUpdateCount(), 0);
        } catch (SQLException e) {
            throw fail(e, s);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        String s = clean(sql);
        if (paramsList == null || paramsList.isEmpty()) {
            return new int[0];
        }
        Connection c = Database.connection();
        try (PreparedStatement ps = c.prepareStatement(s)) {
            for (Object[] params : paramsList) {
                for (int i = 0; params != null && i < params.length; i++) {
                    ps.setObject(i + 1, Database.param(params[i]));
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw fail(e, s);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        String s = clean(sql);
        try (PreparedStatement ps = Database.prepare(Database.connection(), s, params);
             ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (SQLException e) {
            throw fail(e, s);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDSqlException(e.getMessage(), e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sb) {
        return queryDataSet(algoKey, route, sb.getSQL(), sb.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        String s = clean(sql);
        try (PreparedStatement ps = Database.prepare(Database.connection(), s, params);
             ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            Field[] fields = new Field[n];
            for (int i = 0; i < n; i++) {
                fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT), dataType(md.getColumnType(i + 1)));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] r = new Object[n];
                for (int i = 0; i < n; i++) {
                    r[i] = rs.getObject(i + 1);
                }
                rows.add(r);
            }
            return Algo.create(algoKey).createDataSet(rows, new RowMeta(fields));
        } catch (SQLException e) {
            throw fail(e, s);
        }
    }

    /** The DataSet type of a JDBC column type. */
    public static DataType dataType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return DataType.BigDecimalType;
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.DoubleType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.DATE:
                return DataType.DateType;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.TimestampType;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CLOB:
                return DataType.StringType;
            default:
                return DataType.AnyType;
        }
    }

    public static long genLongId(String tableName) {
        return Database.nextId();
    }

    public static long[] genLongIds(String tableName, int count) {
        return Database.nextIds(count);
    }

    public static long genGlobalLongId() {
        return Database.nextId();
    }

    public static long[] genGlobalLongIds(int count) {
        return Database.nextIds(count);
    }

    public static String genStringId(String tableName) {
        return String.valueOf(Database.nextId());
    }

    public static DBType getDBType(DBRoute route) {
        // This stub always gives MySQL, whatever the route, though its SQL runs on H2; the
        // platform gives the database type of the route.
        return DBType.MySQL;
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return query(route, "SELECT COUNT(*) FROM information_schema.tables WHERE LOWER(table_name) = ?",
            new Object[] {tableName.toLowerCase(Locale.ROOT)}, rs -> rs.next() && rs.getInt(1) > 0);
    }

    /** The columns of a table (lower case names). */
    public static List<FieldInfo> getFieldInfo(DBRoute route, String tableName) {
        String table = tableName.toLowerCase(Locale.ROOT);
        return query(route, "SELECT column_name, data_type FROM information_schema.columns WHERE LOWER(table_name) = COALESCE("
            + "(SELECT LOWER(synonym_for) FROM information_schema.synonyms WHERE LOWER(synonym_name) = ?), ?)"
            + " ORDER BY ordinal_position", new Object[] {table, table}, rs -> {
                List<FieldInfo> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(new FieldInfo(rs.getString(1).toLowerCase(Locale.ROOT), rs.getString(2)));
                }
                return list;
            });
    }
}
