/* Stand-in for the Kingdee Cosmic platform: BigIntProp. */
package kd.bos.entity.property;

public class BigIntProp {
}
