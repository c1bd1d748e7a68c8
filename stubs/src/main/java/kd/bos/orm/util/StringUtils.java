/* Stand-in for the Kingdee Cosmic platform: StringUtils. */
package kd.bos.orm.util;

public class StringUtils {
}
