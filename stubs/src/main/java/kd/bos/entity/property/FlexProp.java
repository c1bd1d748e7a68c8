/* Stand-in for the Kingdee Cosmic platform: FlexProp. */
package kd.bos.entity.property;

/** A basedata reference field (Flex). */
public class FlexProp extends BasedataProp {
}
