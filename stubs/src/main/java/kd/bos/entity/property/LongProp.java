/* Stand-in for the Kingdee Cosmic platform: LongProp. */
package kd.bos.entity.property;


/** A long field. */
public class LongProp extends FieldProp {

    public LongProp() {
        setPropertyType(Long.class);
        setDefaultValue(0L);
    }
}
