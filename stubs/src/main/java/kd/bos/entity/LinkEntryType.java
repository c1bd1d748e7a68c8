/* Stand-in for the Kingdee Cosmic platform: LinkEntryType. */
package kd.bos.entity;

public class LinkEntryType {
}
