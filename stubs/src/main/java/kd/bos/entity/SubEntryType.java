/* Stand-in for the Kingdee Cosmic platform: SubEntryType. */
package kd.bos.entity;

/** An entry entity (SubEntry). */
public class SubEntryType extends EntryType {

    public SubEntryType() {
    }

    public SubEntryType(String name) {
        super(name);
    }
}
