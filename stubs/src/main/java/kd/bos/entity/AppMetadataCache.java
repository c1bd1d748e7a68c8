/* Stand-in for the Kingdee Cosmic platform: AppMetadataCache. Applications are known by number or id: a few
   the project names, any other number stands for an app of that number (id = number). Menus are registered
   with addMenu (none by default). */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppMetadataCache {
    private static final Map<String, AppInfo> APPS = new ConcurrentHashMap<>();
    private static final Map<String, List<AppMenuInfo>> MENUS = new ConcurrentHashMap<>();

    static {
        register(new AppInfo("/JJVQ13HQZAJ", "sm", "销售管理", "scmc"));
        register(new AppInfo("/JJVO8XV9MVB", "pm", "采购管理", "scmc"));
        register(new AppInfo("/JJVSQ/JV0ZJ", "im", "库存管理", "scmc"));
        register(new AppInfo("msbd", "msbd", "供应链基础数据", "mpscmm"));
        register(new AppInfo("msmod", "msmod", "供应链模型", "mpscmm"));
        register(new AppInfo("mscommon", "mscommon", "供应链公共", "mpscmm"));
    }

    private AppMetadataCache() {
    }

    public static void register(AppInfo app) {
        APPS.put(app.getNumber(), app);
        APPS.put(app.getId(), app);
    }

    public static void addMenu(String appNumberOrId, AppMenuInfo menu) {
        AppInfo app = getAppInfo(appNumberOrId);
        MENUS.computeIfAbsent(app.getNumber(), k -> new ArrayList<>()).add(menu);
    }

    public static AppInfo getAppInfo(String appNumberOrId) {
        if (appNumberOrId == null) {
            return null;
        }
        return APPS.computeIfAbsent(appNumberOrId, n -> new AppInfo(n, n, n, null));
    }

    public static String getAppNumberById(String appId) {
        AppInfo app = getAppInfo(appId);
        return app == null ? null : app.getNumber();
    }

    public static List<AppMenuInfo> getAppMenusInfoByAppId(String appNumberOrId) {
        AppInfo app = getAppInfo(appNumberOrId);
        return app == null ? new ArrayList<>() : new ArrayList<>(MENUS.getOrDefault(app.getNumber(), new ArrayList<>()));
    }

    public static AppMenuInfo getAppMenuInfo(String appNumberOrId, String menuId) {
        for (AppMenuInfo m : getAppMenusInfoByAppId(appNumberOrId)) {
            if (m.getId() != null && m.getId().equals(menuId)) {
                return m;
            }
        }
        return null;
    }
}
