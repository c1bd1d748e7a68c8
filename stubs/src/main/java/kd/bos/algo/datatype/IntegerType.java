/* Stand-in for the Kingdee Cosmic platform: IntegerType. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class IntegerType extends DataType {

    private static final long serialVersionUID = 1L;

    public IntegerType() {
        super("Integer");
    }

    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof Integer) {
            return v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1 : 0;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new java.math.BigDecimal(s).intValue();
    }
}
