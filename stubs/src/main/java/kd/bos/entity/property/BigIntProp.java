/* Stand-in for the Kingdee Cosmic platform: BigIntProp. */
package kd.bos.entity.property;


/** A big integer field. */
public class BigIntProp extends FieldProp {

    public BigIntProp() {
        setPropertyType(Long.class);
        setDefaultValue(0L);
    }
    public java.math.BigDecimal getMin() {
        return null;
    }

    public java.math.BigDecimal getMax() {
        return null;
    }
}
