/* Stand-in for the Kingdee Cosmic platform: ItemClassProp. */
package kd.bos.entity.property;

/** A basedata reference field (ItemClass). */
public class ItemClassProp extends BasedataProp {
}
