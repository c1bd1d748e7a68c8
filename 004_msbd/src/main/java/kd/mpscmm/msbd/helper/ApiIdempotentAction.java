/*
 * Makes an API request idempotent by its unique key. A key that already has a msbd_apimaintask
 * record gets a success result whose message is JSON holding that record's status and
 * responseparam. A new key needs a scene code that matches a msbd_apiproxycfg number; a main task
 * is then saved in EXEC status with the request data, trace id, current user and start time, and a
 * fail result carrying the new task id is returned.
 */
package kd.mpscmm.msbd.helper;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.kingscript.util.JsonUtil;

import org.apache.commons.lang.StringUtils;

/**
 * API请求幂等性判断
 */
public class ApiIdempotentAction {

    /**
     * The key is checked before the scene code, so a repeated request is answered from the stored
     * record even when no scene code is given.
     */
    public static ApiResult idempotentInvoke(String uniquekey, String scenescode) {
        // 响应信息
        ApiResult result = null;
        // 幂等字段非空校验
        if (StringUtils.isBlank(uniquekey)) {
            // 幂等因子不能为空，请确认参数信息。
            throw new KDBizException(ResManager.loadKDString("幂等因子不能为空，请确认参数信息。", "ApiIdempotentAction_0",
                "mpscmm-msbd-scmcapi", new Object[0]));
        }
        DynamicObject mainTaskRecord = QueryServiceHelper.queryOne("msbd_apimaintask", "status,responseparam",
            new QFilter("uniquekey", "=", uniquekey).toArray());
        if (mainTaskRecord != null) {
            // The result data is the stored status; the message repeats it together with the
            // stored response.
            result = ApiResult.success(mainTaskRecord.getString("status"));
            Map<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("status", mainTaskRecord.getString("status"));
            paramsMap.put("responseparam", mainTaskRecord.getString("responseparam"));
            result.setMessage(JSON.toJSONString(paramsMap));
            return result;
        }

        // 初次请求，生成mainTask
        if (StringUtils.isBlank(scenescode)) {
            // 场景编码不能为空，请确认参数信息。
            throw new KDBizException(ResManager.loadKDString("场景编码不能为空，请确认参数信息。", "ApiIdempotentAction_1",
                "mpscmm-msbd-scmcapi", new Object[0]));
        }
        DynamicObject conf = QueryServiceHelper.queryOne("msbd_apiproxycfg", "id",
            new QFilter("number", "=", scenescode).toArray());
        if (conf == null) {
            // 场景编码：{0}，对应代理接口配置不存在，请确认参数信息。
            throw new KDBizException(ResManager.loadKDString("场景编码：{0}，对应代理接口配置不存在，请确认参数信息。",
                "ApiIdempotentAction_2", "mpscmm-msbd-scmcapi", new Object[] {scenescode}));
        }
        // The whole request payload from the current open API context is serialised to JSON.
        String reqParam = JsonUtil.toJSONString(ServiceApiContext.getRequest().getData());

        String traceId = RequestContext.getOrCreate().getTraceId();
        long userId = RequestContext.get().getCurrUserId();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("msbd_apimaintask");
        DynamicObject mainTask = new DynamicObject(entityType);
        mainTask.set("apiproxy", conf.getLong("id"));
        mainTask.set("uniquekey", uniquekey);
        mainTask.set("traceid", traceId);
        // Only the first 200 characters go to reqparam: a 350-character payload, for example,
        // keeps characters 0 to 199. reqparam_tag holds the full text.
        mainTask.set("reqparam", (200 < reqParam.length()) ? reqParam.substring(0, 200) : reqParam);
        mainTask.set("reqparam_tag", reqParam);
        mainTask.set("status", "EXEC");
        mainTask.set("user", userId);
        mainTask.set("startdate", new Date());

        SaveServiceHelper.save(new DynamicObject[] {mainTask});
        // The id is read from the object after saving and returned as the fail result's data
        // string.
        result = ApiResult.fail(String.valueOf(mainTask.getLong("id")));
        return result;
    }
}
