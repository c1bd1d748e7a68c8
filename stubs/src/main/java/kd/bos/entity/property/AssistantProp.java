/* Stand-in for the Kingdee Cosmic platform: AssistantProp. */
package kd.bos.entity.property;

/** A basedata reference field (Assistant). */
public class AssistantProp extends BasedataProp {
}
