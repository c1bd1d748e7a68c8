/* Stand-in for the Kingdee Cosmic platform: IdempotentProperties. */
package kd.bos.kdtx.common.idemponent.properties;

public class IdempotentProperties {
}
