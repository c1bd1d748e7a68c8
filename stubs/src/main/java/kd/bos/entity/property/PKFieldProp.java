/* Stand-in for the Kingdee Cosmic platform: PKFieldProp. */
package kd.bos.entity.property;


/** The primary key field (id). */
public class PKFieldProp extends LongProp {

    public PKFieldProp() {
        setPropertyType(Long.class);
        setDefaultValue(0L);
    }
}
