/* Stand-in for the Kingdee Cosmic platform: BigDecimalType. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BigDecimalType extends DataType {

    private static final long serialVersionUID = 1L;

    public BigDecimalType() {
        super("BigDecimal");
    }

    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof java.math.BigDecimal) {
            return v;
        }
        if (v instanceof Double || v instanceof Float) {
            return java.math.BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof java.math.BigInteger) {
            return new java.math.BigDecimal((java.math.BigInteger) v);
        }
        if (v instanceof Number) {
            return java.math.BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? java.math.BigDecimal.ONE : java.math.BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new java.math.BigDecimal(s);
    }
}
