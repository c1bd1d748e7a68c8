/* Stand-in for the Kingdee Cosmic platform: QtyProp. */
package kd.bos.entity.property;

public class QtyProp {
}
