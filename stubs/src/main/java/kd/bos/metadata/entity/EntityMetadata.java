/* Stand-in for the Kingdee Cosmic platform: EntityMetadata. */
package kd.bos.metadata.entity;

public class EntityMetadata {
}
