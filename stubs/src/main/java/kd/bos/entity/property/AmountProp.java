/* Stand-in for the Kingdee Cosmic platform: AmountProp. */
package kd.bos.entity.property;

/** A decimal field (Amount). */
public class AmountProp extends DecimalProp {
}
