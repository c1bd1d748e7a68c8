/* Stand-in for the Kingdee Cosmic platform: DistributeSessionlessCache. */
package kd.bos.cache;

public class DistributeSessionlessCache {
}
