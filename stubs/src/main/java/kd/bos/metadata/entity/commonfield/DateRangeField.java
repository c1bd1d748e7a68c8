/* Stand-in for the Kingdee Cosmic platform: DateRangeField. */
package kd.bos.metadata.entity.commonfield;

public class DateRangeField {
}
