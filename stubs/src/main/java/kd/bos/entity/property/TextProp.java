/* Stand-in for the Kingdee Cosmic platform: TextProp. */
package kd.bos.entity.property;


/** A text field. */
public class TextProp extends FieldProp {

    public TextProp() {
        setPropertyType(String.class);
    }
}
