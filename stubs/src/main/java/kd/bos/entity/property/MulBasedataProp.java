/* Stand-in for the Kingdee Cosmic platform: MulBasedataProp. */
package kd.bos.entity.property;

public class MulBasedataProp {
}
