/* Stand-in for the Kingdee Cosmic platform: DynamicObject. */
package kd.bos.dataentity.entity;

public class DynamicObject {
}
