/* Stand-in for the Kingdee Cosmic platform: LargeTextProp. */
package kd.bos.entity.property;

public class LargeTextProp {
}
