/* Stand-in for the Kingdee Cosmic platform: NullType. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class NullType extends DataType {

    private static final long serialVersionUID = 1L;

    public NullType() {
        super("Null");
    }

    @Override
    public Object convert(Object v) {
        return v;
    }
}
