/* Stand-in for the Kingdee Cosmic platform: AnyType. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class AnyType extends DataType {

    private static final long serialVersionUID = 1L;

    public AnyType() {
        super("Any");
    }

    @Override
    public Object convert(Object v) {
        return v;
    }
}
