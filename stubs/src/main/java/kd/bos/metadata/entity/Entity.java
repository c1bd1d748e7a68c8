/* Stand-in for the Kingdee Cosmic platform: Entity. */
package kd.bos.metadata.entity;

public class Entity<T, R> {
}
