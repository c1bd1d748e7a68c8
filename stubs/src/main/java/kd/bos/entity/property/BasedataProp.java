/* Stand-in for the Kingdee Cosmic platform: BasedataProp. */
package kd.bos.entity.property;

public class BasedataProp {
}
