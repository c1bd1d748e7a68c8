/* Stand-in for the Kingdee Cosmic platform: FlexProp. */
package kd.bos.entity.property;

public class FlexProp {
}
