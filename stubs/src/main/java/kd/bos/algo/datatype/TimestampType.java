/* Stand-in for the Kingdee Cosmic platform: TimestampType. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class TimestampType extends DataType {

    private static final long serialVersionUID = 1L;

    public TimestampType() {
        super("Timestamp");
    }

    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof java.sql.Timestamp) {
            return v;
        }
        Object d = DataType.DateType.convert(v);
        return d == null ? null : new java.sql.Timestamp(((java.util.Date) d).getTime());
    }
}
