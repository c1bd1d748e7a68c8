/* Stand-in for the Kingdee Cosmic platform: OrmUtils. */
package kd.bos.dataentity.utils;

public class OrmUtils {
}
