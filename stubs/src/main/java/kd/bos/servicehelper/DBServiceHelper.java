/* Stand-in for the Kingdee Cosmic platform: DBServiceHelper. */
package kd.bos.servicehelper;

public class DBServiceHelper {
}
