/* Stand-in for the Kingdee Cosmic platform: EntryType. */
package kd.bos.entity;

public class EntryType {
}
