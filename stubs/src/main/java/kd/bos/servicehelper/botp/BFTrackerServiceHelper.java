/* Stand-in for the Kingdee Cosmic platform: BFTrackerServiceHelper. */
package kd.bos.servicehelper.botp;

public class BFTrackerServiceHelper {
}
