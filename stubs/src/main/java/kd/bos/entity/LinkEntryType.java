/* Stand-in for the Kingdee Cosmic platform: LinkEntryType. */
package kd.bos.entity;

/** An entry entity (LinkEntry). */
public class LinkEntryType extends EntryType {

    public LinkEntryType() {
    }

    public LinkEntryType(String name) {
        super(name);
    }
}
