/* Stand-in for the Kingdee Cosmic platform: DynamicObjectType. */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {
}
