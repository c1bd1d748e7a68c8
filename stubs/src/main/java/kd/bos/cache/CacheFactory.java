/* Stand-in for the Kingdee Cosmic platform: CacheFactory. */
package kd.bos.cache;

public class CacheFactory {
}
