/* Stand-in for the Kingdee Cosmic platform: ItemClassProp. */
package kd.bos.entity.property;

public class ItemClassProp {
}
