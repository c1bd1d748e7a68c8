/* Stand-in for the Kingdee Cosmic platform: DecimalProp. */
package kd.bos.entity.property;

public class DecimalProp {
}
