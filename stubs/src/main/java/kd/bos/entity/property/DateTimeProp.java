/* Stand-in for the Kingdee Cosmic platform: DateTimeProp. */
package kd.bos.entity.property;

import java.text.SimpleDateFormat;
import java.util.Date;

/** A date-time field. */
public class DateTimeProp extends FieldProp {

    public DateTimeProp() {
        setPropertyType(Date.class);
    }

    public SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
}
