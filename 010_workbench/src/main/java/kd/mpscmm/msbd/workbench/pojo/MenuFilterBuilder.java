/*
 * Collects, per app, the menu IDs a user should not see, each as a map from app ID to a set of
 * menu IDs. The methods that take app IDs also record them in the builder's own set.
 * getHideMenuMap iterates only that recorded set, so it has to be called after those methods to
 * cover their apps.
 */
package kd.mpscmm.msbd.workbench.pojo;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mpscmm.msbd.workbench.util.CardUtils;

/**
 * 门户菜单过滤：按应用取用户不可见的菜单（无权限、产品黑名单、门户隐藏），结果均为 应用ID -> 菜单ID集合
 */
public class MenuFilterBuilder {

    private final Long userId;

    /** 已处理过的应用，用于门户隐藏菜单按应用归集 */
    private final Set<String> appIds = new HashSet<>(16);

    public MenuFilterBuilder(Long userId) {
        this.userId = userId;
    }

    /**
     * 用户无权限的菜单
     */
    public Map<String, Set<String>> getNoPermMenuIdsByAppIds(Set<String> appIds) {
        // Records the apps for getHideMenuMap before querying.
        this.appIds.addAll(appIds);
        Map<String, Set<String>> result = new HashMap<>(appIds.size());
        Map<String, Set<String>> noPermMenus = PermissionServiceHelper.getUserNoPermMenuByBatchApp(userId, appIds);
        if (noPermMenus != null) {
            // Each service set is copied into a new HashSet. A null reply gives an empty map.
            noPermMenus.forEach((appId, menuIds) -> result.put(appId, new HashSet<>(menuIds)));
        }
        return result;
    }

    /**
     * 产品黑名单菜单
     */
    public Map<String, Set<String>> getBlackMenuIdsByAppIds(Set<String> appIds) {
        this.appIds.addAll(appIds);
        Map<String, Set<String>> result = new HashMap<>(appIds.size());
        for (String appId : appIds) {
            // Apps with no blacklisted menus get no key in the result.
            List<String> blackMenus = CardUtils.getProductBlackMenus(appId);
            if (blackMenus != null && !blackMenus.isEmpty()) {
                result.put(appId, new HashSet<>(blackMenus));
            }
        }
        return result;
    }

    /**
     * 门户隐藏的菜单（如未启用云之家时的相关菜单），按已处理的应用归集
     */
    public Map<String, Set<String>> getHideMenuMap() {
        // Uses only the apps recorded by earlier calls, so on a new builder it returns an empty
        // map.
        Map<String, Set<String>> result = new HashMap<>(appIds.size());
        List<String> hideMenus = CardUtils.getHideMenus();
        if (hideMenus == null || hideMenus.isEmpty()) {
            return result;
        }
        for (String appId : appIds) {
            Set<String> appHideMenus = new HashSet<>(8);
            for (AppMenuInfo menu : getMenus(appId)) {
                // Keeps only the menus of this app that appear in the global hide list. Apps with
                // no match are left out.
                if (hideMenus.contains(menu.getId())) {
                    appHideMenus.add(menu.getId());
                }
            }
            if (!appHideMenus.isEmpty()) {
                result.put(appId, appHideMenus);
            }
        }
        return result;
    }

    /**
     * 隐藏的帮助菜单及灰度菜单：本产品的应用菜单中没有帮助、灰度菜单，各应用为空
     */
    public Map<String, Set<String>> getHideHelpMenuAndGrayMenu(Set<String> appIds) {
        // Records the apps and maps each one to a new empty set, so every requested app has a key.
        this.appIds.addAll(appIds);
        Map<String, Set<String>> result = new HashMap<>(appIds.size());
        for (String appId : appIds) {
            result.put(appId, new HashSet<>(0));
        }
        return result;
    }

    /**
     * 业务应用配置中隐藏的菜单：应用菜单元数据没有隐藏标记，各应用为空
     */
    public Map<String, Set<String>> getBizAppHideMenuIdsByAppIds(Set<String> appIds) {
        // Delegates to the method above, so it also records the apps and returns empty sets.
        return getHideHelpMenuAndGrayMenu(appIds);
    }

    private List<AppMenuInfo> getMenus(String appId) {
        List<AppMenuInfo> menus = AppMetadataCache.getAppMenusInfoByAppId(appId);
        // A null from the metadata cache is treated as an app with no menus.
        return menus == null ? Collections.emptyList() : menus;
    }
}
