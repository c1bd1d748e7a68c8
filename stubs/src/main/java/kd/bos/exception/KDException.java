/* Stand-in for the Kingdee Cosmic platform: KDException. */
package kd.bos.exception;

public class KDException {
}
