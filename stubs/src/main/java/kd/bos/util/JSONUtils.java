/* Stand-in for the Kingdee Cosmic platform: JSONUtils. */
package kd.bos.util;

public class JSONUtils {
}
