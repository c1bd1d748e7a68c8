/* Stand-in for the Kingdee Cosmic platform: CommonParam. */
package kd.bos.kdtx.common;

public class CommonParam {
}
