/* Stand-in for the Kingdee Cosmic platform: RunModeServiceHelper. */
package kd.bos.servicehelper.runmode;

public class RunModeServiceHelper {
}
