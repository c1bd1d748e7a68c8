/* Stand-in for the Kingdee Cosmic platform: EntityMetadataCache. */
package kd.bos.entity;

public class EntityMetadataCache {
}
