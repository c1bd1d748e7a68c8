/*
 * Decides whether price-control features should be blocked for the current user, returning a map
 * whose "isCancel" flag and "cancelMessage" text tell the caller the outcome. The decision depends
 * on the product mode type, the product version string, and whether the requested control object
 * is in a fixed set. Depending on those, it asks the license service about the user's rights to
 * that object, the user's membership in group 401, and the set of licensed application modules.
 * Any failed check returns early with a message. Every other path ends with isCancel false.
 */
package kd.mpscmm.msbd.pricemodel.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 描述:  检查授权
 */
public class LicenseHelper {
    private static final Log log = LogFactory.getLog(LicenseHelper.class);
    /**
     * Control-object identifiers that get a per-object license check. The set is filled once in
     * the static block and only read afterwards.
     */
    private static HashSet<String> entitys = new HashSet<>();

    static {
        entitys.add("pms_pricecontrolscheme");
        entitys.add("pms_pricecontrolstrategy");

        entitys.add("pmp_pricecontrolscheme");
        entitys.add("pmp_pricecontrolstrategy");

        entitys.add("plat_quotescheme");
        entitys.add("plat_quotestrategy");
    }

    /**
     * 描述: 限价单据授权控制
     *
     * @param pageId 应用标识，pms/sm 按销售管理校验，pmp/pm 按采购管理校验
     * @param entity 控制对象的标识，如限价方案、限价策略对象的标识
     * @return isCancel=true 不进行限价 false 进行限价
     * cancelMessage null 空串 非空 提示消息
     */
    public static Map<String, Object> checkLicense(String pageId, String entity) {

        // Every return path puts both "isCancel" and "cancelMessage", so callers can always read
        // both keys.
        Map<String, Object> result = new HashMap<>(8);
        // With no application id, no license service is called and the request is allowed.
        if (StringUtils.isEmpty(pageId)) {
            result.put("isCancel", false);
            result.put("cancelMessage", null);
            return result;
        }
        String version = LicenseServiceHelper.getProductVersion();
        Long userId = UserServiceHelper.getCurrentUserId();
        log.info("userId:" + userId);
        // Resolved from the pageId as passed in, before it is remapped below. This id is the one
        // used for the per-object checks.
        String appInnerId = AppMetadataCache.getAppInfo(pageId).getId();
        log.info("appInnerId1:" + appInnerId);
        log.info("version:" + version);
        log.info("formId:" + entity);
        // Only mode types 2 and 3 are handled. Any other value skips both blocks and reaches the
        // final allow result.
        int productType = LicenseServiceHelper.getModeType();
        log.info("productType:" + productType);
        //标准版判断
        //限价方案、限价策略等单据单独判断
        if (productType == 2) {//标准版
            // In mode 2 only the exact version "1.0" triggers the per-object check. Objects
            // outside the set, or other versions, fall through to allow.
            if (entity != null && entitys.contains(entity) && "1.0".equals(version)) {
                LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkByAppAndBizObj(appInnerId, entity, userId);
                Boolean isUserInGroup = licenseCheckResult.getHasLicense();
                if (!isUserInGroup) {
                    result.put("isCancel", true);
                    result.put("cancelMessage", licenseCheckResult.getMsg());
                    return result;
                }
            }
        }

        //旗舰版判断
        if (productType == 3) {

            //限价方案、限价策略等单据单独判断
            if (entity != null && entitys.contains(entity) && ("2.0".equals(version) || "3.0".equals(version) || "4.0".equals(version) )) {
                // In mode 3 the per-object check runs for versions "2.0", "3.0" and "4.0". A user
                // without the object license is blocked with the service's own message.
                LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkByAppAndBizObj(appInnerId, entity, userId);
                Boolean isUserInGroup = licenseCheckResult.getHasLicense();
                if (!isUserInGroup) {
                    result.put("isCancel", true);
                    result.put("cancelMessage", licenseCheckResult.getMsg());
                    return result;
                }
            }

            // For these versions mode 3 stops after the per-object check. Version "1.0" is allowed
            // here even for listed objects, because the check above excludes it.
            if ("1.0".equals(version) || "2.0".equals(version) || "3.0".equals(version) || "4.0".equals(version) ) {
                result.put("isCancel", false);
                result.put("cancelMessage", null);
                return result;
            }
            String AppName = "";
            // Collapses the two ids per application into "sm" or "pm" so they can be looked up in
            // metadata later. The app name gets a trailing full-width comma so it fits between msg
            // and msg1.
            if ("pms".equals(pageId) || "sm".equals(pageId)) {
                pageId = "sm";
                AppName = ResManager.loadKDString("销售管理应用许可", "LicenseHelper_0", "mpscmm-msbd-pricemodel", new Object[0]);
                AppName = AppName + "，";
            } else if ("pmp".equals(pageId) || "pm".equals(pageId)) {
                pageId = "pm";
                AppName = ResManager.loadKDString("采购管理应用许可", "LicenseHelper_1", "mpscmm-msbd-pricemodel", new Object[0]);
                AppName = AppName + "，";
            } else {
                // Unknown ids become null, which switches to the either-application module check
                // below. AppName stays empty in that case.
                pageId = null;
            }

            String msg = ResManager.loadKDString("没有在“财务+供应链+制造”分组中。", "LicenseHelper_3", "mpscmm-msbd-pricemodel", new Object[0]);
            String msg1 = ResManager.loadKDString("请联系管理员", "LicenseHelper_4", "mpscmm-msbd-pricemodel", new Object[0]);

            LicenseCheckResult checkResult = LicenseServiceHelper.checkUserInGroup(userId, 401L);

            // A null answer from the group check is treated as a license failure, not as a pass.
            if (null == checkResult) {
                result.put("isCancel", true);
                result.put("cancelMessage", ResManager.loadKDString("获取许可异常。", "LicenseHelper_2", "mpscmm-msbd-pricemodel", new Object[0]));
                return result;
            }
            StringBuilder logStr = new StringBuilder();
            logStr.append("checkResult:")
                    .append(checkResult.getHasLicense())
                    .append("||")
                    .append(null != checkResult.getMsg() ? checkResult.getMsg() : "");
            log.info(logStr.toString());
            if (!checkResult.getHasLicense()) {
                result.put("isCancel", true);
                // Example: pageId "pmp" gives msg + the purchase-management license name + "，" +
                // msg1. For an unknown id the middle part is empty.
                result.put("cancelMessage", msg + AppName + msg1);
                return result;
            }
            Set<String> appInnerIdSet = LicenseServiceHelper.getLicenseModules();
            log.info("appInnerIdSet:" + appInnerIdSet);

            // A null module set also blocks, with the same generic license error as above.
            if (appInnerIdSet == null) {
                result.put("isCancel", true);
                result.put("cancelMessage", ResManager.loadKDString("获取许可异常。", "LicenseHelper_2", "mpscmm-msbd-pricemodel", new Object[0]));
                return result;
            }
            // With no recognised application, the user passes if either the "sm" or the "pm"
            // module is licensed.
            if (pageId == null) {
                String innerIdTmp1 = AppMetadataCache.getAppInfo("sm").getId();
                String innerIdTmp2 = AppMetadataCache.getAppInfo("pm").getId();
                if (!appInnerIdSet.contains(innerIdTmp1) && !appInnerIdSet.contains(innerIdTmp2)) {
                    result.put("isCancel", true);
                    result.put("cancelMessage", msg + AppName + msg1);
                    return result;
                }
            } else {
                // Re-resolved after normalisation, so "pms" is checked against the "sm"
                // application id.
                appInnerId = AppMetadataCache.getAppInfo(pageId).getId();
                log.info("appInnerId2:" + appInnerId);
                if (!appInnerIdSet.contains(appInnerId)) {
                    result.put("isCancel", true);
                    result.put("cancelMessage", msg + AppName + msg1);
                    return result;
                }
            }
        }
        result.put("isCancel", false);
        result.put("cancelMessage", null);
        return result;
    }
}
