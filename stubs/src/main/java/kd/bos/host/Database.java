/* Stand-in host: the one H2 in-memory database of the process, its connections and transactions. */
package kd.bos.host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.TimeProp;

/**
 * One H2 database per process (jdbc:h2:mem:msbd, MySQL mode). Tables come from the metadata (all of it on the
 * first use, and any entity met later). Each thread has its own connections; TX pushes transaction contexts.
 */
public final class Database {

    public static final String URL =
        "jdbc:h2:mem:msbd;DB_CLOSE_DELAY=-1;MODE=MySQL;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE"
            + ";DEFAULT_LOCK_TIMEOUT=3000;NON_KEYWORDS=VALUE";

    private static final long FIRST_ID = 100_000_000_000_001L;
    private static final AtomicLong IDS = new AtomicLong(FIRST_ID);

    /** table (lower case) -> its columns (lower case). */
    private static final Map<String, Set<String>> TABLES = new HashMap<>();
    private static final Set<String> DONE_ENTITIES = new HashSet<>();
    private static volatile boolean initialised;
    private static Connection keeper;

    /** A transaction context of a thread. */
    public static final class Tx {
        final Connection conn;
        final boolean transactional;
        boolean rollbackOnly;

        Tx(Connection conn, boolean transactional) {
            this.conn = conn;
            this.transactional = transactional;
        }

        public Connection getConnection() {
            return conn;
        }

        public boolean isTransactional() {
            return transactional;
        }

        public void markRollback() {
            rollbackOnly = true;
        }

        public boolean isRollbackOnly() {
            return rollbackOnly;
        }
    }

    private static final ThreadLocal<Deque<Tx>> STACK = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<Connection> AUTO = new ThreadLocal<>();

    private Database() {
    }

    // ------------------------------------------------------------------ connections

    private static Connection open() {
        try {
            Class.forName("org.h2.Driver");
            return DriverManager.getConnection(URL, "sa", "");
        } catch (ClassNotFoundException | SQLException e) {
            throw new IllegalStateException("cannot open the database: " + e.getMessage(), e);
        }
    }

    private static void init() {
        if (initialised) {
            return;
        }
        synchronized (Database.class) {
            if (initialised) {
                return;
            }
            keeper = open();
            initialised = true;
            for (String key : Metadata.allKeys()) {
                try {
                    ensureTables(key);
                } catch (RuntimeException e) {
                    System.err.println("[stand-in] tables of " + key + " not made: " + e.getMessage());
                }
            }
        }
    }

