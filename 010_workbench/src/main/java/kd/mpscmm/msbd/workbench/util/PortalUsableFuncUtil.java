/*
 * Finds the business apps in which the current user can use at least one menu. It reads every app
 * id, fetches the user's denied menus for all of them in one batch permission call, and then
 * checks each app's menus against its denied set.
 */
package kd.mpscmm.msbd.workbench.util;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 门户可用功能：当前用户有权使用的应用
 */
public class PortalUsableFuncUtil {

    private static final String BIZ_APP = "bos_devportal_bizapp";

    private final Log logger;

    public PortalUsableFuncUtil(Log logger) {
        this.logger = logger;
    }

    /**
     * 当前用户有权限的应用ID：应用下至少有一个菜单当前用户有权限
     */
    public Set<String> getUserHasPerAppIds() {
        Set<String> appIds = new HashSet<>(16);
        for (DynamicObject app : QueryServiceHelper.query(BIZ_APP, "id", new QFilter[0])) {
            appIds.add(app.getString("id"));
        }
        Set<String> hasPermAppIds = new HashSet<>(appIds.size());
        // With no apps, the permission service is not called and the empty set is returned.
        if (appIds.isEmpty()) {
            return hasPermAppIds;
        }
        long userId = RequestContext.get().getCurrUserId();
        Map<String, Set<String>> noPermMenus = PermissionServiceHelper.getUserNoPermMenuByBatchApp(userId, appIds);
        for (String appId : appIds) {
            List<AppMenuInfo> menus = AppMetadataCache.getAppMenusInfoByAppId(appId);
            // Apps with no menus are never included.
            if (menus == null || menus.isEmpty()) {
                continue;
            }
            // A missing map or a missing entry for an app means no menus are denied. For example,
            // an app with menus m1 and m2 is included when m1 is denied, and excluded when both
            // are denied.
            Set<String> noPerm = noPermMenus == null ? null : noPermMenus.get(appId);
            boolean hasPerm = menus.stream().anyMatch(menu -> noPerm == null || !noPerm.contains(menu.getId()));
            if (hasPerm) {
                hasPermAppIds.add(appId);
            }
        }
        logger.info("getUserHasPerAppIds user " + userId + " apps: " + hasPermAppIds.size());
        return hasPermAppIds;
    }
}
