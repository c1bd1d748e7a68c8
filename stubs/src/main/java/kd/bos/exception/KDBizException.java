/* Stand-in for the Kingdee Cosmic platform: KDBizException. */
package kd.bos.exception;

public class KDBizException {
}
