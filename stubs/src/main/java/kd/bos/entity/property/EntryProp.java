/* Stand-in for the Kingdee Cosmic platform: EntryProp. */
package kd.bos.entity.property;

public class EntryProp {
}
