/* Stand-in for the Kingdee Cosmic platform: DistributeCacheHAPolicy. */
package kd.bos.cache;

public class DistributeCacheHAPolicy {
}
