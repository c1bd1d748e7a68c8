/* Stand-in for the Kingdee Cosmic platform: DateFormat (user date format). */
package kd.bos.entity.format;

import java.text.SimpleDateFormat;

public class DateFormat {
    private String dateFormat = "yyyy-MM-dd";

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public SimpleDateFormat getDateTimeFormat(String pattern) {
        return new SimpleDateFormat(pattern == null ? dateFormat + " HH:mm:ss" : pattern);
    }
}
