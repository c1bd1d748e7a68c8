/* Stand-in for the Kingdee Cosmic platform: TimeProp. */
package kd.bos.entity.property;

public class TimeProp {
}
