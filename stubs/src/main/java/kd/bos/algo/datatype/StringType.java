/* Stand-in for the Kingdee Cosmic platform: StringType. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class StringType extends DataType {

    private static final long serialVersionUID = 1L;

    public StringType() {
        super("String");
    }

    @Override
    public Object convert(Object v) {
        return v == null ? null : (v instanceof java.util.Date ? v.toString() : String.valueOf(v));
    }
}
