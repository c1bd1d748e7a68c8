/* Stand-in for the Kingdee Cosmic platform: BooleanProp. */
package kd.bos.entity.property;

public class BooleanProp {
}
