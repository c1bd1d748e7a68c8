/* Stand-in for the Kingdee Cosmic platform: DispatchServiceHelper. */
package kd.bos.servicehelper;

public class DispatchServiceHelper {
}
