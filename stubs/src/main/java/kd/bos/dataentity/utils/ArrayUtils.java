/* Stand-in for the Kingdee Cosmic platform: ArrayUtils. */
package kd.bos.dataentity.utils;

public class ArrayUtils {
}
