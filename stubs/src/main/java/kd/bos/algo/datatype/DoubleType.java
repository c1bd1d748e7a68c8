/* Stand-in for the Kingdee Cosmic platform: DoubleType. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DoubleType extends DataType {

    private static final long serialVersionUID = 1L;

    public DoubleType() {
        super("Double");
    }

    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof Double) {
            return v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : Double.valueOf(s);
    }
}
