/* Stand-in for the Kingdee Cosmic platform: DynamicObjectCollection. */
package kd.bos.dataentity.entity;

public class DynamicObjectCollection {
}
