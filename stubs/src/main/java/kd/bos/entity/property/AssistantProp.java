/* Stand-in for the Kingdee Cosmic platform: AssistantProp. */
package kd.bos.entity.property;

public class AssistantProp {
}
