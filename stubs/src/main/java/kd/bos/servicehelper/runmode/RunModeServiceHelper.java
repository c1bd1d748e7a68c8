/* Stand-in for the Kingdee Cosmic platform: RunModeServiceHelper. */
package kd.bos.servicehelper.runmode;

public class RunModeServiceHelper {
    private RunModeServiceHelper() {
    }

    public static boolean isGalaxyMode() {
        return false;
    }
}
