/* Stand-in host: the ORM engine (entity queries, loads, saves, deletes on the H2 database). */
package kd.bos.host;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * Turns entity queries, loads, saves and deletes into SQL on H2. Q builds a FROM clause from the
 * header table t0 and adds one LEFT JOIN, named j1, j2 and so on, for each distinct path through
 * entries, multi-basedata tables or referenced basedata. resolve() maps a dotted path to a column,
 * and translate() rewrites paths inside free expressions but leaves quoted text, keywords and
 * function names as they are. Full loads first collect the matching header ids with queryIds(),
 * which also records the matching entry row ids for each joined entry. They then read headers and
 * nested children 500 keys at a time and keep only those entry rows. save() inserts or updates
 * each header depending on a COUNT on its key, gives new rows ids from Database.nextId(), rewrites
 * multi-basedata rows and deletes entry rows that are no longer present. save() and delete open a
 * transaction only when none is current.
 */
public final class Orm {

    private Orm() {
    }

    // ================================================================== query compilation

    /** A resolved column: its SQL and the property (null for expressions). */
    static final class Col {
        final String sql;
        final IDataEntityProperty prop;
        final Class<?> type;

        Col(String sql, IDataEntityProperty prop, Class<?> type) {
            this.sql = sql;
            this.prop = prop;
            this.type = type;
        }
    }

    /** The FROM clause of a query on an entity, with the joins its property paths need. */
    static final class Q {
        final MainEntityType main;
        final StringBuilder from = new StringBuilder();
        final Map<String, String> joins = new LinkedHashMap<>();
        final List<String> entrySeqs = new ArrayList<>();
        /** entry name -> its primary key column in the query, for the entries joined so far. */
        final Map<String, String> entryPks = new LinkedHashMap<>();
        int n;

        Q(MainEntityType main) {
            this.main = main;
            from.append(main.getAlias()).append(" t0");
        }

        String join(String key, String table, String joinCol, String onExpr, EntityType joined) {
            String k = key.toLowerCase(Locale.ROOT);
            String a = joins.get(k);
            if (a == null) {
                a = "j" + (++n);
                joins.put(k, a);
                from.append(" LEFT JOIN ").append(table).append(' ').append(a).append(" ON ").append(a).append('.')
                    .append(joinCol).append(" = ").append(onExpr);
                if (joined instanceof EntryType) {
                    entryPks.putIfAbsent(joined.getName(), a + "." + joined.getPkColumn());
                    entrySeqs.add(a + "." + ((EntryType) joined).getSeqColumn());
                    entrySeqs.add(a + "." + joined.getPkColumn());
                }
            }
            return a;
        }

        /** The column of a property path (null when the text is not a path of this entity). */
        Col resolve(String path) {
            List<String> segs = new ArrayList<>(Arrays.asList(path.trim().split("\\.")));
            EntityType cur = main;
            String alias = "t0";
            String prefix = "";
            for (int i = 0; i < segs.size(); i++) {
                String seg = segs.get(i);
                boolean last = i == segs.size() - 1;
                IDataEntityProperty p = cur.getProperty(seg);
                if (p == null) {
                    if (i == 0 && !last && seg.equalsIgnoreCase(main.getName())) {
                        continue;
                    }
                    if (last && seg.toLowerCase(Locale.ROOT).endsWith("_id")) {
                        IDataEntityProperty base = cur.getProperty(seg.substring(0, seg.length() - 3));
                        if (base instanceof BasedataProp) {
                            return new Col(alias + "." + base.getAlias(), base, refIdType((BasedataProp) base));
                        }
                    }
                    return null;
                }
                if (p == cur.getPrimaryKey()) {
                    return last ? new Col(alias + "." + cur.getPkColumn(), p, p.getPropertyType()) : null;
                }
                if (p instanceof MulBasedataProp) {
                    MulBasedataProp mp = (MulBasedataProp) p;
                    EntityType it = (EntityType) mp.getItemType();
                    String a = join(prefix + seg, mp.getTableName(), "fid", alias + "." + cur.getPkColumn(), it);
                    if (last) {
                        return new Col(a + ".fbasedataid", p, Long.class);
                    }
                    String next = segs.get(i + 1);
                    if (it.getProperty(next) == null && !"fbasedataid_id".equalsIgnoreCase(next)
                        && !"pkid".equalsIgnoreCase(next)) {
                        segs.add(i + 1, "fbasedataid");
                    }
                    cur = it;
                    alias = a;
                    prefix = prefix + seg + ".";
                    continue;
                }
                if (p instanceof DynamicCollectionProperty) {
                    DynamicObjectType itemType = ((DynamicCollectionProperty) p).getItemType();
                    if (!(itemType instanceof EntryType)) {
                        return null;
                    }
                    EntryType et = (EntryType) itemType;
                    String a = join(prefix + seg, et.getAlias(), et.getParentColumn(), alias + "." + cur.getPkColumn(), et);
                    if (last) {
                        return new Col(a + "." + et.getPkColumn(), et.getPrimaryKey(), Long.class);
                    }
                    cur = et;
                    alias = a;
                    prefix = prefix + seg + ".";
                    continue;
                }
                if (p instanceof BasedataProp) {
                    BasedataProp bp = (BasedataProp) p;
                    String colExpr = alias + "." + bp.getAlias();
                    if (last || (i + 1 == segs.size() - 1 && "id".equalsIgnoreCase(segs.get(i + 1)))) {
                        return new Col(colExpr, bp, refIdType(bp));
                    }
                    DynamicObjectType ct = Metadata.entityType(bp.getBaseEntityId());
                    if (!(ct instanceof MainEntityType)) {
                        return null;
                    }
                    MainEntityType ref = (MainEntityType) ct;
                    Database.ensureTables(ref.getName());
                    alias = join(prefix + seg, ref.getAlias(), ref.getPkColumn(), colExpr, ref);
                    cur = ref;
                    prefix = prefix + seg + ".";
                    continue;
                }
                if (!last) {
                    return null;
                }
                return new Col(alias + "." + p.getAlias(), p, p.getPropertyType());
            }
            return null;
        }

