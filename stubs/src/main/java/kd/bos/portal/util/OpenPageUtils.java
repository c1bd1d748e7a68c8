/* Stand-in for the Kingdee Cosmic platform: OpenPageUtils (opens an application page from the portal: the
   view shows the page's form with the given parameters as custom parameters). */
package kd.bos.portal.util;

import java.util.Map;

import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class OpenPageUtils {
    private OpenPageUtils() {
    }

    public static void openApp(String appNumber, String menuId, Map<String, Object> params, IFormView view) {
        FormShowParameter p = new FormShowParameter();
        Object form = params == null ? null : params.get("formnumber");
        if (form == null && params != null) {
            form = params.get("appmainnumber");
        }
        AppMenuInfo menu = menuId == null ? null : AppMetadataCache.getAppMenuInfo(appNumber, menuId);
        if (form == null && menu != null) {
            form = menu.getFormId();
        }
        p.setFormId(form == null ? appNumber : String.valueOf(form));
        p.setAppId(appNumber);
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                p.setCustomParam(e.getKey(), e.getValue());
            }
        }
        p.setCustomParam("menuid", menuId);
        view.showForm(p);
    }

    public static void openAppForCardCount(String appNumber, String menuId, Map<String, Object> params,
            IFormView view) {
        openApp(appNumber, menuId, params, view);
    }

    public static void openMenu(IFormView view, String menuId, String appId) {
        AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appId, menuId);
        FormShowParameter p = new FormShowParameter();
        p.setFormId(menu == null || menu.getFormId() == null ? appId : menu.getFormId());
        p.setAppId(appId);
        p.setCustomParam("menuid", menuId);
        view.showForm(p);
    }

    /** Every user may use every filter scheme in the stand-in. */
    public static boolean isHaveSchemeAuth(String schemeId, long userId) {
        return true;
    }
}
