/* Stand-in for the Kingdee Cosmic platform: CacheKeyUtil. */
package kd.bos.entity.cache;

public class CacheKeyUtil {
}
