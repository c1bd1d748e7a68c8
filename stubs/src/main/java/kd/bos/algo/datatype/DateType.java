/* Stand-in for the Kingdee Cosmic platform: DateType. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DateType extends DataType {

    private static final long serialVersionUID = 1L;

    public DateType() {
        super("Date");
    }

    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof java.util.Date) {
            return v;
        }
        if (v instanceof Number) {
            return new java.util.Date(((Number) v).longValue());
        }
        if (v instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        return s.length() <= 10 ? java.sql.Date.valueOf(s) : java.sql.Timestamp.valueOf(s.replace("T", " "));
    }
}
