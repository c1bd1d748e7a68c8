/* Stand-in for the Kingdee Cosmic platform: EntryEntity. */
package kd.bos.metadata.entity;

public class EntryEntity extends Entity<Object, Object> {
}
