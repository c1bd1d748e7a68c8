/* Stand-in for the Kingdee Cosmic platform: DynamicSimpleProperty. */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty {
}
