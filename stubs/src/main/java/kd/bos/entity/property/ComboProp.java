/* Stand-in for the Kingdee Cosmic platform: ComboProp. */
package kd.bos.entity.property;

public class ComboProp {
}
