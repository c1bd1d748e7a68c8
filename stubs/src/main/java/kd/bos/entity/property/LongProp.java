/* Stand-in for the Kingdee Cosmic platform: LongProp. */
package kd.bos.entity.property;

public class LongProp {
}
