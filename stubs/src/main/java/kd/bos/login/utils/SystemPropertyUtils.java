/* Stand-in for the Kingdee Cosmic platform: SystemPropertyUtils. */
package kd.bos.login.utils;

public class SystemPropertyUtils {
}
