/* Stand-in for the Kingdee Cosmic platform: SubEntryType. */
package kd.bos.entity;

public class SubEntryType {
}
