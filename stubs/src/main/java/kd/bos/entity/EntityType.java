/* Stand-in for the Kingdee Cosmic platform: EntityType. */
package kd.bos.entity;

public class EntityType {
}
