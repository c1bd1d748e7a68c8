/* Stand-in for the Kingdee Cosmic platform: CollectionUtils. */
package kd.bos.orm.util;

/** Emptiness of collections and maps (the same as kd.bos.util.CollectionUtils). */
public class CollectionUtils extends kd.bos.util.CollectionUtils {
}
