/* Stand-in for the Kingdee Cosmic platform: IPortalAppMenuExtService (extension hiding portal menus). */
package kd.bos.portal.service;

import java.util.Map;
import java.util.Set;

public interface IPortalAppMenuExtService {
    /** Menu ids to hide per app id, out of the given menus per app id. */
    Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId, Map<String, Set<String>> menuIdsByAppId);
}
