/* Stand-in for the Kingdee Cosmic platform: UnitProp. */
package kd.bos.entity.property;

/** A basedata reference field (Unit). */
public class UnitProp extends BasedataProp {
}
