/* Stand-in for the Kingdee Cosmic platform: CollectionUtils. */
package kd.bos.util;

public class CollectionUtils {
}
