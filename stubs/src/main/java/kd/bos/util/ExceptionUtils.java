/* Stand-in for the Kingdee Cosmic platform: ExceptionUtils. */
package kd.bos.util;

public class ExceptionUtils {
}
