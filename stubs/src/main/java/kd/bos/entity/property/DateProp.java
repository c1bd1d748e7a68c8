/* Stand-in for the Kingdee Cosmic platform: DateProp. */
package kd.bos.entity.property;

import java.text.SimpleDateFormat;

/** A date field. */
public class DateProp extends DateTimeProp {

    @Override
    public SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }
}
