/* Stand-in for the Kingdee Cosmic platform: BooleanProp. */
package kd.bos.entity.property;


/** A check box field. */
public class BooleanProp extends FieldProp {

    public BooleanProp() {
        setPropertyType(Boolean.class);
        setDefaultValue(false);
    }
}
