/* Stand-in for the Kingdee Cosmic platform: PermissionServiceHelper. Answers from data: a user is an administrator
   (every permission) when its bos_user row says so (isadmin); any other user holds the permission items (entitynum,
   permitem) of the perm_role rows whose users include it, on every org. A menu is permitted when a role of the user
   holds an item of the menu's form. */
package kd.bos.servicehelper.permission;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /** Whether a role of the user holds the entity's permission item (any item when permItemId is null). */
    private static boolean granted(long userId, String entityNum, String permItemId) {
        if (isAdminUser(userId)) {
            return true;
        }
        QFilter f = new QFilter("users.fbasedataid", "=", userId).and(new QFilter("entryentity.entitynum", "=", entityNum));
        if (permItemId != null) {
            f.and(new QFilter("entryentity.permitem", "=", permItemId));
        }
        return QueryServiceHelper.exists("perm_role", new QFilter[] {f});
    }

    /** 1 = has permission. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        return granted(userId, entityNum, permItemId) ? 1 : 0;
    }

    public static int checkPermission(Long userId, String dimType, long dimId, String appId, String entityNum,
            String permItemId) {
        return granted(userId, entityNum, permItemId) ? 1 : 0;
    }

    public static boolean isAdminUser(long userId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "isadmin", new QFilter[] {new QFilter("id", "=", userId)});
        return user != null && user.getBoolean("isadmin");
    }

    public static boolean isAdminUser(long userId, AdminType type) {
        return isAdminUser(userId);
    }

    public static Set<String> getRolesByUser(Long userId) {
        Set<String> roles = new HashSet<>();
        for (DynamicObject r : QueryServiceHelper.query("perm_role", "id",
                new QFilter[] {new QFilter("users.fbasedataid", "=", userId)})) {
            roles.add(r.getString("id"));
        }
        return roles;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNum,
            String permItemId) {
        return new HasPermOrgResult(granted(userId, entityNum, permItemId), null);
    }

    /** Per app: the ids of its menus whose form the user holds no item of. */
    public static Map<String, Set<String>> getUserNoPermMenuByBatchApp(long userId, Set<String> appIds) {
        Map<String, Set<String>> noPerm = new HashMap<>();
        for (String appId : appIds) {
            for (AppMenuInfo menu : AppMetadataCache.getAppMenusInfoByAppId(appId)) {
                if (!granted(userId, menu.getFormId(), null)) {
                    noPerm.computeIfAbsent(appId, k -> new HashSet<>()).add(menu.getId());
                }
            }
        }
        return noPerm;
    }
}
