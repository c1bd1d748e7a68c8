/* Stand-in for the Kingdee Cosmic platform: SubEntryProp. */
package kd.bos.entity.property;

public class SubEntryProp {
}
