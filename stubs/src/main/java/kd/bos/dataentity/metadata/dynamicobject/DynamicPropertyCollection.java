/* Stand-in for the Kingdee Cosmic platform: DynamicPropertyCollection. */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicPropertyCollection {
}
