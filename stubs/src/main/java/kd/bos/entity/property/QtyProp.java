/* Stand-in for the Kingdee Cosmic platform: QtyProp. */
package kd.bos.entity.property;

/** A decimal field (Qty). */
public class QtyProp extends DecimalProp {
}
