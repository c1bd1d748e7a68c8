/* Stand-in for the Kingdee Cosmic platform: AmountProp. */
package kd.bos.entity.property;

public class AmountProp {
}
