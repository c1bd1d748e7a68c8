/* Stand-in for the Kingdee Cosmic platform: QFilter. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * A filter "property cp value" on an entity's property path, with nested and/or filters.
 * QFilter.of(expression, params) keeps an expression (property names, '?' for params).
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String AND = "AND";
    public static final String OR = "OR";

    private String property;
    private String cp;
    private Object value;
    private boolean expressValue;
    /** A whole expression (QFilter.of that is not a simple comparison); property/cp/value unused then. */
    private String expression;
    private Object[] params;
    private final List<QFilterNest> nests = new ArrayList<>();

    /** A nested filter joined with AND or OR. */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public boolean isAnd() {
            return AND.equals(op);
        }

        public QFilter getFilter() {
            return filter;
        }

        @Override
        public String toString() {
            return op + " " + filter;
        }
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp, Object value, boolean expressValue) {
        this(property, cp, value);
        this.expressValue = expressValue;
    }

    private QFilter() {
    }

    /** A filter from an expression such as "1=1", "scheme = ?", "qty < baseqty". */
    public static QFilter of(String expression, Object... params) {
        QFilter f = new QFilter();
        f.params = params == null ? new Object[0] : params;
        String expr = expression == null ? "1=1" : expression.trim();
        if (!parseSimple(f, expr)) {
            f.expression = expr;
        }
        return f;
    }

    private static final String[] OPS = {">=", "<=", "!=", "<>", "==", "=", ">", "<"};

    private static boolean parseSimple(QFilter f, String expr) {
        String lower = expr.toLowerCase();
        if (lower.contains(" and ") || lower.contains(" or ") || expr.indexOf('(') >= 0 || expr.indexOf('\'') >= 0
            && expr.indexOf('\'') < firstOp(expr)) {
            return false;
        }
        int pos = firstOp(expr);
        if (pos <= 0) {
            return false;
        }
        String op = null;
        for (String o : OPS) {
            if (expr.startsWith(o, pos)) {
                op = o;
                break;
            }
        }
        String left = expr.substring(0, pos).trim();
        String right = expr.substring(pos + op.length()).trim();
        if (left.isEmpty() || right.isEmpty() || left.contains(" ")) {
            return false;
        }
        f.property = left;
        f.cp = "==".equals(op) ? "=" : op;
        if ("?".equals(right)) {
            if (f.params.length != 1) {
                return false;
            }
            f.value = f.params[0];
        } else if (right.matches("[-+]?\\d+")) {
            f.value = right.length() < 10 ? (Object) Integer.valueOf(right) : (Object) Long.valueOf(right);
        } else if (right.matches("[-+]?\\d*\\.\\d+")) {
            f.value = new BigDecimal(right);
        } else if (right.length() >= 2 && right.startsWith("'") && right.endsWith("'")) {
            f.value = right.substring(1, right.length() - 1).replace("''", "'");
        } else if (right.matches("[A-Za-z_][\\w.]*")) {
            f.value = right;
            f.expressValue = true;
        } else {
            return false;
        }
        f.params = new Object[0];
        return true;
    }

    private static int firstOp(String expr) {
        boolean quote = false;
        for (int i = 0; i < expr.length(); i++) {
            char c = expr.charAt(i);
            if (c == '\'') {
                quote = !quote;
            } else if (!quote && (c == '=' || c == '<' || c == '>' || c == '!')) {
                return i;
            }
        }
        return -1;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public static QFilter like(String property, String value) {
        return new QFilter(property, QCP.like, value);
    }

    public static QFilter ftlike(String value, String properties) {
        return new QFilter(properties, QCP.ftlike, value);
    }

    // ------------------------------------------------------------------ combining

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest(AND, other));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest(OR, other));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public List<QFilterNest> getNests(boolean includeChildren) {
        if (!includeChildren) {
            return new ArrayList<>(nests);
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            all.addAll(n.getFilter().getNests(true));
        }
        return all;
    }

    public QFilter copy() {
        QFilter f = new QFilter();
        f.property = property;
        f.cp = cp;
        f.value = value;
        f.expressValue = expressValue;
        f.expression = expression;
        f.params = params == null ? null : params.clone();
        for (QFilterNest n : nests) {
            f.nests.add(new QFilterNest(n.getOp(), n.getFilter().copy()));
        }
        return f;
    }

    // ------------------------------------------------------------------ accessors

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public boolean isExpressValue() {
        return expressValue;
    }

    /** The whole expression of a QFilter.of(...) that is not a plain comparison (else null). */
    public String getExpression() {
        return expression;
    }

    public Object[] getParams() {
        return params == null ? new Object[0] : params;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    // ------------------------------------------------------------------ text

    /** The filter as an expression text, e.g. "billno = 'A' AND qty > 1" (also read by DataSet.filter). */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(selfText());
        for (QFilterNest n : nests) {
            String inner = n.getFilter().toString();
            if (!n.getFilter().nests.isEmpty()) {
                inner = "(" + inner + ")";
            }
            sb.append(' ').append(n.getOp()).append(' ').append(inner);
        }
        return sb.toString();
    }

    private String selfText() {
        if (expression != null) {
            String e = expression;
            for (Object p : getParams()) {
                int q = e.indexOf('?');
                if (q < 0) {
                    break;
                }
                e = e.substring(0, q) + literal(p) + e.substring(q + 1);
            }
            return e;
        }
        if (QCP.is_null.equals(cp) || QCP.is_notnull.equals(cp)) {
            return property + " " + cp;
        }
        if (expressValue) {
            return property + " " + cp + " " + value;
        }
        if (QCP.in.equals(cp) || QCP.not_in.equals(cp)) {
            StringBuilder sb = new StringBuilder(property).append(' ').append(cp).append(" (");
            boolean first = true;
            for (Object v : values(value)) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                sb.append(literal(v));
            }
            return sb.append(')').toString();
        }
        if (QCP.ftlike.equals(cp)) {
            return property + " like " + literal("%" + value + "%");
        }
        return property + " " + cp + " " + literal(value);
    }

    /** The values of an "in" filter value (collection, array or single value). */
    public static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value == null) {
            return list;
        }
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(value);
            for (int i = 0; i < n; i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static String literal(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        }
        if (v instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QFilter && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    // ------------------------------------------------------------------ serialization

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject j = new JSONObject(true);
        j.put("p", property);
        j.put("cp", cp);
        j.put("e", expressValue);
        if (expression != null) {
            j.put("x", expression);
            j.put("ps", encode(params));
        }
        j.put("v", encode(value));
        JSONArray ns = new JSONArray();
        for (QFilterNest n : nests) {
            JSONObject nj = new JSONObject(true);
            nj.put("op", n.getOp());
            nj.put("f", n.getFilter().toJson());
            ns.add(nj);
        }
        j.put("n", ns);
        return j;
    }

    private static Object encode(Object v) {
        if (v instanceof Date) {
            JSONObject d = new JSONObject();
            d.put("date", ((Date) v).getTime());
            return d;
        }
        if (v instanceof Long) {
            JSONObject d = new JSONObject();
            d.put("long", v.toString());
            return d;
        }
        if (v instanceof BigDecimal) {
            JSONObject d = new JSONObject();
            d.put("decimal", ((BigDecimal) v).toPlainString());
            return d;
        }
        if (v != null && (v instanceof Collection || v.getClass().isArray())) {
            JSONArray a = new JSONArray();
            for (Object o : values(v)) {
                a.add(encode(o));
            }
            return a;
        }
        return v;
    }

    private static Object decode(Object v) {
        if (v instanceof JSONObject) {
            JSONObject d = (JSONObject) v;
            if (d.containsKey("date")) {
                return new Date(d.getLongValue("date"));
            }
            if (d.containsKey("long")) {
                return Long.valueOf(d.getString("long"));
            }
            if (d.containsKey("decimal")) {
                return new BigDecimal(d.getString("decimal"));
            }
            return d;
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object o : (JSONArray) v) {
                list.add(decode(o));
            }
            return list;
        }
        return v;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject j) {
        QFilter f = new QFilter();
        f.property = j.getString("p");
        f.cp = j.getString("cp");
        f.expressValue = j.getBooleanValue("e");
        f.expression = j.getString("x");
        Object ps = decode(j.get("ps"));
        f.params = ps instanceof List ? ((List<?>) ps).toArray() : new Object[0];
        f.value = decode(j.get("v"));
        JSONArray ns = j.getJSONArray("n");
        if (ns != null) {
            for (Object o : ns) {
                JSONObject nj = (JSONObject) o;
                f.nests.add(new QFilterNest(nj.getString("op"), fromJson(nj.getJSONObject("f"))));
            }
        }
        return f;
    }

    /** Used by the stand-in host: the filters of a map of property to value, all joined with AND. */
    public static QFilter ofMap(Map<String, Object> map) {
        QFilter f = null;
        for (Map.Entry<String, Object> e : map.entrySet()) {
            QFilter q = new QFilter(e.getKey(), "=", e.getValue());
            f = f == null ? q : f.and(q);
        }
        return f;
    }
}
