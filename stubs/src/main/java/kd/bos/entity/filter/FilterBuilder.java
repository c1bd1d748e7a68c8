/* Stand-in for the Kingdee Cosmic platform: FilterBuilder. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

/**
 * Turns a FilterCondition into a QFilter (getQFilter) or an expression text (buildFilterScript). Brackets and
 * and/or are applied left to right.
 */
public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private UserService userService;
    private QFilter qFilter;
    private boolean built;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean unused) {
        this(entityType, condition);
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void buildFilter() {
        buildFilter(false);
    }

    public void buildFilter(boolean ignoreRightControl) {
        List<Object> tokens = tokens();
        int[] pos = {0};
        qFilter = tokens.isEmpty() ? null : parse(tokens, pos);
        built = true;
    }

    public QFilter getQFilter() {
        if (!built) {
            buildFilter();
        }
        return qFilter;
    }

    public List<QFilter> getQFilters() {
        List<QFilter> list = new ArrayList<>();
        QFilter f = getQFilter();
        if (f != null) {
            list.add(f);
        }
        return list;
    }

    /** The condition as an expression text ("billno == 'A' and qty > 1"); [0] is the script. */
    public String[] buildFilterScript() {
        StringBuilder sb = new StringBuilder();
        List<SimpleFilterRow> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow r = rows.get(i);
            if (i > 0) {
                sb.append(isOr(r) ? " or " : " and ");
            }
            sb.append(nz(r.getLeftBracket()));
            String cp = op(r.getCompareType());
            List<Object> vals = typed(r);
            String f = r.getFieldName();
            if (QCP.is_null.equals(cp) || QCP.is_notnull.equals(cp)) {
                sb.append(f).append(' ').append(cp);
            } else if (QCP.in.equals(cp) || QCP.not_in.equals(cp)) {
                sb.append(f).append(' ').append(cp).append(" (");
                for (int k = 0; k < vals.size(); k++) {
                    sb.append(k == 0 ? "" : ",").append(literal(vals.get(k)));
                }
                sb.append(')');
            } else {
                String sop = "=".equals(cp) ? "==" : "<>".equals(cp) ? "!=" : cp;
                sb.append(f).append(' ').append(sop).append(' ').append(literal(vals.isEmpty() ? null : vals.get(0)));
            }
            sb.append(nz(r.getRightBracket()));
        }
        return new String[] {sb.toString(), ""};
    }

    private List<SimpleFilterRow> rows() {
        List<SimpleFilterRow> list = new ArrayList<>();
        if (condition != null && condition.getFilterRow() != null) {
            for (SimpleFilterRow r : condition.getFilterRow()) {
                if (r != null && r.getFieldName() != null && !r.getFieldName().isEmpty()) {
                    list.add(r);
                }
            }
        }
        return list;
    }

    private static String nz(String s) {
        return s == null ? "" : s.trim();
    }

    private static boolean isOr(SimpleFilterRow r) {
        String l = nz(r.getLogic()).toLowerCase();
        return "1".equals(l) || "or".equals(l);
    }

    private static String op(String compareType) {
        String c = compareType == null ? "=" : compareType.trim().toLowerCase();
        return "==".equals(c) ? "=" : c;
    }

    private static List<Object> values(SimpleFilterRow r) {
        List<Object> vals = new ArrayList<>();
        if (r.getValue() != null) {
            for (Object v : r.getValue()) {
                if (v instanceof FilterValue) {
                    v = ((FilterValue) v).getValue();
                } else if (v instanceof Map) {
                    v = ((Map<?, ?>) v).get("value");
                }
                vals.add(v);
            }
        }
        return vals;
    }

    /** The row's values converted to its field's type (numbers, booleans, dates). */
    private List<Object> typed(SimpleFilterRow r) {
        List<Object> vals = values(r);
        kd.bos.dataentity.metadata.IDataEntityProperty p = entityType == null ? null
            : entityType.findProperty(r.getFieldName());
        if (p == null || p instanceof kd.bos.entity.property.BasedataProp) {
            return vals;
        }
        Class<?> type = p.getPropertyType();
        if (type == null || type == String.class || !(type == java.math.BigDecimal.class || type == Long.class
            || type == Integer.class || type == Boolean.class || type == java.util.Date.class)) {
            return vals;
        }
        List<Object> out = new ArrayList<>();
        for (Object v : vals) {
            out.add(kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty.convert(type, v));
        }
        return out;
    }

    private static String literal(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        if (v instanceof java.util.Date) {
            return "'" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) v) + "'";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    // tokens: "(" , ")" , "AND" , "OR" , QFilter
    private List<Object> tokens() {
        List<Object> tokens = new ArrayList<>();
        List<SimpleFilterRow> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow r = rows.get(i);
            if (i > 0) {
                tokens.add(isOr(r) ? QFilter.OR : QFilter.AND);
            }
            for (char c : nz(r.getLeftBracket()).toCharArray()) {
                if (c == '(') {
                    tokens.add("(");
                }
            }
            String cp = op(r.getCompareType());
            List<Object> vals = typed(r);
            Object value = QCP.in.equals(cp) || QCP.not_in.equals(cp) ? vals : (vals.isEmpty() ? null : vals.get(0));
            tokens.add(new QFilter(r.getFieldName(), cp, value));
            for (char c : nz(r.getRightBracket()).toCharArray()) {
                if (c == ')') {
                    tokens.add(")");
                }
            }
        }
        return tokens;
    }

    private static QFilter parse(List<Object> tokens, int[] pos) {
        QFilter left = term(tokens, pos);
        while (pos[0] < tokens.size() && (QFilter.AND.equals(tokens.get(pos[0])) || QFilter.OR.equals(tokens.get(pos[0])))) {
            String op = (String) tokens.get(pos[0]++);
            QFilter right = term(tokens, pos);
            if (left == null) {
                left = right;
            } else if (right != null) {
                left = QFilter.AND.equals(op) ? left.and(right) : left.or(right);
            }
        }
        return left;
    }

    private static QFilter term(List<Object> tokens, int[] pos) {
        if (pos[0] >= tokens.size()) {
            return null;
        }
        Object t = tokens.get(pos[0]++);
        if ("(".equals(t)) {
            QFilter inner = parse(tokens, pos);
            if (pos[0] < tokens.size() && ")".equals(tokens.get(pos[0]))) {
                pos[0]++;
            }
            return inner;
        }
        return t instanceof QFilter ? (QFilter) t : null;
    }
}
