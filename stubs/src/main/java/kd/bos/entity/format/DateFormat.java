/* Stand-in for the Kingdee Cosmic platform: DateFormat. */
package kd.bos.entity.format;

public class DateFormat {
}
