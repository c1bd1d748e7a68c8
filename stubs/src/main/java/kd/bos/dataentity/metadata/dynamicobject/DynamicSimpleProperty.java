/* Stand-in for the Kingdee Cosmic platform: DynamicSimpleProperty. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;

/** A property holding a plain value; set(...) converts numbers, booleans and dates to its type. */
public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType, defaultValue);
    }

    @Override
    public Object convertValue(Object v) {
        return convert(getPropertyType(), v);
    }

    /** Plain conversion of a value to a Java type (BigDecimal, Long, Integer, Boolean, Date, String). */
    public static Object convert(Class<?> type, Object v) {
        if (v == null || type == null || type == Object.class || type.isInstance(v)) {
            return v;
        }
        if (v instanceof DynamicObject && type != String.class) {
            v = ((DynamicObject) v).getPkValue();
            if (type.isInstance(v)) {
                return v;
            }
        }
        try {
            if (type == BigDecimal.class) {
                if (v instanceof Number) {
                    return new BigDecimal(v.toString());
                }
                String s = v.toString().trim();
                return s.isEmpty() ? null : new BigDecimal(s);
            }
            if (type == Long.class || type == long.class) {
                if (v instanceof Number) {
                    return ((Number) v).longValue();
                }
                if (v instanceof Boolean) {
                    return (Boolean) v ? 1L : 0L;
                }
                String s = v.toString().trim();
                return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
            }
            if (type == Integer.class || type == int.class) {
                if (v instanceof Number) {
                    return ((Number) v).intValue();
                }
                if (v instanceof Boolean) {
                    return (Boolean) v ? 1 : 0;
                }
                String s = v.toString().trim();
                return s.isEmpty() ? 0 : new BigDecimal(s).intValue();
            }
            if (type == Boolean.class || type == boolean.class) {
                if (v instanceof Number) {
                    return ((Number) v).intValue() != 0;
                }
                String s = v.toString().trim();
                return "1".equals(s) || "true".equalsIgnoreCase(s);
            }
            if (type == Date.class) {
                if (v instanceof Number) {
                    return new Date(((Number) v).longValue());
                }
                if (v instanceof java.time.LocalDateTime) {
                    return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
                }
                if (v instanceof java.time.LocalDate) {
                    return java.sql.Date.valueOf((java.time.LocalDate) v);
                }
                if (v instanceof String) {
                    return parseDate((String) v);
                }
                return v;
            }
            if (type == String.class) {
                if (v instanceof Enum) {
                    return ((Enum<?>) v).name();
                }
                return v.toString();
            }
        } catch (RuntimeException e) {
            return v;
        }
        return v;
    }

    private static Object parseDate(String s) {
        s = s.trim();
        if (s.isEmpty()) {
            return null;
        }
        String[] fmts = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String f : fmts) {
            try {
                java.text.SimpleDateFormat df = new java.text.SimpleDateFormat(f);
                df.setLenient(false);
                java.text.ParsePosition pos = new java.text.ParsePosition(0);
                Date d = df.parse(s, pos);
                if (d != null && pos.getIndex() == s.length()) {
                    return d;
                }
            } catch (RuntimeException e) {
                // next format
            }
        }
        return s;
    }
}
