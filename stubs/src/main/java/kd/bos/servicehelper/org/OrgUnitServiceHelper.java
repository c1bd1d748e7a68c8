/* Stand-in for the Kingdee Cosmic platform: OrgUnitServiceHelper. One flat organisation model: an org is its own
   company, accounting org and default org for every view; no hierarchy below an org. */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.org.model.OrgRelationParam;

public class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    public static long getOrgForFormDefValue(OrgRelationParam param) {
        return param == null || param.getOrgId() == null ? 0L : param.getOrgId();
    }

    public static Map<String, Object> getOrgRelation(OrgRelationParam param) {
        Map<String, Object> map = new HashMap<>();
        if (param != null && param.getOrgId() != null) {
            // one org in every view: it is its own related org, and the default one
            map.put("id", param.getOrgId());
            map.put("orgId", new ArrayList<>(List.of(param.getOrgId())));
            Map<String, Object> row = new HashMap<>();
            row.put("orgId", param.getOrgId());
            row.put("isDefault", Boolean.TRUE);
            map.put("data", new ArrayList<>(List.of(row)));
        }
        return map;
    }

    public static Map<String, Object> getCompanyByOrg(Long orgId, boolean isBizUnit, boolean searchUpward) {
        if (orgId == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("id", orgId);
        return map;
    }

    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean isBizUnit, Boolean searchUpward) {
        return getCompanyByOrg(orgId, Boolean.TRUE.equals(isBizUnit), Boolean.TRUE.equals(searchUpward));
    }

    /** 1: multi-organisation management mode. */
    public static int getOrgmanageMode() {
        return 1;
    }

    public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
        List<Long> result = new ArrayList<>();
        if (includeSelf && orgIds != null) {
            result.addAll(orgIds);
        }
        return result;
    }
}
