/* Stand-in for the Kingdee Cosmic platform: ConcurrentPolicyEnum (what a repeated call does meanwhile). */
package kd.bos.kdtx.common.idemponent.properties;

public enum ConcurrentPolicyEnum {
    QUICK_RETURN, WAIT
}
