/*
 * Reads application parameters from the platform's cached parameter service. Each lookup builds an
 * AppParam from an app id, an org view code, an org id and 0L, then asks SystemParamServiceHelper
 * for the value under a key. The pm, sm and conm methods hard-code their app id and view code.
 * getSysParamByAppNumber maps an app number onto those same pairs, or resolves other numbers
 * through AppReader, and delegates to the generic method. The generic and batch methods fall back
 * to view code "15" when none is given.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 *
 *	参数加载方法
 */
public class SysParamHelper {

    /**
     * 生产域参数加载
     * @param orgId 组织id，为空时加载当前登录组织(sm域组织)
     * @param key 参数key
     * @return Object 参数值
     */
    public static Object getSysParam4pm(Long orgId, String key) {
        String appId = "/JJVO8XV9MVB";
        // This passes view code "02", while the sm method below passes "03" and the conm method
        // passes "15".
        AppParam appParam = new AppParam(appId,"02",orgId,0L);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
    }

    /**
     * sm域参数加载
     * @param orgId 组织id，为空时加载当前登录组织(pm域组织)
     * @param key 参数key
     * @return Object 参数值
     */
    public static Object getSysParam4sm(Long orgId, String key) {
        String appId = "/JJVQ13HQZAJ";
        AppParam appParam = new AppParam(appId,"03",orgId,0L);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
    }

    /**
     * conm域参数加载
     * @param orgId 组织id，为空时加载当前登录组织
     * @param key 参数key
     * @return Object 参数值
     */
    public static Object getSysParam4conm(Long orgId, String key) {
        //conm域appId
        String appId = "04FF=O0EMI=4";
        AppParam appParam = new AppParam(appId,"15",orgId,0L);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
    }

    /**
     * 通用参数加载方法
     * @param appId 应用标识
     * @param orgViewConst 组织视图，可为空，目前支持如下视图（sm域：02，pm域：03，conm域：15）
     * @param orgId 组织id，为空时加载当前登录组织
     * @param key 参数key
     * @return Object
     */
    public static Object getSysParam(String appId, String orgViewConst, Long orgId, String key) {
        // A view code that CommonUtils.isNull treats as absent is replaced by "15".
        if (CommonUtils.isNull(orgViewConst)) {
            orgViewConst = "15";
        }
        AppParam appParam = new AppParam(appId,orgViewConst,orgId,0L);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
    }

    /**
     * Returns null without a lookup when the app number is absent. Matching ignores case under the
     * English locale, so "PM" and "pm" both reach the first case.
     */
    public static Object getSysParamByAppNumber(String appNumber, String orgViewConst, Long orgId, String key) {
        if (CommonUtils.isNull(appNumber)) {
            return null;
        }
        String appId = null;
        switch (appNumber.toLowerCase(Locale.ENGLISH)) {
            // The pm, sm and sctm cases overwrite any view code the caller passed. The conm case
            // keeps the caller's code, which defaults to "15".
            case "pm":
                appId = "/JJVO8XV9MVB";
                orgViewConst = "02";
                break;
            case "sm":
                appId = "/JJVQ13HQZAJ";
                orgViewConst = "03";
                break;
            case "conm":
                appId = "04FF=O0EMI=4";
                break;
            case "sctm":
                appId = "2FMGQ3DIDO+T";
                orgViewConst = "02";
                break;
            default:
                // Any other number is resolved to an app id by AppReader and keeps the caller's
                // view code.
                appId = AppReader.getAppIdByNumber(appNumber);
                break;
        }
        if (CommonUtils.isNull(orgViewConst)) {
            orgViewConst = "15";
        }
        return getSysParam(appId, orgViewConst, orgId, key);
    }

    /**
     * 批量获取参数
     * @param appId 应用标识
     * @param orgViewConst 组织视图，可为空，目前支持如下视图（sm域：02，pm域：03，conm域：15）
     * @param orgIds 组织id
     * @param key 参数key
     * @return Map<String, Object> key:组织id，value:参数值
     */
    public static Map<String, Object> batchGetSysParam(String appId, String orgViewConst, List<Long> orgIds, String key){
        if (CommonUtils.isNull(orgViewConst)) {
            orgViewConst = "15";
        }
        Map<String, Object> result = new HashMap<>();
        // The org id is null here because the orgs are passed as a list to the batch load.
        AppParam appParam = new AppParam(appId, orgViewConst, null, 0L);
        Map<String, Map<String, Object>> map = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(appParam, orgIds);
        if(map == null ) {
            // A null response yields an empty map rather than null.
            return result;
        }
        // Results are keyed by the org id strings the service returns. Orgs with a null parameter
        // map are skipped, and an org whose map lacks the key maps to null.
        for(Map.Entry<String, Map<String, Object>> entry : map.entrySet()) {
            Map<String, Object>  value = entry.getValue();
            String resultKey = entry.getKey();
            if(value == null ||  resultKey == null) {
                continue;
            }
            Object resultValue = value.get(key);
            result.put(resultKey, resultValue);
        }
        return result;
    }

}
