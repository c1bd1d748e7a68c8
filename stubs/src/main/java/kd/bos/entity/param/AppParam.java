/* Stand-in for the Kingdee Cosmic platform: AppParam. */
package kd.bos.entity.param;

public class AppParam {
}
