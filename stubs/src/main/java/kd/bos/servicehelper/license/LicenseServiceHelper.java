/* Stand-in for the Kingdee Cosmic platform: LicenseServiceHelper. No licence is installed here: every check
   answers "no licence" (the project's checks stay in force). */
package kd.bos.servicehelper.license;

import java.util.HashSet;
import java.util.Set;

import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.service.ServiceFactory;

public class LicenseServiceHelper {
    public static final String NO_LICENSE = "没有可用的许可。";

    private LicenseServiceHelper() {
    }

    /** No licensed product version. */
    public static String getProductVersion() {
        return "";
    }

    public static int getModeType() {
        return ServiceFactory.getService(ILicenseService.class).getModeType();
    }

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String entityNumber, Long userId) {
        return new LicenseCheckResult(Boolean.FALSE, NO_LICENSE);
    }

    public static LicenseCheckResult checkUserInGroup(Long userId, long groupId) {
        return new LicenseCheckResult(Boolean.FALSE, NO_LICENSE);
    }

    public static Set<String> getLicenseModules() {
        return new HashSet<>();
    }
}
