/* Stand-in for the Kingdee Cosmic platform: EntityItem. */
package kd.bos.metadata.entity;

public class EntityItem<T> {
}