    /** The connection the current thread works on (its innermost transaction, else an auto-commit one). */
    public static Connection connection() {
        init();
        Deque<Tx> st = STACK.get();
        if (!st.isEmpty()) {
            return st.peek().conn;
        }
        Connection c = AUTO.get();
        try {
            if (c == null || c.isClosed()) {
                c = open();
                AUTO.set(c);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return c;
    }

    /** Closes the thread's auto-commit connection (a job's worker thread, when its job has ended). */
    public static void closeThreadConnection() {
        Connection c = AUTO.get();
        AUTO.remove();
        try {
            if (c != null) {
                c.close();
            }
        } catch (SQLException e) {
            // closed
        }
    }

    /** The innermost transaction of the thread, or null. */
    public static Tx currentTx() {
        Deque<Tx> st = STACK.get();
        for (Tx t : st) {
            return t.transactional ? t : null;
        }
        return null;
    }

    /** Starts a transaction context (transactional) or a context without transaction. */
    public static Tx begin(boolean transactional) {
        init();
        Connection c = open();
        try {
            c.setAutoCommit(!transactional);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        Tx t = new Tx(c, transactional);
        STACK.get().push(t);
        return t;
    }

    /** Ends a context: commits (or rolls back when marked) and closes its connection. */
    public static void end(Tx t, boolean commit) {
        Deque<Tx> st = STACK.get();
        st.remove(t);
        try {
            if (t.transactional && !t.conn.isClosed()) {
                if (commit && !t.rollbackOnly) {
                    t.conn.commit();
                } else {
                    t.conn.rollback();
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            try {
                t.conn.close();
            } catch (SQLException e) {
                // closed
            }
        }
    }

    /** Commits the context's work so far. */
    public static void commit(Tx t) {
        try {
            if (t.transactional) {
                if (t.rollbackOnly) {
                    t.conn.rollback();
                } else {
                    t.conn.commit();
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ ids

    public static long nextId() {
        return IDS.getAndIncrement();
    }

    public static long[] nextIds(int count) {
        long first = IDS.getAndAdd(Math.max(count, 0));
        long[] ids = new long[Math.max(count, 0)];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = first + i;
        }
        return ids;
    }

    // ------------------------------------------------------------------ tables

    /** Makes the tables of an entity (and its entries, multi-basedata) if not there yet. */
    public static void ensureTables(String entityKey) {
        init();
        synchronized (Database.class) {
            if (DONE_ENTITIES.contains(entityKey)) {
                return;
            }
            MainEntityType t = Metadata.entityType(entityKey);
            if (t == null) {
                return;
            }
            DONE_ENTITIES.add(entityKey);
            try (Statement st = keeper.createStatement()) {
                makeTable(st, t, null);
                com.alibaba.fastjson.JSONObject views = t.getJson() == null ? null : t.getJson().getJSONObject("views");
                if (views != null) {
                    for (String view : views.keySet()) {
                        st.execute("CREATE OR REPLACE VIEW " + view + " AS " + views.getString(view));
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException("tables of " + entityKey + ": " + e.getMessage(), e);
            }
        }
    }

    private static void makeTable(Statement st, EntityType t, EntityType owner) throws SQLException {
        List<String[]> cols = new ArrayList<>();
        IDataEntityProperty pk = t.getPrimaryKey();
        boolean stringPk = pk != null && pk.getPropertyType() == String.class;
        cols.add(new String[] {t.getPkColumn(), stringPk ? "VARCHAR(100) NOT NULL PRIMARY KEY" : "BIGINT NOT NULL PRIMARY KEY"});
        if (t instanceof EntryType) {
            boolean stringOwner = owner != null && owner.getPrimaryKey() != null
                && owner.getPrimaryKey().getPropertyType() == String.class;
            cols.add(new String[] {((EntryType) t).getParentColumn(), stringOwner ? "VARCHAR(100) DEFAULT ''" : "BIGINT DEFAULT 0"});
            cols.add(new String[] {((EntryType) t).getSeqColumn(), "INT DEFAULT 0"});
        } else if (owner != null) {
            cols.add(new String[] {"fid", "BIGINT DEFAULT 0"});
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p == pk || p.isDbIgnore() || "seq".equals(p.getName()) && t instanceof EntryType) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType it = ((DynamicCollectionProperty) p).getItemType();
                if (it instanceof EntityType) {
                    makeTable(st, (EntityType) it, t);
                }
                continue;
            }
            if (p.getAlias() == null || p.getAlias().isEmpty()) {
                continue;
            }
            cols.add(new String[] {p.getAlias(), columnType(p)});
        }
        String table = t.getAlias().toLowerCase(Locale.ROOT);
        Set<String> have = TABLES.get(table);
        if (have == null) {
            StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
            Set<String> names = new HashSet<>();
            for (String[] c : cols) {
                if (names.add(c[0].toLowerCase(Locale.ROOT))) {
                    if (names.size() > 1) {
                        sb.append(", ");
                    }
                    sb.append(c[0]).append(' ').append(c[1]);
                }
            }
            st.execute(sb.append(')').toString());
            TABLES.put(table, names);
            for (IDataEntityProperty p : t.getProperties()) {
                String group = p.getTableGroup();
                if (group != null && !group.isEmpty() && TABLES.putIfAbsent(table + "_" + group, names) == null) {
                    st.execute("CREATE SYNONYM IF NOT EXISTS " + table + "_" + group + " FOR " + table);
                }
            }
        } else {
            for (String[] c : cols) {
                if (have.add(c[0].toLowerCase(Locale.ROOT))) {
                    st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + c[0] + " "
                        + c[1].replace(" NOT NULL PRIMARY KEY", ""));
                }
            }
        }
    }

    private static String columnType(IDataEntityProperty p) {
        if (p instanceof BasedataProp) {
            DynamicObjectType ct = null;
            try {
                ct = ((BasedataProp) p).getComplexType();
            } catch (RuntimeException e) {
                // referenced entity without metadata: a long id
            }
            if (ct != null && ct.getPrimaryKey() != null && ct.getPrimaryKey().getPropertyType() == String.class) {
                return "VARCHAR(100) DEFAULT ''";
            }
            return "BIGINT DEFAULT 0";
        }
        if (p instanceof BooleanProp) {
            return "CHAR(1) DEFAULT '0'";
        }
        if (p instanceof DecimalProp) {
            return "DECIMAL(38,10) DEFAULT 0";
        }
        if (p instanceof IntegerProp || p instanceof TimeProp) {
            return "INT DEFAULT 0";
        }
        if (p instanceof LongProp || p instanceof BigIntProp) {
            return "BIGINT DEFAULT 0";
        }
        if (p instanceof DateTimeProp) {
            return "TIMESTAMP";
        }
        if (p instanceof MulBasedataProp) {
            return "VARCHAR";
        }
        return "VARCHAR";
    }

    /** Whether a table is known (made from metadata). */
    public static boolean hasTable(String table) {
        init();
        synchronized (Database.class) {
            return TABLES.containsKey(table.toLowerCase(Locale.ROOT));
        }
    }

    // ------------------------------------------------------------------ statements

    /** A JDBC parameter value for a Java value (booleans as '1'/'0', dates as timestamps). */
    public static Object param(Object v) {
        if (v instanceof kd.bos.dataentity.SqlParameter) {
            v = ((kd.bos.dataentity.SqlParameter) v).getValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Timestamp || v instanceof java.sql.Date) {
            return v;
        }
        if (v instanceof Date) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
            return ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue();
        }
        if (v instanceof kd.bos.dataentity.entity.ILocaleString) {
            return ((kd.bos.dataentity.entity.ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof BigDecimal || v instanceof Number || v instanceof String || v == null) {
            return v;
        }
        return v.toString();
    }

    public static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, param(params[i]));
            }
        }
        return ps;
    }

    /** Runs an update statement on the current connection; returns the row count. */
    public static int update(String sql, Object[] params) {
        try (PreparedStatement ps = prepare(connection(), sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Runs a query on the current connection; rows as Object[] (JDBC values). */
    public static List<Object[]> rows(String sql, Object[] params) {
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement ps = prepare(connection(), sql, params); ResultSet rs = ps.executeQuery()) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] r = new Object[n];
                for (int i = 0; i < n; i++) {
                    r[i] = rs.getObject(i + 1);
                }
                rows.add(r);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage() + " [" + sql + "]", e);
        }
        return rows;
    }

    // ------------------------------------------------------------------ clear

    /** Drops all data of all tables (the schema stays) and restarts the id sequence. Tests use it. */
    public static void clear() {
        init();
        synchronized (Database.class) {
            try (Statement st = keeper.createStatement()) {
                List<String> tables = new ArrayList<>();
                try (ResultSet rs = st.executeQuery(
                    "SELECT table_name FROM information_schema.tables WHERE table_schema = 'public'"
                        + " AND table_type = 'BASE TABLE'")) {
                    while (rs.next()) {
                        tables.add(rs.getString(1));
                    }
                }
                for (String t : tables) {
                    st.execute("DELETE FROM \"" + t + "\"");
                }
            } catch (SQLException e) {
                throw new IllegalStateException("clear failed: " + e.getMessage(), e);
            }
            IDS.set(FIRST_ID);
        }
    }
}
