/* Stand-in for the Kingdee Cosmic platform: ConcurrentPolicyEnum. */
package kd.bos.kdtx.common.idemponent.properties;

public class ConcurrentPolicyEnum {
}
