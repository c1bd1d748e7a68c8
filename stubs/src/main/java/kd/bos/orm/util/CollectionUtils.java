/* Stand-in for the Kingdee Cosmic platform: CollectionUtils. */
package kd.bos.orm.util;

public class CollectionUtils {
}
