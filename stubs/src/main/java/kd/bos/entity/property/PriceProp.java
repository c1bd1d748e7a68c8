/* Stand-in for the Kingdee Cosmic platform: PriceProp. */
package kd.bos.entity.property;

/** A decimal field (Price). */
public class PriceProp extends DecimalProp {
}