        private static final Set<String> KEYWORDS = new LinkedHashSet<>(Arrays.asList("and", "or", "not", "null",
            "is", "in", "like", "case", "when", "then", "else", "end", "as", "between", "exists", "true", "false",
            "distinct", "asc", "desc", "escape"));

        /** An expression with property paths replaced by their columns ("==" becomes "="). */
        String translate(String expr) {
            StringBuilder sb = new StringBuilder();
            int i = 0;
            int len = expr.length();
            while (i < len) {
                char c = expr.charAt(i);
                if (c == '\'') {
                    int j = i + 1;
                    while (j < len) {
                        if (expr.charAt(j) == '\'') {
                            if (j + 1 < len && expr.charAt(j + 1) == '\'') {
                                j += 2;
                                continue;
                            }
                            break;
                        }
                        j++;
                    }
                    sb.append(expr, i, Math.min(j + 1, len));
                    i = j + 1;
                } else if (Character.isLetter(c) || c == '_') {
                    int j = i;
                    while (j < len && (Character.isLetterOrDigit(expr.charAt(j)) || expr.charAt(j) == '_'
                        || expr.charAt(j) == '.')) {
                        j++;
                    }
                    String word = expr.substring(i, j);
                    int k = j;
                    while (k < len && expr.charAt(k) == ' ') {
                        k++;
                    }
                    boolean func = k < len && expr.charAt(k) == '(';
                    if (func || KEYWORDS.contains(word.toLowerCase(Locale.ROOT))) {
                        sb.append(word);
                    } else {
                        Col col = resolve(word);
                        sb.append(col != null ? col.sql : word);
                    }
                    i = j;
                } else if (c == '=' && i + 1 < len && expr.charAt(i + 1) == '=') {
                    sb.append('=');
                    i += 2;
                } else {
                    sb.append(c);
                    i++;
                }
            }
            return sb.toString();
        }

        /** The SQL of a filter (its nested filters joined left to right). */
        String where(QFilter f, List<Object> params) {
            String s = self(f, params);
            for (QFilter.QFilterNest nest : f.getNests(false)) {
                s = "(" + s + " " + nest.getOp() + " " + where(nest.getFilter(), params) + ")";
            }
            return s;
        }

        private String self(QFilter f, List<Object> params) {
            if (f.getExpression() != null) {
                params.addAll(Arrays.asList(f.getParams()));
                return "(" + translate(f.getExpression()) + ")";
            }
            String prop = f.getProperty();
            String cp = f.getCP() == null ? "=" : f.getCP().trim().toLowerCase(Locale.ROOT);
            Object v = f.getValue();
            if (QCP.ftlike.equals(cp) && prop != null && prop.indexOf(',') > 0) {
                StringBuilder sb = new StringBuilder("(");
                for (String p : prop.split(",")) {
                    if (sb.length() > 1) {
                        sb.append(" OR ");
                    }
                    sb.append(self(new QFilter(p.trim(), cp, v), params));
                }
                return sb.append(')').toString();
            }
            Col col = prop == null ? null : resolve(prop);
            String left = col != null ? col.sql : translate(String.valueOf(prop));
            IDataEntityProperty lp = col == null ? null : col.prop;
            if (f.isExpressValue() && v != null) {
                Col rc = resolve(v.toString());
                return left + " " + sqlOp(cp) + " " + (rc != null ? rc.sql : translate(v.toString()));
            }
            switch (cp) {
                case "=":
                case "==":
                    if (v == null) {
                        return left + " IS NULL";
                    }
                    params.add(conv(v, lp));
                    return left + " = ?";
                case "!=":
                case "<>":
                    if (v == null) {
                        return left + " IS NOT NULL";
                    }
                    params.add(conv(v, lp));
                    return left + " <> ?";
                case ">":
                case ">=":
                case "<":
                case "<=":
                    params.add(conv(v, lp));
                    return left + " " + cp + " ?";
                case "in":
                case "not in": {
                    List<Object> vals = QFilter.values(v);
                    if (vals.isEmpty()) {
                        return "in".equals(cp) ? "1 = 0" : "1 = 1";
                    }
                    StringBuilder sb = new StringBuilder(left).append("in".equals(cp) ? " IN (" : " NOT IN (");
                    for (int i = 0; i < vals.size(); i++) {
                        sb.append(i == 0 ? "?" : ",?");
                        params.add(conv(vals.get(i), lp));
                    }
                    return sb.append(')').toString();
                }
                case "like":
                case "not like":
                    params.add(v == null ? null : v.toString());
                    return left + ("like".equals(cp) ? " LIKE ?" : " NOT LIKE ?");
                case "ftlike":
                    params.add("%" + v + "%");
                    return left + " LIKE ?";
                case "is null":
                    return left + " IS NULL";
                case "is not null":
                    return left + " IS NOT NULL";
                default:
                    params.add(conv(v, lp));
                    return left + " " + cp + " ?";
            }
        }

