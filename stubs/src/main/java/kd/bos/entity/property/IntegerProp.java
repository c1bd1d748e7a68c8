/* Stand-in for the Kingdee Cosmic platform: IntegerProp. */
package kd.bos.entity.property;

public class IntegerProp {
}
