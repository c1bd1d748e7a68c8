/* Stand-in for the Kingdee Cosmic platform: AppMetadataCache. Applications are known by number or id: a few
   the project names, any other number stands for an app of that number (id = number). An app's menus are those
   registered with addMenu and the rows of its bos_devportal_bizapp menuentry (menuid, menuname, formid). */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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
        if (app == null) {
            return new ArrayList<>();
        }
        List<AppMenuInfo> menus = new ArrayList<>(MENUS.getOrDefault(app.getNumber(), new ArrayList<>()));
        QFilter ofApp = new QFilter("id", "in", new Object[] {app.getId(), app.getNumber()});
        for (DynamicObject m : QueryServiceHelper.query("bos_devportal_bizapp",
                "menuentry.menuid menuid, menuentry.menuname menuname, menuentry.formid formid", new QFilter[] {ofApp})) {
            if (m.getString("menuid") != null && !m.getString("menuid").isEmpty()) {
                menus.add(new AppMenuInfo(m.getString("menuid"), m.getString("menuname"), m.getString("formid")));
            }
        }
        return menus;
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