        private static String sqlOp(String cp) {
            return "==".equals(cp) ? "=" : "!=".equals(cp) ? "<>" : cp;
        }
    }

    private static Class<?> refIdType(BasedataProp bp) {
        try {
            DynamicObjectType ct = bp.getComplexType();
            if (ct != null && ct.getPrimaryKey() != null && ct.getPrimaryKey().getPropertyType() == String.class) {
                return String.class;
            }
        } catch (RuntimeException e) {
            // no metadata for the referenced entity
        }
        return Long.class;
    }

    /** A filter value as a JDBC parameter for a property (booleans '1'/'0', objects by id). */
    private static Object conv(Object v, IDataEntityProperty p) {
        if (p instanceof BooleanProp && v != null && !(v instanceof Boolean)) {
            String s = v.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s) ? "1" : "0";
        }
        return Database.param(v);
    }

    private static MainEntityType type(String entity) {
        MainEntityType t = kd.bos.entity.EntityMetadataCache.getDataEntityType(entity);
        Database.ensureTables(t.getName());
        return t;
    }

    /** Splits a list at top-level commas. */
    static List<String> splitTop(String text) {
        List<String> parts = new ArrayList<>();
        if (text == null) {
            return parts;
        }
        int depth = 0;
        boolean quote = false;
        StringBuilder cur = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '\'') {
                quote = !quote;
            } else if (!quote && c == '(') {
                depth++;
            } else if (!quote && c == ')') {
                depth--;
            } else if (!quote && depth == 0 && c == ',') {
                if (cur.toString().trim().length() > 0) {
                    parts.add(cur.toString().trim());
                }
                cur.setLength(0);
                continue;
            }
            cur.append(c);
        }
        if (cur.toString().trim().length() > 0) {
            parts.add(cur.toString().trim());
        }
        return parts;
    }

    private static String whereSql(Q q, QFilter[] filters, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f == null) {
                    continue;
                }
                sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(q.where(f, params));
            }
        }
        return sb.toString();
    }

    private static String orderSql(Q q, String orderBy) {
        List<String> items = new ArrayList<>();
        for (String item : splitTop(orderBy)) {
            String[] w = item.trim().split("\\s+");
            String dir = "";
            String expr = item.trim();
            if (w.length >= 2 && ("asc".equalsIgnoreCase(w[w.length - 1]) || "desc".equalsIgnoreCase(w[w.length - 1]))) {
                dir = " " + w[w.length - 1].toUpperCase(Locale.ROOT);
                expr = expr.substring(0, expr.length() - w[w.length - 1].length()).trim();
            }
            Col c = q.resolve(expr);
            items.add((c != null ? c.sql : q.translate(expr)) + dir);
        }
        return String.join(", ", items);
    }

    // ================================================================== queries (flat rows)

    /** The result of a flat query: column keys, Java types and rows. */
    public static final class Rows {
        public final String entity;
        public final List<String> keys = new ArrayList<>();
        public final List<Class<?>> types = new ArrayList<>();
        public final List<IDataEntityProperty> props = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();

        Rows(String entity) {
            this.entity = entity;
        }
    }

    /** Runs "select fields from entity where filters order by ... limit top" (top <= 0: all rows). */
    public static Rows queryRows(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType t = type(entity);
        Q q = new Q(t);
        Rows r = new Rows(entity);
        List<String> cols = new ArrayList<>();
        for (String item : splitTop(selectFields)) {
            String expr = item;
            String key = item;
            int as = indexOfAs(item);
            if (as > 0) {
                expr = item.substring(0, as).trim();
                key = item.substring(as + 4).trim();
            } else if (item.matches("[\\w.]+\\s+\\w+")) {
                String[] w = item.split("\\s+");
                expr = w[0];
                key = w[1];
            }
            Col c = q.resolve(expr);
            if (c != null) {
                cols.add(c.sql);
                r.types.add(c.type);
                r.props.add(c.prop);
            } else {
                cols.add(q.translate(expr));
                r.types.add(null);
                r.props.add(null);
            }
            r.keys.add(key);
        }
        if (cols.isEmpty()) {
            throw new IllegalArgumentException("no select fields for " + entity);
        }
        List<Object> params = new ArrayList<>();
        String where = whereSql(q, filters, params);
        String order = orderBy == null || orderBy.trim().isEmpty() ? null : orderSql(q, orderBy);
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < cols.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(cols.get(i)).append(" AS c").append(i);
        }
        sql.append(" FROM ").append(q.from).append(where);
        List<String> ord = new ArrayList<>();
        if (order != null) {
            ord.add(order);
        }
        if (!isAggregate(cols)) {
            ord.add("t0." + t.getPkColumn());
            ord.addAll(q.entrySeqs);
        }
        if (!ord.isEmpty()) {
            sql.append(" ORDER BY ").append(String.join(", ", ord));
        }
        if (top > 0) {
            sql.append(" LIMIT ").append(top);
        }
        try (PreparedStatement ps = Database.prepare(Database.connection(), sql.toString(), params.toArray());
             ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 0; i < cols.size(); i++) {
                if (r.types.get(i) == null) {
                    r.types.set(i, javaType(DB.dataType(md.getColumnType(i + 1))));
                }
            }
            while (rs.next()) {
                Object[] row = new Object[cols.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = value(rs.getObject(i + 1), r.types.get(i), r.props.get(i));
                }
                r.rows.add(row);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("query of " + entity + " failed: " + e.getMessage() + " [" + sql + "]", e);
        }
        return r;
    }

    private static boolean isAggregate(List<String> cols) {
        for (String c : cols) {
            String l = c.toLowerCase(Locale.ROOT).replace(" ", "");
            if (l.startsWith("sum(") || l.startsWith("count(") || l.startsWith("max(") || l.startsWith("min(")
                || l.startsWith("avg(")) {
                return true;
            }
        }
        return false;
    }

    private static int indexOfAs(String item) {
        String l = item.toLowerCase(Locale.ROOT);
        int depth = 0;
        for (int i = 0; i + 4 <= l.length(); i++) {
            char c = l.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (depth == 0 && Character.isWhitespace(c) && l.startsWith("as", i + 1) && i + 3 < l.length()
                && Character.isWhitespace(l.charAt(i + 3))) {
                return i;
            }
        }
        return -1;
    }

    private static Class<?> javaType(DataType dt) {
        if (dt == DataType.LongType) {
            return Long.class;
        }
        if (dt == DataType.IntegerType) {
            return Integer.class;
        }
        if (dt == DataType.BigDecimalType) {
            return BigDecimal.class;
        }
        if (dt == DataType.BooleanType) {
            return Boolean.class;
        }
        if (dt == DataType.StringType) {
            return String.class;
        }
        if (dt == DataType.DateType || dt == DataType.TimestampType) {
            return Date.class;
        }
        return Object.class;
    }

    /** A JDBC value as the Java value of a property type. */
    private static Object value(Object v, Class<?> type, IDataEntityProperty p) {
        if (p instanceof BooleanProp || type == Boolean.class) {
            if (v == null) {
                return Boolean.FALSE;
            }
            String s = v.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (v == null) {
            return null;
        }
        if (type == String.class || (type != null && ILocaleString.class.isAssignableFrom(type))) {
            return v.toString();
        }
        if (type == Object.class || type == null) {
            return v;
        }
        return DynamicSimpleProperty.convert(type, v);
    }

    private static DataType dataType(Class<?> type, IDataEntityProperty p) {
        if (p instanceof DateProp) {
            return DataType.DateType;
        }
        if (p instanceof DateTimeProp) {
            return DataType.TimestampType;
        }
        if (type == Long.class) {
            return DataType.LongType;
        }
        if (type == Integer.class) {
            return DataType.IntegerType;
        }
        if (type == BigDecimal.class) {
            return DataType.BigDecimalType;
        }
        if (type == Boolean.class) {
            return DataType.BooleanType;
        }
        if (type == String.class || (type != null && ILocaleString.class.isAssignableFrom(type))) {
            return DataType.StringType;
        }
        if (type != null && Date.class.isAssignableFrom(type)) {
            return DataType.TimestampType;
        }
        return DataType.AnyType;
    }

    /** Flat query rows as DynamicObjects keyed by the select keys (aliases or paths). */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy,
                                                int top) {
        Rows r = queryRows(entity, selectFields, filters, orderBy, top);
        DynamicObjectType t = new DynamicObjectType(entity);
        int[] index = new int[r.keys.size()];
        Map<String, Integer> seen = new HashMap<>();
        for (int i = 0; i < r.keys.size(); i++) {
            String k = r.keys.get(i);
            Integer prev = seen.get(k.toLowerCase(Locale.ROOT));
            if (prev != null) {
                index[i] = -1;
                continue;
            }
            seen.put(k.toLowerCase(Locale.ROOT), i);
            Class<?> jt = r.types.get(i);
            if (jt != null && ILocaleString.class.isAssignableFrom(jt)) {
                jt = String.class;
            }
            t.registerSimpleProperty(k, jt == null ? Object.class : jt, null);
            index[i] = i;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(t, null);
        for (Object[] row : r.rows) {
            DynamicObject o = new DynamicObject(t);
            for (int i = 0; i < row.length; i++) {
                if (index[i] >= 0) {
                    o.set(r.keys.get(i), row[i]);
                }
            }
            o.getDataEntityState().setFromDatabase(true);
            o.getDataEntityState().setDirty(false);
            rows.add(o);
        }
        return rows;
    }

    /** Flat query rows as a DataSet. */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
                                       String orderBy, int top) {
        Rows r = queryRows(entity, selectFields, filters, orderBy, top);
        Field[] fields = new Field[r.keys.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(r.keys.get(i), dataType(r.types.get(i), r.props.get(i)));
        }
        return Algo.create(algoKey).createDataSet(r.rows, new RowMeta(fields));
    }

    // ================================================================== ids

    /** The primary keys of the entities matching the filters (distinct, in order). */
    public static List<Object> queryIds(String entity, QFilter[] filters, String orderBy, int top) {
        return queryIds(entity, filters, orderBy, top, null);
    }

    /**
     * The primary keys of the entities matching the filters; when entryRows is given, it receives for each entry
     * the filter reaches the ids of the entry rows that match (the platform then loads only those rows).
     */
    static List<Object> queryIds(String entity, QFilter[] filters, String orderBy, int top,
                                 Map<String, Set<Object>> entryRows) {
        MainEntityType t = type(entity);
        Q q = new Q(t);
        List<Object> params = new ArrayList<>();
        String where = whereSql(q, filters, params);
        List<String> entryNames = new ArrayList<>(q.entryPks.keySet());
        List<String> entryCols = new ArrayList<>(q.entryPks.values());
        String order = orderBy == null || orderBy.trim().isEmpty() ? null : orderSql(q, orderBy);
        StringBuilder sql = new StringBuilder("SELECT t0.").append(t.getPkColumn());
        for (String c : entryCols) {
            sql.append(", ").append(c);
        }
        if (order != null) {
            sql.append(", ").append(order.replaceAll("(?i) (ASC|DESC)", ""));
        }
        sql.append(" FROM ").append(q.from).append(where).append(" ORDER BY ")
            .append(order == null ? "" : order + ", ").append("t0.").append(t.getPkColumn());
        LinkedHashSet<Object> ids = new LinkedHashSet<>();
        for (Object[] row : Database.rows(sql.toString(), params.toArray())) {
            Object id = normId(row[0]);
            if (top > 0 && ids.size() >= top && !ids.contains(id)) {
                break;
            }
            ids.add(id);
            if (entryRows != null) {
                for (int i = 0; i < entryNames.size(); i++) {
                    Set<Object> set = entryRows.computeIfAbsent(entryNames.get(i), k -> new java.util.HashSet<>());
                    if (row[i + 1] != null) {
                        set.add(normId(row[i + 1]));
                    }
                }
            }
        }
        return new ArrayList<>(ids);
    }

    private static Object normId(Object id) {
        if (id instanceof Number && !(id instanceof BigDecimal && ((BigDecimal) id).scale() > 0)) {
            return ((Number) id).longValue();
        }
        return id;
    }

    private static boolean emptyId(Object id) {
        return id == null || (id instanceof Number && ((Number) id).longValue() == 0L)
            || id.toString().trim().isEmpty();
    }

    // ================================================================== loads (full objects)

    /** Full objects of the given ids (entries, sub-entries, multi-basedata included), in the ids' order. */
    public static List<DynamicObject> loadByIds(MainEntityType t, List<?> ids) {
        return loadByIds(t, ids, null, null);
    }

    /** As loadByIds; a selector ("billno, status ...") marks which header properties a later save writes back. */
    public static List<DynamicObject> loadByIds(MainEntityType t, List<?> ids, String selectProperties) {
        return loadByIds(t, ids, null, selectProperties);
    }

    static List<DynamicObject> loadByIds(MainEntityType t, List<?> ids, Map<String, Set<Object>> entryRows,
                                         String selectProperties) {
        Set<String> selected = selected(t, selectProperties);
        Database.ensureTables(t.getName());
        Map<Object, DynamicObject> byId = new HashMap<>();
        List<Object> keys = new ArrayList<>();
        for (Object id : ids) {
            if (id instanceof DynamicObject) {
                id = ((DynamicObject) id).getPkValue();
            }
            if (id != null) {
                keys.add(pkParam(t, id));
            }
        }
        for (Map<String, Object> row : select(t.getAlias(), t.getPkColumn(), keys, null)) {
            DynamicObject o = new DynamicObject(t);
            fill(o, t, row);
            byId.put(normId(o.getPkValue()), o);
        }
        loadChildren(t, new ArrayList<>(byId.values()), entryRows);
        List<DynamicObject> list = new ArrayList<>();
        for (Object id : keys) {
            DynamicObject o = byId.get(normId(id));
            if (o != null) {
                o.markLoaded(selected);
                list.add(o);
            }
        }
        return list;
    }

    private static Object pkParam(EntityType t, Object id) {
        IDataEntityProperty pk = t.getPrimaryKey();
        if (pk != null && pk.getPropertyType() == String.class) {
            return id.toString();
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        String s = id.toString().trim();
        return s.matches("-?\\d+") ? (Object) Long.valueOf(s) : s;
    }

    /** Full objects matching filters; when a filter is on entry fields, only the matching entry rows come. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
        return load(entity, null, filters, orderBy, top);
    }

    /**
     * Objects matching filters. All their values are read; the selector only marks which header properties a
     * later save writes back (with those set since), as the platform saves only what a narrowed load read.
     */
    public static List<DynamicObject> load(String entity, String selectProperties, QFilter[] filters, String orderBy,
                                           int top) {
        MainEntityType t = type(entity);
        Map<String, Set<Object>> entryRows = new HashMap<>();
        List<Object> ids = queryIds(entity, filters, orderBy, top, entryRows);
        return loadByIds(t, ids, entryRows, selectProperties);
    }

    /** The header properties a selector names (null: all, for no selector or "*"). */
    private static Set<String> selected(MainEntityType t, String selectProperties) {
        if (selectProperties == null || selectProperties.trim().isEmpty()) {
            return null;
        }
        Set<String> names = new java.util.HashSet<>();
        names.add("id");
        for (String item : splitTop(selectProperties)) {
            String expr = item.trim();
            int as = indexOfAs(expr);
            if (as > 0) {
                expr = expr.substring(0, as).trim();
            }
            if ("*".equals(expr)) {
                return null;
            }
            String head = expr.split("[.\\s]")[0];
            IDataEntityProperty p = t.getProperty(head);
            if (p != null) {
                names.add(p.getName());
            } else if (head.toLowerCase(Locale.ROOT).endsWith("_id")) {
                IDataEntityProperty b = t.getProperty(head.substring(0, head.length() - 3));
                if (b != null) {
                    names.add(b.getName());
                }
            }
        }
        return names;
    }

    /** A referenced object (a basedata value) by id, or null. */
    public static DynamicObject loadReference(String entity, Object id) {
        MainEntityType t = Metadata.entityType(entity);
        if (t == null || emptyId(id)) {
            return null;
        }
        try {
            List<DynamicObject> list = loadByIds(t, java.util.Collections.singletonList(id));
            return list.isEmpty() ? null : list.get(0);
        } catch (RuntimeException e) {
            // an id of the wrong kind (a number given for a text key...): no such object
            return null;
        }
    }

    private static List<Map<String, Object>> select(String table, String keyCol, List<Object> keys, String order) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (int from = 0; from < keys.size(); from += 500) {
            List<Object> part = keys.subList(from, Math.min(keys.size(), from + 500));
            StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table).append(" WHERE ").append(keyCol)
                .append(" IN (");
            for (int i = 0; i < part.size(); i++) {
                sql.append(i == 0 ? "?" : ",?");
            }
            sql.append(')');
            if (order != null) {
                sql.append(" ORDER BY ").append(order);
            }
            try (PreparedStatement ps = Database.prepare(Database.connection(), sql.toString(), part.toArray());
                 ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                    }
                    result.add(row);
                }
            } catch (SQLException e) {
                throw new IllegalStateException("load from " + table + " failed: " + e.getMessage(), e);
            }
        }
        return result;
    }

    private static void fill(DynamicObject o, EntityType t, Map<String, Object> row) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty || p.isDbIgnore()) {
                continue;
            }
            String col = p == t.getPrimaryKey() ? t.getPkColumn() : p.getAlias();
            if (col == null || !row.containsKey(col.toLowerCase(Locale.ROOT))) {
                continue;
            }
            Object v = row.get(col.toLowerCase(Locale.ROOT));
            if (p instanceof BasedataProp) {
                if (!emptyId(v)) {
                    o.set(p, normId(v));
                }
            } else {
                o.set(p, value(v, p.getPropertyType(), p));
            }
        }
    }

    private static void loadChildren(EntityType owner, List<DynamicObject> owners, Map<String, Set<Object>> only) {
        if (owners.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject o : owners) {
            byId.put(normId(o.getPkValue()), o);
        }
        List<Object> ownerIds = new ArrayList<>(byId.keySet());
        for (IDataEntityProperty p : owner.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                continue;
            }
            DynamicObjectType it = ((DynamicCollectionProperty) p).getItemType();
            if (p instanceof MulBasedataProp) {
                for (Map<String, Object> row : select(((MulBasedataProp) p).getTableName(), "fid", ownerIds, "fpkid")) {
                    DynamicObject parent = byId.get(normId(row.get("fid")));
                    if (parent == null) {
                        continue;
                    }
                    DynamicObject r = new DynamicObject(it);
                    r.set("pkid", normId(row.get("fpkid")));
                    Object bd = row.get("fbasedataid");
                    if (!emptyId(bd)) {
                        r.set("fbasedataid", normId(bd));
                    }
                    r.setParent(parent);
                    r.markLoaded(null);
                    parent.getDynamicObjectCollection(p.getName()).add(r);
                }
            } else if (it instanceof EntryType) {
                EntryType et = (EntryType) it;
                List<DynamicObject> rows = new ArrayList<>();
                for (Map<String, Object> row : select(et.getAlias(), et.getParentColumn(), ownerIds,
                    et.getParentColumn() + ", " + et.getSeqColumn() + ", " + et.getPkColumn())) {
                    DynamicObject parent = byId.get(normId(row.get(et.getParentColumn().toLowerCase(Locale.ROOT))));
                    if (parent == null) {
                        continue;
                    }
                    Set<Object> allowed = only == null ? null : only.get(et.getName());
                    if (allowed != null
                        && !allowed.contains(normId(row.get(et.getPkColumn().toLowerCase(Locale.ROOT))))) {
                        continue;
                    }
                    DynamicObject r = new DynamicObject(et);
                    fill(r, et, row);
                    r.setParent(parent);
                    r.markLoaded(null);
                    parent.getDynamicObjectCollection(p.getName()).add(r);
                    rows.add(r);
                }
                for (DynamicObject o : owners) {
                    Set<Object> ids = new java.util.HashSet<>();
                    for (DynamicObject r : o.getDynamicObjectCollection(p.getName())) {
                        ids.add(normId(r.getPkValue()));
                    }
                    o.getDynamicObjectCollection(p.getName()).setLoadedIds(ids);
                }
                loadChildren(et, rows, only);
            }
        }
    }

    // ================================================================== save

    /** Saves objects (insert or update, entries rewritten); new ones get ids. Runs in a transaction. */
    public static DynamicObject[] save(DynamicObject[] objects) {
        if (objects == null || objects.length == 0) {
            return new DynamicObject[0];
        }
        Database.Tx own = Database.currentTx() == null ? Database.begin(true) : null;
        boolean ok = false;
        try {
            for (DynamicObject o : objects) {
                if (o != null) {
                    saveMain(o);
                }
            }
            ok = true;
        } finally {
            if (own != null) {
                Database.end(own, ok);
            }
        }
        return objects;
    }

    private static void saveMain(DynamicObject o) {
        if (!(o.getDataEntityType() instanceof MainEntityType)) {
            throw new IllegalArgumentException("cannot save an object of " + o.getDataEntityType().getName()
                + " (not an entity of the metadata)");
        }
        MainEntityType t = (MainEntityType) o.getDataEntityType();
        Database.ensureTables(t.getName());
        Object pk = o.getPkValue();
        if (emptyId(pk)) {
            pk = newId(t);
            o.setPkValue(pk);
        }
        pk = pkParam(t, pk);
        List<Object[]> exists = Database.rows("SELECT COUNT(*) FROM " + t.getAlias() + " WHERE " + t.getPkColumn()
            + " = ?", new Object[] {pk});
        boolean update = ((Number) exists.get(0)[0]).longValue() > 0;
        writeRow(t, o, pk, null, null, update);
        saveChildren(t, o, pk);
        o.markLoaded(update ? o.getLoadedProperties() : null);
    }

    private static Object newId(EntityType t) {
        IDataEntityProperty pk = t.getPrimaryKey();
        long id = Database.nextId();
        return pk != null && pk.getPropertyType() == String.class ? (Object) String.valueOf(id) : (Object) id;
    }

    private static void writeRow(EntityType t, DynamicObject o, Object pk, String parentCol, Object[] extra,
                                 boolean update) {
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        if (extra != null) {
            for (int i = 0; i < extra.length; i += 2) {
                cols.add((String) extra[i]);
                vals.add(extra[i + 1]);
            }
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty || p.isDbIgnore() || p == t.getPrimaryKey()
                || p.getAlias() == null || p.getAlias().isEmpty()) {
                continue;
            }
            if (t instanceof EntryType && "seq".equals(p.getName())) {
                continue;
            }
            if (update && o.getLoadedProperties() != null && !o.getLoadedProperties().contains(p.getName())
                && !o.getChangedProperties().contains(p.getName())) {
                continue;
            }
            cols.add(p.getAlias());
            vals.add(dbValue(o, p));
        }
        String sql;
        if (update) {
            StringBuilder sb = new StringBuilder("UPDATE ").append(t.getAlias()).append(" SET ");
            for (int i = 0; i < cols.size(); i++) {
                sb.append(i == 0 ? "" : ", ").append(cols.get(i)).append(" = ?");
            }
            sb.append(" WHERE ").append(t.getPkColumn()).append(" = ?");
            vals.add(pk);
            sql = sb.toString();
            if (cols.isEmpty()) {
                return;
            }
        } else {
            StringBuilder sb = new StringBuilder("INSERT INTO ").append(t.getAlias()).append(" (").append(t.getPkColumn());
            for (String c : cols) {
                sb.append(", ").append(c);
            }
            sb.append(") VALUES (?");
            for (int i = 0; i < cols.size(); i++) {
                sb.append(", ?");
            }
            sql = sb.append(')').toString();
            vals.add(0, pk);
        }
        Database.update(sql, vals.toArray());
    }

    private static Object dbValue(DynamicObject o, IDataEntityProperty p) {
        if (p instanceof BasedataProp) {
            Object id = o.getRefId(p);
            if (emptyId(id)) {
                return refIdType((BasedataProp) p) == String.class ? "" : (Object) 0L;
            }
            return normId(id);
        }
        Object v = o.peek(p);
        if (p instanceof BooleanProp) {
            return v != null && Boolean.TRUE.equals(DynamicSimpleProperty.convert(Boolean.class, v)) ? "1" : "0";
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v == null) {
            Class<?> type = p.getPropertyType();
            if (type == BigDecimal.class) {
                return BigDecimal.ZERO;
            }
            if (type == Long.class || type == Integer.class) {
                return 0;
            }
            return null;
        }
        if (p.getPropertyType() == String.class && !(v instanceof String)) {
            return v.toString();
        }
        return Database.param(v);
    }

    /**
     * Writes the rows of the object's entries: rows present are updated or inserted; rows read from the database
     * and since removed are deleted (for an object not read from the database: every other row of the owner).
     * Multi-basedata rows are rewritten.
     */
    private static void saveChildren(EntityType owner, DynamicObject o, Object ownerPk) {
        for (IDataEntityProperty p : owner.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                continue;
            }
            DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
            if (rows == null) {
                continue;
            }
            if (p instanceof MulBasedataProp) {
                deleteIn(((MulBasedataProp) p).getTableName(), "fid", java.util.Collections.singletonList(ownerPk));
                for (DynamicObject r : rows) {
                    Object rid = r.getPkValue();
                    if (emptyId(rid)) {
                        rid = Database.nextId();
                        r.set("pkid", rid);
                    }
                    Object bd = r.getRefId(r.getDynamicObjectType().getProperty("fbasedataid"));
                    Database.update("INSERT INTO " + ((MulBasedataProp) p).getTableName()
                        + " (fpkid, fid, fbasedataid) VALUES (?, ?, ?)", new Object[] {rid, ownerPk, emptyId(bd) ? 0L : normId(bd)});
                }
                continue;
            }
            DynamicObjectType it = ((DynamicCollectionProperty) p).getItemType();
            if (!(it instanceof EntryType)) {
                continue;
            }
            EntryType et = (EntryType) it;
            Set<Object> existing = new java.util.HashSet<>();
            for (Map<String, Object> row : select(et.getAlias(), et.getParentColumn(),
                java.util.Collections.singletonList(ownerPk), null)) {
                existing.add(normId(row.get(et.getPkColumn().toLowerCase(Locale.ROOT))));
            }
            Set<Object> present = new java.util.HashSet<>();
            for (DynamicObject r : rows) {
                if (!emptyId(r.getPkValue())) {
                    present.add(normId(r.getPkValue()));
                }
            }
            Set<Object> gone = new java.util.HashSet<>(rows.getLoadedIds() != null ? rows.getLoadedIds() : existing);
            gone.removeAll(present);
            gone.retainAll(existing);
            if (!gone.isEmpty()) {
                List<Object> goneIds = new ArrayList<>();
                for (Object g : gone) {
                    goneIds.add(pkParam(et, g));
                }
                deleteChildRows(et, goneIds);
                deleteIn(et.getAlias(), et.getPkColumn(), goneIds);
            }
            int seq = 0;
            for (DynamicObject r : rows) {
                seq++;
                Object rid = r.getPkValue();
                if (emptyId(rid)) {
                    rid = newId(et);
                    r.setPkValue(rid);
                }
                if (r.containsProperty("seq")) {
                    r.set("seq", seq);
                }
                Object key = pkParam(et, rid);
                writeRow(et, r, key, et.getParentColumn(),
                    new Object[] {et.getParentColumn(), ownerPk, et.getSeqColumn(), seq}, existing.contains(normId(rid)));
                saveChildren(et, r, key);
                r.markLoaded(null);
            }
            Set<Object> now = new java.util.HashSet<>();
            for (DynamicObject r : rows) {
                now.add(normId(r.getPkValue()));
            }
            rows.setLoadedIds(now);
        }
    }

    // ================================================================== delete

    private static void deleteChildRows(EntityType owner, List<Object> ownerIds) {
        if (ownerIds.isEmpty()) {
            return;
        }
        for (IDataEntityProperty p : owner.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                continue;
            }
            if (p instanceof MulBasedataProp) {
                deleteIn(((MulBasedataProp) p).getTableName(), "fid", ownerIds);
                continue;
            }
            DynamicObjectType it = ((DynamicCollectionProperty) p).getItemType();
            if (!(it instanceof EntryType)) {
                continue;
            }
            EntryType et = (EntryType) it;
            List<Object> childIds = new ArrayList<>();
            for (Map<String, Object> row : select(et.getAlias(), et.getParentColumn(), ownerIds, null)) {
                childIds.add(normId(row.get(et.getPkColumn().toLowerCase(Locale.ROOT))));
            }
            deleteChildRows(et, childIds);
            deleteIn(et.getAlias(), et.getParentColumn(), ownerIds);
        }
    }

    private static int deleteIn(String table, String col, List<Object> keys) {
        int n = 0;
        for (int from = 0; from < keys.size(); from += 500) {
            List<Object> part = keys.subList(from, Math.min(keys.size(), from + 500));
            StringBuilder sql = new StringBuilder("DELETE FROM ").append(table).append(" WHERE ").append(col).append(" IN (");
            for (int i = 0; i < part.size(); i++) {
                sql.append(i == 0 ? "?" : ",?");
            }
            n += Database.update(sql.append(')').toString(), part.toArray());
        }
        return n;
    }

    /** Deletes the objects of the given ids (with their entries); returns how many headers went. */
    public static int deleteByIds(MainEntityType t, List<?> ids) {
        Database.ensureTables(t.getName());
        List<Object> keys = new ArrayList<>();
        for (Object id : ids) {
            if (id != null) {
                keys.add(pkParam(t, id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id));
            }
        }
        if (keys.isEmpty()) {
            return 0;
        }
        Database.Tx own = Database.currentTx() == null ? Database.begin(true) : null;
        boolean ok = false;
        try {
            deleteChildRows(t, keys);
            int n = deleteIn(t.getAlias(), t.getPkColumn(), keys);
            ok = true;
            return n;
        } finally {
            if (own != null) {
                Database.end(own, ok);
            }
        }
    }

    public static int delete(String entity, QFilter[] filters) {
        MainEntityType t = type(entity);
        return deleteByIds(t, queryIds(entity, filters, null, -1));
    }
}
