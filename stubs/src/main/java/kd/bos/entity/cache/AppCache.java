/* Stand-in for the Kingdee Cosmic platform: AppCache. */
package kd.bos.entity.cache;

public class AppCache {
}
