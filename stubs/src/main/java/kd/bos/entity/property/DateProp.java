/* Stand-in for the Kingdee Cosmic platform: DateProp. */
package kd.bos.entity.property;

public class DateProp {
}
