/* Stand-in for the Kingdee Cosmic platform: LargeTextProp. */
package kd.bos.entity.property;


/** A large text field. */
public class LargeTextProp extends TextProp {

    public LargeTextProp() {
        setPropertyType(String.class);
    }
}
