/* Stand-in for the Kingdee Cosmic platform: PublishedAppMenuUtil (analytics menus published to an app: none). */
package kd.bos.qing.plugin.appmenu;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.AppMenuInfo;

public class PublishedAppMenuUtil {
    private PublishedAppMenuUtil() {
    }

    public static List<AppMenuInfo> getPublishedAppQingMenuList(String appId) {
        return new ArrayList<>();
    }
}
