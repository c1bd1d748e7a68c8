/* Stand-in for the Kingdee Cosmic platform: MulComboProp. */
package kd.bos.entity.property;

public class MulComboProp {
}
