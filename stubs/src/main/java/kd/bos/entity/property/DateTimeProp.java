/* Stand-in for the Kingdee Cosmic platform: DateTimeProp. */
package kd.bos.entity.property;

public class DateTimeProp {
}
