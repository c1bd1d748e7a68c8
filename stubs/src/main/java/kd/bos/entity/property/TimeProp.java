/* Stand-in for the Kingdee Cosmic platform: TimeProp. */
package kd.bos.entity.property;


/** A time-of-day field (seconds). */
public class TimeProp extends FieldProp {

    public TimeProp() {
        setPropertyType(Integer.class);
    }
}
