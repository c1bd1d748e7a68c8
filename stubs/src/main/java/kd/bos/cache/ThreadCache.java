/* Stand-in for the Kingdee Cosmic platform: ThreadCache. */
package kd.bos.cache;

public class ThreadCache {
}
