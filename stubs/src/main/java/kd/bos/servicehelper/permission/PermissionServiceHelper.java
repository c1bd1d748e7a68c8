/* Stand-in for the Kingdee Cosmic platform: PermissionServiceHelper. The stand-in's user is an administrator
   with every permission (only the licence refuses). */
package kd.bos.servicehelper.permission;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.model.AdminType;

public class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /** 1 = has permission. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        return 1;
    }

    public static int checkPermission(Long userId, String dimType, long dimId, String appId, String entityNum,
            String permItemId) {
        return 1;
    }

    public static boolean isAdminUser(long userId) {
        return true;
    }

    public static boolean isAdminUser(long userId, AdminType type) {
        return true;
    }

    public static Set<String> getRolesByUser(Long userId) {
        return new HashSet<>();
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNum,
            String permItemId) {
        return new HasPermOrgResult(true, null);
    }

    public static Map<String, Set<String>> getUserNoPermMenuByBatchApp(long userId, Set<String> appIds) {
        return new HashMap<>();
    }
}
