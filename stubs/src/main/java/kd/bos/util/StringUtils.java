/* Stand-in for the Kingdee Cosmic platform: StringUtils. */
package kd.bos.util;

public class StringUtils {
}
