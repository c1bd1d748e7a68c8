/* Stand-in for the Kingdee Cosmic platform: LinkEntryProp. */
package kd.bos.entity.property;

/** An entry property (LinkEntry). */
public class LinkEntryProp extends EntryProp {
}
