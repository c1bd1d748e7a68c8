/* Stand-in host: the in-memory DataSet (rows of Object[] with a RowMeta) and its group-by and join builders. */
package kd.bos.host;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Rows in memory. Reading (hasNext/next, for-each) moves a cursor; every other operation works on the rows
 * not yet read and leaves this set as it is, returning a new set.
 */
public class AlgoDataSet implements DataSet {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;
    private boolean closed;

    public AlgoDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** Converts a value to a column type; Any/Null columns keep the value. */
    public static Object convert(DataType type, Object v) {
        if (v == null || type == null || type == DataType.AnyType || type == DataType.NullType) {
            return v;
        }
        try {
            return type.convert(v);
        } catch (RuntimeException e) {
            return v;
        }
    }

    private List<Object[]> rest() {
        return rows.subList(pos, rows.size());
    }

    /** The rows not yet read, as value arrays (shared, do not change them). */
    public List<Object[]> rowValues() {
        return Collections.unmodifiableList(rest());
    }

    // ---------------------------------------------------------------- reading

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException("DataSet has no more rows");
        }
        return new AlgoRow(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return AlgoDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return AlgoDataSet.this.next();
            }
        };
    }

    /**
     * In this stub, close only sets a flag that reading and the other operations never check; the
     * platform's DataSet releases its underlying resources on close.
     */
    @Override
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public List<Row> toList() {
        List<Row> out = new ArrayList<>();
        while (hasNext()) {
            out.add(next());
        }
        return out;
    }

    @Override
    public DataSet copy() {
        return new AlgoDataSet(meta, new ArrayList<>(rest()));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(Arrays.toString(meta.getFieldNames()));
        for (Object[] r : rest()) {
            sb.append('\n').append(Arrays.toString(r));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- expressions on rows

    /** Parses an expression and checks its fields exist in the meta. */
    static AlgoExpr bind(String text, RowMeta meta) {
        AlgoExpr e = AlgoExpr.parse(text);
        for (String v : e.getVars()) {
            if (meta.getFieldIndex(v, false) < 0) {
                throw new AlgoException("Unknown field '" + v + "' in expression '" + text + "'; fields: "
                        + Arrays.toString(meta.getFieldNames()));
            }
        }
        return e;
    }

    static Function<String, Object> values(RowMeta meta, Object[] r) {
        return name -> r[meta.getFieldIndex(name)];
    }

    static Function<String, DataType> types(RowMeta meta) {
        return name -> meta.getField(name).getDataType();
    }

    private static final class Col {
        final AlgoExpr expr;
        final Field field;
        final int direct;

        Col(AlgoExpr expr, Field field, int direct) {
            this.expr = expr;
            this.field = field;
            this.direct = direct;
        }

        Object value(RowMeta meta, Object[] r) {
            return direct >= 0 ? r[direct] : AlgoDataSet.convert(field.getDataType(), expr.eval(values(meta, r)));
        }
    }

    private static Col column(String item, RowMeta meta) {
        String[] ea = AlgoExpr.splitAlias(item);
        AlgoExpr e = bind(ea[0], meta);
        String f = e.fieldName();
        if (f != null) {
            int idx = meta.getFieldIndex(f);
            Field src = meta.getField(idx);
            return new Col(e, new Field(ea[1] != null ? ea[1] : src.getAlias(), src.getDataType()), idx);
        }
        return new Col(e, new Field(ea[1] != null ? ea[1] : ea[0], e.type(types(meta))), -1);
    }

    private DataSet project(List<Col> cols) {
        Field[] fs = new Field[cols.size()];
        for (int i = 0; i < fs.length; i++) {
            fs[i] = cols.get(i).field;
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            Object[] v = new Object[fs.length];
            for (int i = 0; i < fs.length; i++) {
                v[i] = cols.get(i).value(meta, r);
            }
            out.add(v);
        }
        return new AlgoDataSet(new RowMeta(fs), out);
    }

    // ---------------------------------------------------------------- operations

    @Override
    public DataSet select(String fields) {
        return select(AlgoExpr.splitTop(fields).toArray(new String[0]));
    }

    @Override
    public DataSet select(String[] fields) {
        List<Col> cols = new ArrayList<>();
        for (String item : fields) {
            for (String one : AlgoExpr.splitTop(item)) {
                cols.add(column(one, meta));
            }
        }
        return project(cols);
    }

    @Override
    public DataSet filter(String expr) {
        return filter(expr, null);
    }

    @Override
    public DataSet filter(String expr, Map<String, Object> params) {
        AlgoExpr e = AlgoExpr.parse(expr);
        for (String v : e.getVars()) {
            if (meta.getFieldIndex(v, false) < 0 && (params == null || !params.containsKey(v))) {
                throw new AlgoException("Unknown field '" + v + "' in expression '" + expr + "'; fields: "
                        + Arrays.toString(meta.getFieldNames()));
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            Object t = e.eval(name -> {
                int i = meta.getFieldIndex(name, false);
                return i >= 0 ? r[i] : params.get(name);
            });
            if (AlgoExpr.truth(t)) {
                out.add(r);
            }
        }
        return new AlgoDataSet(meta, out);
    }

    @Override
    public DataSet where(String expr) {
        return filter(expr);
    }

    @Override
    public DataSet addField(String expr, String alias) {
        return addFields(new String[] {expr}, new String[] {alias});
    }

    @Override
    public DataSet addFields(String[] exprs, String[] aliases) {
        if (exprs.length != aliases.length) {
            throw new AlgoException("addFields: " + exprs.length + " expressions but " + aliases.length + " aliases");
        }
        List<Col> cols = new ArrayList<>();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            cols.add(new Col(null, meta.getField(i), i));
        }
        for (int i = 0; i < exprs.length; i++) {
            AlgoExpr e = bind(exprs[i], meta);
            String f = e.fieldName();
            DataType t = f != null ? meta.getField(f).getDataType() : e.type(types(meta));
            cols.add(new Col(e, new Field(aliases[i], t), -1));
        }
        return project(cols);
    }

    @Override
    public DataSet addNullField(String... fields) {
        List<Col> cols = new ArrayList<>();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            cols.add(new Col(null, meta.getField(i), i));
        }
        for (String f : fields) {
            cols.add(new Col(AlgoExpr.parse("null"), new Field(f, DataType.AnyType), -1));
        }
        return project(cols);
    }

    @Override
    public DataSet removeFields(String... fields) {
        Set<String> drop = new HashSet<>();
        for (String f : fields) {
            meta.getFieldIndex(f);
            drop.add(f.trim().toLowerCase(Locale.ROOT));
        }
        List<Col> cols = new ArrayList<>();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            if (!drop.contains(meta.getField(i).getAlias().toLowerCase(Locale.ROOT))) {
                cols.add(new Col(null, meta.getField(i), i));
            }
        }
        return project(cols);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        List<AlgoExpr> keys = new ArrayList<>();
        List<Boolean> desc = new ArrayList<>();
        for (String item : fields) {
            if (item == null) {
                continue;
            }
            for (String one : AlgoExpr.splitTop(item)) {
                String s = one.trim();
                String low = s.toLowerCase(Locale.ROOT);
                boolean d = false;
                if (low.endsWith(" desc")) {
                    d = true;
                    s = s.substring(0, s.length() - 5).trim();
                } else if (low.endsWith(" asc")) {
                    s = s.substring(0, s.length() - 4).trim();
                }
                keys.add(bind(s, meta));
                desc.add(d);
            }
        }
        List<Object[]> out = new ArrayList<>(rest());
        Comparator<Object[]> cmp = (a, b) -> {
            for (int i = 0; i < keys.size(); i++) {
                int c = AlgoExpr.compareNullsFirst(keys.get(i).eval(values(meta, a)), keys.get(i).eval(values(meta, b)));
                if (c != 0) {
                    return desc.get(i) ? -c : c;
                }
            }
            return 0;
        };
        out.sort(cmp);
        return new AlgoDataSet(meta, out);
    }

    @Override
    public DataSet union(DataSet other) {
        return union(new DataSet[] {other});
    }

    @Override
    public DataSet union(DataSet... others) {
        Field[] fs = meta.getFields();
        for (int i = 0; i < fs.length; i++) {
            fs[i] = fs[i].copy();
        }
        List<Object[]> out = new ArrayList<>(rest());
        for (DataSet o : others) {
            RowMeta om = o.getRowMeta();
            if (om.getFieldCount() != fs.length) {
                throw new AlgoException("union: field count differs: " + Arrays.toString(meta.getFieldNames())
                        + " and " + Arrays.toString(om.getFieldNames()));
            }
            for (int i = 0; i < fs.length; i++) {
                DataType t = fs[i].getDataType();
                if (t == DataType.AnyType || t == DataType.NullType) {
                    fs[i].setDataType(om.getDataType(i));
                }
            }
            out.addAll(valuesOf(o));
        }
        return new AlgoDataSet(new RowMeta(fs), out);
    }

    /** The unread rows of any DataSet as value arrays (reads it). */
    static List<Object[]> valuesOf(DataSet ds) {
        if (ds instanceof AlgoDataSet) {
            return new ArrayList<>(((AlgoDataSet) ds).rest());
        }
        List<Object[]> out = new ArrayList<>();
        int n = ds.getRowMeta().getFieldCount();
        while (ds.hasNext()) {
            Row r = ds.next();
            Object[] v = new Object[n];
            for (int i = 0; i < n; i++) {
                v[i] = r.get(i);
            }
            out.add(v);
        }
        return out;
    }

    @Override
    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] r : rest()) {
            seen.putIfAbsent(keyOf(r), r);
        }
        return new AlgoDataSet(meta, new ArrayList<>(seen.values()));
    }

    private static List<Object> keyOf(Object[] r) {
        List<Object> k = new ArrayList<>(r.length);
        for (Object o : r) {
            k.add(AlgoExpr.key(o));
        }
        return k;
    }

    @Override
    public DataSet top(int n) {
        List<Object[]> r = rest();
        return new AlgoDataSet(meta, new ArrayList<>(r.subList(0, Math.min(n, r.size()))));
    }

    @Override
    public DataSet limit(int start, int count) {
        List<Object[]> r = rest();
        int from = Math.min(Math.max(0, start), r.size());
        return new AlgoDataSet(meta, new ArrayList<>(r.subList(from, Math.min(r.size(), from + count))));
    }

    @Override
    public int count(String field, boolean distinct) {
        int idx = meta.getFieldIndex(field);
        Set<Object> seen = new HashSet<>();
        int n = 0;
        for (Object[] r : rest()) {
            if (r[idx] != null && (!distinct || seen.add(AlgoExpr.key(r[idx])))) {
                n++;
            }
        }
        return n;
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new Grouping(this, fields == null ? new String[0] : fields);
    }

    @Override
    public GroupbyDataSet groupBy() {
        return groupBy(new String[0]);
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet right, JoinType type) {
        return new Joining(this, right, type == null ? JoinType.INNER : type);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    // ---------------------------------------------------------------- group by

    private interface Agg {
        Object newValue();

        Object add(Object acc, Object v);

        Object result(Object acc);
    }

    private static final class Grouping implements GroupbyDataSet {
        final AlgoDataSet src;
        final String[] keys;
        final List<Field> aggFields = new ArrayList<>();
        final List<Integer> aggSrc = new ArrayList<>();
        final List<Agg> aggs = new ArrayList<>();

        Grouping(AlgoDataSet src, String[] keys) {
            this.src = src;
            this.keys = keys;
            for (String k : keys) {
                src.meta.getFieldIndex(k);
            }
        }

        private GroupbyDataSet add(String field, String alias, DataType type, Agg agg) {
            int idx = field == null ? -1 : src.meta.getFieldIndex(field);
            String name = alias != null ? alias : (field == null ? "count" : src.meta.getField(idx).getAlias());
            aggFields.add(new Field(name, type != null ? type : src.meta.getField(idx).getDataType()));
            aggSrc.add(idx);
            aggs.add(agg);
            return this;
        }

        @Override
        public GroupbyDataSet sum(String field) {
            return sum(field, null);
        }

        @Override
        public GroupbyDataSet sum(String field, String alias) {
            return add(field, alias, null, new Agg() {
                public Object newValue() {
                    return null;
                }

                public Object add(Object acc, Object v) {
                    if (v == null) {
                        return acc;
                    }
                    return acc == null ? AlgoExpr.toDecimal(v) : ((BigDecimal) acc).add(AlgoExpr.toDecimal(v));
                }

                public Object result(Object acc) {
                    return acc;
                }
            });
        }

        private GroupbyDataSet best(String field, String alias, boolean max) {
            return add(field, alias, null, new Agg() {
                public Object newValue() {
                    return null;
                }

                public Object add(Object acc, Object v) {
                    if (v == null) {
                        return acc;
                    }
                    if (acc == null) {
                        return v;
                    }
                    int c = AlgoExpr.compare(v, acc);
                    return (max ? c > 0 : c < 0) ? v : acc;
                }

                public Object result(Object acc) {
                    return acc;
                }
            });
        }

        @Override
        public GroupbyDataSet min(String field) {
            return best(field, null, false);
        }

        @Override
        public GroupbyDataSet min(String field, String alias) {
            return best(field, alias, false);
        }

        @Override
        public GroupbyDataSet max(String field) {
            return best(field, null, true);
        }

        @Override
        public GroupbyDataSet max(String field, String alias) {
            return best(field, alias, true);
        }

        @Override
        public GroupbyDataSet avg(String field) {
            return avg(field, null);
        }

        @Override
        public GroupbyDataSet avg(String field, String alias) {
            return add(field, alias, DataType.BigDecimalType, new Agg() {
                public Object newValue() {
                    return new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO};
                }

                public Object add(Object acc, Object v) {
                    BigDecimal[] a = (BigDecimal[]) acc;
                    if (v != null) {
                        a[0] = a[0].add(AlgoExpr.toDecimal(v));
                        a[1] = a[1].add(BigDecimal.ONE);
                    }
                    return a;
                }

                public Object result(Object acc) {
                    BigDecimal[] a = (BigDecimal[]) acc;
                    return a[1].signum() == 0 ? null : a[0].divide(a[1], MathContext.DECIMAL128);
                }
            });
        }

        @Override
        public GroupbyDataSet count() {
            return count(null);
        }

        @Override
        public GroupbyDataSet count(String alias) {
            return add(null, alias == null ? "count" : alias, DataType.LongType, new Agg() {
                public Object newValue() {
                    return 0L;
                }

                public Object add(Object acc, Object v) {
                    return (Long) acc + 1;
                }

                public Object result(Object acc) {
                    return acc;
                }
            });
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public GroupbyDataSet agg(CustomAggFunction<?> fn, String field, String alias) {
            CustomAggFunction f = fn;
            return add(field, alias, fn.getResultDataType(), new Agg() {
                public Object newValue() {
                    return f.newAggValue();
                }

                public Object add(Object acc, Object v) {
                    return f.addValue(acc, v);
                }

                public Object result(Object acc) {
                    return f.getResult(acc);
                }
            });
        }

        @Override
        public DataSet finish() {
            RowMeta m = src.meta;
            int[] keyIdx = new int[keys.length];
            List<Field> fs = new ArrayList<>();
            for (int i = 0; i < keys.length; i++) {
                keyIdx[i] = m.getFieldIndex(keys[i]);
                fs.add(m.getField(keyIdx[i]).copy());
            }
            fs.addAll(aggFields);
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            Map<List<Object>, Object[]> accs = new HashMap<>();
            for (Object[] r : src.rest()) {
                List<Object> k = new ArrayList<>(keys.length);
                for (int i : keyIdx) {
                    k.add(AlgoExpr.key(r[i]));
                }
                Object[] acc = accs.get(k);
                if (acc == null) {
                    Object[] first = new Object[keys.length];
                    for (int i = 0; i < keys.length; i++) {
                        first[i] = r[keyIdx[i]];
                    }
                    groups.put(k, first);
                    acc = new Object[aggs.size()];
                    for (int a = 0; a < acc.length; a++) {
                        acc[a] = aggs.get(a).newValue();
                    }
                    accs.put(k, acc);
                }
                for (int a = 0; a < acc.length; a++) {
                    int si = aggSrc.get(a);
                    acc[a] = aggs.get(a).add(acc[a], si < 0 ? null : r[si]);
                }
            }
            if (groups.isEmpty() && keys.length == 0 && !aggs.isEmpty()) {
                List<Object> k = new ArrayList<>();
                groups.put(k, new Object[0]);
                Object[] acc = new Object[aggs.size()];
                for (int a = 0; a < acc.length; a++) {
                    acc[a] = aggs.get(a).newValue();
                }
                accs.put(k, acc);
            }
            List<Object[]> out = new ArrayList<>();
            for (Map.Entry<List<Object>, Object[]> g : groups.entrySet()) {
                Object[] acc = accs.get(g.getKey());
                Object[] v = new Object[fs.size()];
                System.arraycopy(g.getValue(), 0, v, 0, keys.length);
                for (int a = 0; a < acc.length; a++) {
                    v[keys.length + a] = convert(aggFields.get(a).getDataType(), aggs.get(a).result(acc[a]));
                }
                out.add(v);
            }
            return new AlgoDataSet(new RowMeta(fs.toArray(new Field[0])), out);
        }
    }

    // ---------------------------------------------------------------- join

    private static final class Joining implements JoinDataSet {
        final AlgoDataSet left;
        final RowMeta rightMeta;
        final List<Object[]> rightRows;
        final JoinType type;
        final List<int[]> on = new ArrayList<>();
        JoinHint hint;
        List<String[]> selected;

        Joining(AlgoDataSet left, DataSet right, JoinType type) {
            this.left = left;
            this.rightMeta = right.getRowMeta();
            this.rightRows = valuesOf(right);
            this.type = type;
        }

        private static boolean comparable(DataType a, DataType b) {
            if (a == DataType.AnyType || a == DataType.NullType || b == DataType.AnyType || b == DataType.NullType) {
                return true;
            }
            boolean na = a.isNumber() || a == DataType.BooleanType;
            boolean nb = b.isNumber() || b == DataType.BooleanType;
            boolean da = a == DataType.DateType || a == DataType.TimestampType;
            boolean db = b == DataType.DateType || b == DataType.TimestampType;
            return na == nb && da == db;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            int l = left.meta.getFieldIndex(leftField);
            int r = rightMeta.getFieldIndex(rightField);
            DataType lt = left.meta.getDataType(l);
            DataType rt = rightMeta.getDataType(r);
            if (!comparable(lt, rt)) {
                throw new AlgoException("join on " + leftField + "(" + lt + ") = " + rightField + "(" + rt
                        + "): field types do not match");
            }
            on.add(new int[] {l, r});
            return this;
        }

        @Override
        public JoinDataSet hint(JoinHint hint) {
            this.hint = hint;
            return this;
        }

        @Override
        public JoinDataSet select(String[] fields) {
            List<String> l = new ArrayList<>();
            List<String> r = new ArrayList<>();
            for (String item : fields) {
                for (String one : AlgoExpr.splitTop(item)) {
                    String[] ea = AlgoExpr.splitAlias(one);
                    AlgoExpr e = AlgoExpr.parse(ea[0]);
                    boolean onLeft = true;
                    for (String v : e.getVars()) {
                        if (left.meta.getFieldIndex(v, false) < 0) {
                            onLeft = false;
                        }
                    }
                    (onLeft ? l : r).add(one);
                }
            }
            selected = new ArrayList<>();
            selected.add(l.toArray(new String[0]));
            selected.add(r.toArray(new String[0]));
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            selected = new ArrayList<>();
            selected.add(leftFields == null ? new String[0] : leftFields);
            selected.add(rightFields == null ? new String[0] : rightFields);
            return this;
        }

        private Object joinKey(Object v) {
            if (v == null && hint != null && hint.isNullAsZero()) {
                return "0";
            }
            return v == null ? null : AlgoExpr.key(v);
        }

        private List<Object> keyOf(Object[] row, boolean leftSide) {
            List<Object> k = new ArrayList<>(on.size());
            for (int[] p : on) {
                Object v = joinKey(row[leftSide ? p[0] : p[1]]);
                if (v == null) {
                    return null;
                }
                k.add(v);
            }
            return k;
        }

        @Override
        public DataSet finish() {
            String[] lsel = selected != null ? selected.get(0) : left.meta.getFieldNames();
            String[] rsel;
            if (selected != null) {
                rsel = selected.get(1);
            } else {
                List<String> r = new ArrayList<>();
                for (String n : rightMeta.getFieldNames()) {
                    if (left.meta.getFieldIndex(n, false) < 0) {
                        r.add(n);
                    }
                }
                rsel = r.toArray(new String[0]);
            }
            List<Col> lcols = new ArrayList<>();
            for (String s : lsel) {
                for (String one : AlgoExpr.splitTop(s)) {
                    lcols.add(column(one, left.meta));
                }
            }
            List<Col> rcols = new ArrayList<>();
            for (String s : rsel) {
                for (String one : AlgoExpr.splitTop(s)) {
                    rcols.add(column(one, rightMeta));
                }
            }
            Field[] fs = new Field[lcols.size() + rcols.size()];
            for (int i = 0; i < lcols.size(); i++) {
                fs[i] = lcols.get(i).field;
            }
            for (int i = 0; i < rcols.size(); i++) {
                fs[lcols.size() + i] = rcols.get(i).field;
            }
            Object[] nullRight = new Object[rightMeta.getFieldCount()];
            Object[] nullLeft = new Object[left.meta.getFieldCount()];
            Map<List<Object>, List<Integer>> index = new HashMap<>();
            for (int i = 0; i < rightRows.size(); i++) {
                List<Object> k = keyOf(rightRows.get(i), false);
                if (k != null) {
                    index.computeIfAbsent(k, x -> new ArrayList<>()).add(i);
                }
            }
            boolean[] rightUsed = new boolean[rightRows.size()];
            List<Object[]> out = new ArrayList<>();
            for (Object[] l : left.rest()) {
                List<Integer> hits;
                if (on.isEmpty()) {
                    hits = new ArrayList<>();
                    for (int i = 0; i < rightRows.size(); i++) {
                        hits.add(i);
                    }
                } else {
                    List<Object> k = keyOf(l, true);
                    hits = k == null ? null : index.get(k);
                }
                if (hits == null || hits.isEmpty()) {
                    if (type == JoinType.LEFT || type == JoinType.FULL) {
                        out.add(combine(l, nullRight, lcols, rcols, fs.length));
                    }
                    continue;
                }
                for (int h : hits) {
                    rightUsed[h] = true;
                    out.add(combine(l, rightRows.get(h), lcols, rcols, fs.length));
                }
            }
            if (type == JoinType.RIGHT || type == JoinType.FULL) {
                for (int i = 0; i < rightRows.size(); i++) {
                    if (!rightUsed[i]) {
                        out.add(combine(nullLeft, rightRows.get(i), lcols, rcols, fs.length));
                    }
                }
            }
            return new AlgoDataSet(new RowMeta(fs), out);
        }

        private Object[] combine(Object[] l, Object[] r, List<Col> lcols, List<Col> rcols, int n) {
            Object[] v = new Object[n];
            for (int i = 0; i < lcols.size(); i++) {
                v[i] = lcols.get(i).value(left.meta, l);
            }
            for (int i = 0; i < rcols.size(); i++) {
                v[lcols.size() + i] = rcols.get(i).value(rightMeta, r);
            }
            return v;
        }
    }
}
