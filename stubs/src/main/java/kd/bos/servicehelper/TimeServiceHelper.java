/* Stand-in for the Kingdee Cosmic platform: TimeServiceHelper. */
package kd.bos.servicehelper;

public class TimeServiceHelper {
}
