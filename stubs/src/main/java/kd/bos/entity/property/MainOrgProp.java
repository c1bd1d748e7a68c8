/* Stand-in for the Kingdee Cosmic platform: MainOrgProp. */
package kd.bos.entity.property;

public class MainOrgProp {
}
