/* Stand-in for the Kingdee Cosmic platform: SystemParamServiceHelper. App parameters live in memory: set
   with setAppParameter(appId, orgId, key, value) (orgId 0 = every org); an unset parameter is null. Bill-type
   parameters are rows of the parameter entity (paramFormId) whose field "billtype" is the bill type. */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    private static final Map<String, Object> APP_PARAMS = new ConcurrentHashMap<>();

    private SystemParamServiceHelper() {
    }

    public static void setAppParameter(String appId, long orgId, String key, Object value) {
        APP_PARAMS.put(appId + "|" + orgId + "|" + key, value);
    }

    public static void clear() {
        APP_PARAMS.clear();
    }

    private static Object read(AppParam param, String getter) {
        if (param == null) {
            return null;
        }
        return "getAppId".equals(getter) ? param.getAppId() : param.getOrgId();
    }

    private static Object lookup(String appId, Object orgId, String key) {
        Object v = APP_PARAMS.get(appId + "|" + orgId + "|" + key);
        if (v == null) {
            v = APP_PARAMS.get(appId + "|0|" + key);
        }
        return v;
    }

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return lookup(String.valueOf(read(param, "getAppId")), read(param, "getOrgId"), key);
    }

    /** All parameters of the app for one org. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        String appId = String.valueOf(read(param, "getAppId"));
        Object orgId = read(param, "getOrgId");
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> e : APP_PARAMS.entrySet()) {
            String[] k = e.getKey().split("\\|", 3);
            if (k[0].equals(appId) && ("0".equals(k[1]) || k[1].equals(String.valueOf(orgId)))) {
                map.putIfAbsent(k[2], lookup(appId, orgId, k[2]));
            }
        }
        return map;
    }

    /** Parameters per org id (as text). */
    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam param,
            List<Long> orgIds) {
        String appId = String.valueOf(read(param, "getAppId"));
        Map<String, Map<String, Object>> result = new HashMap<>();
        if (orgIds == null) {
            return result;
        }
        for (Long org : orgIds) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> e : APP_PARAMS.entrySet()) {
                String[] k = e.getKey().split("\\|", 3);
                if (k[0].equals(appId) && ("0".equals(k[1]) || k[1].equals(String.valueOf(org)))) {
                    map.putIfAbsent(k[2], lookup(appId, org, k[2]));
                }
            }
            result.put(String.valueOf(org), map);
        }
        return result;
    }

    /** The bill type's parameter row (a DynamicObject of paramFormId), or null. */
    public static Object getBillTypeParameter(String formId, String paramFormId, long billTypeId) {
        return BillTypeParams.load(paramFormId, billTypeId);
    }

    public static Object getBillTypeParameter(String formId, String paramFormId, Long billTypeId) {
        return getBillTypeParameter(formId, paramFormId, billTypeId == null ? 0L : billTypeId.longValue());
    }

    /** Reads bill-type parameter rows. */
    static final class BillTypeParams {
        private BillTypeParams() {
        }

        static Object load(String paramFormId, long billTypeId) {
            if (paramFormId == null || kd.bos.host.Metadata.json(paramFormId) == null) {
                return null;
            }
            kd.bos.dataentity.entity.DynamicObject row = kd.bos.servicehelper.QueryServiceHelper.queryOne(
                    paramFormId, "id", new kd.bos.orm.query.QFilter[] {
                        new kd.bos.orm.query.QFilter("billtype", "=", billTypeId)});
            return row == null ? null
                    : kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(row.getPkValue(), paramFormId);
        }
    }
}
