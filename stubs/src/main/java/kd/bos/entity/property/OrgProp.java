/* Stand-in for the Kingdee Cosmic platform: OrgProp. */
package kd.bos.entity.property;

/** A basedata reference field (Org). */
public class OrgProp extends BasedataProp {
}
