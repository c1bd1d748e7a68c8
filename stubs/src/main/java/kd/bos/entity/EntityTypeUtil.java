/* Stand-in for the Kingdee Cosmic platform: EntityTypeUtil. */
package kd.bos.entity;

public class EntityTypeUtil {
}
