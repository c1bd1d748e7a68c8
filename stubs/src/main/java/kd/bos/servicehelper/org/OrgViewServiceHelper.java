/* Stand-in for the Kingdee Cosmic platform: OrgViewServiceHelper. */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;

public class OrgViewServiceHelper {
    private OrgViewServiceHelper() {
    }

    /** The user's organisations with permission: the current org. */
    public static List<Map<String, String>> getAllPermissionOrgs(String formId, String viewType) {
        List<Map<String, String>> list = new ArrayList<>();
        Map<String, String> org = new HashMap<>();
        org.put("id", String.valueOf(RequestContext.get().getOrgId()));
        list.add(org);
        return list;
    }
}
