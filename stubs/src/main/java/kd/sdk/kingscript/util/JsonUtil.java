/* Stand-in for the Kingdee Cosmic platform: JsonUtil. */
package kd.sdk.kingscript.util;

public class JsonUtil {
}
