/* Stand-in for the Kingdee Cosmic platform: UnitProp. */
package kd.bos.entity.property;

public class UnitProp {
}
