/* Stand-in for the Kingdee Cosmic platform: MasterBasedataProp. */
package kd.bos.entity.property;

public class MasterBasedataProp {
}
