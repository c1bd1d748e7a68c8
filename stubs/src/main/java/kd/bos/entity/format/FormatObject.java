/* Stand-in for the Kingdee Cosmic platform: FormatObject (a user's formats). */
package kd.bos.entity.format;

public class FormatObject {
    private final DateFormat dateFormat = new DateFormat();

    public DateFormat getDateFormat() {
        return dateFormat;
    }
}
