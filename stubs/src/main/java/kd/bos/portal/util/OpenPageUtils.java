/* Stand-in for the Kingdee Cosmic platform: OpenPageUtils. */
package kd.bos.portal.util;

public class OpenPageUtils {
}
