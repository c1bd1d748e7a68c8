/* Stand-in for the Kingdee Cosmic platform: LongType. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class LongType extends DataType {

    private static final long serialVersionUID = 1L;

    public LongType() {
        super("Long");
    }

    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof Long) {
            return v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new java.math.BigDecimal(s).longValue();
    }
}
