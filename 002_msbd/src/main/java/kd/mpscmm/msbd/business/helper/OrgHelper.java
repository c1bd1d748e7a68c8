package kd.mpscmm.msbd.business.helper;

import java.util.Map;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织 helper
 */
public class OrgHelper {

    /**
     * 取组织所属的法人公司（核算主体）
     *
     * @param orgId           组织id
     * @param isBizUnit       是否业务单元
     * @param isSearchUpward  是否向上查找
     * @return 公司信息（key "id" 为公司id），取不到时为null
     */
    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean isBizUnit, Boolean isSearchUpward) {
        if (orgId == null) {
            return null;
        }
        return OrgUnitServiceHelper.getCompanyByOrg(orgId, isBizUnit, isSearchUpward);
    }
}
