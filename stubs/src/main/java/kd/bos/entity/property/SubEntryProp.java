/* Stand-in for the Kingdee Cosmic platform: SubEntryProp. */
package kd.bos.entity.property;

/** An entry property (SubEntry). */
public class SubEntryProp extends EntryProp {
}
