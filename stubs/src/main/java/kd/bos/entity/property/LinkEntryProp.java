/* Stand-in for the Kingdee Cosmic platform: LinkEntryProp. */
package kd.bos.entity.property;

public class LinkEntryProp {
}
