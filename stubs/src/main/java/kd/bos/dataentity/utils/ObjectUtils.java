/* Stand-in for the Kingdee Cosmic platform: ObjectUtils. */
package kd.bos.dataentity.utils;

public class ObjectUtils {
}
