/* Stand-in for the Kingdee Cosmic platform: DecimalProp. */
package kd.bos.entity.property;

import java.math.BigDecimal;

/** A decimal field. */
public class DecimalProp extends FieldProp {

    private int scale = 10;
    /** The range a field of the default precision (23, 10) holds. */
    private BigDecimal min = new BigDecimal("-9999999999999");
    private BigDecimal max = new BigDecimal("9999999999999");
    private String controlPropName;

    public DecimalProp() {
        setPropertyType(BigDecimal.class);
        setDefaultValue(BigDecimal.ZERO);
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public BigDecimal getMin() {
        return min;
    }

    public void setMin(BigDecimal min) {
        this.min = min;
    }

    public BigDecimal getMax() {
        return max;
    }

    public void setMax(BigDecimal max) {
        this.max = max;
    }

    /** The field holding the unit or currency that controls this field's precision. */
    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }
}
