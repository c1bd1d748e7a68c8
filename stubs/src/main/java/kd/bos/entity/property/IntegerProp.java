/* Stand-in for the Kingdee Cosmic platform: IntegerProp. */
package kd.bos.entity.property;


/** An integer field. */
public class IntegerProp extends FieldProp {

    public IntegerProp() {
        setPropertyType(Integer.class);
        setDefaultValue(0);
    }
    public java.math.BigDecimal getMin() {
        return null;
    }

    public java.math.BigDecimal getMax() {
        return null;
    }
}
