/* Stand-in for the Kingdee Cosmic platform: EncreptSessionUtils. */
package kd.bos.session;

public class EncreptSessionUtils {
}
