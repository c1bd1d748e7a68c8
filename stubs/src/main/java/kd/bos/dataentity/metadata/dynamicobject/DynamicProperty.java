/* Stand-in for the Kingdee Cosmic platform: DynamicProperty. */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {
}
