/* Stand-in for the Kingdee Cosmic platform: StringUtils. */
package kd.bos.dataentity.utils;

public class StringUtils {
}
