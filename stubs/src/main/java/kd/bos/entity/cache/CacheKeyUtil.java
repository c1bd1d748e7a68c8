/* Stand-in for the Kingdee Cosmic platform: CacheKeyUtil. */
package kd.bos.entity.cache;

/** Parts of cache keys. */
public class CacheKeyUtil {

    /** The data centre (account) id of the stand-in. */
    public static String getAcctId() {
        return "msbd";
    }
}
