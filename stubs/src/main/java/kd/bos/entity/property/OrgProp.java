/* Stand-in for the Kingdee Cosmic platform: OrgProp. */
package kd.bos.entity.property;

public class OrgProp {
}
