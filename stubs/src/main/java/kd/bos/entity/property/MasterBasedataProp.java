/* Stand-in for the Kingdee Cosmic platform: MasterBasedataProp. */
package kd.bos.entity.property;

/** A basedata reference field (MasterBasedata). */
public class MasterBasedataProp extends BasedataProp {
}
