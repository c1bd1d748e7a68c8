/* Stand-in for the Kingdee Cosmic platform: SubEntryEntity. */
package kd.bos.metadata.entity;

public class SubEntryEntity extends EntryEntity {
}
