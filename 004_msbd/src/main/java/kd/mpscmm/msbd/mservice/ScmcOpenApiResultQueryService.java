/*
 * Answers a GET lookup by idempotency key. A blank key, or a key that matches no row in
 * msbd_apimaintask, returns a failure with code 999 that carries the localized message as both
 * message and data. Otherwise the matching main task's status and responseparam are put into a map
 * and returned as a JSON string in a success result.
 */
package kd.mpscmm.msbd.mservice;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 供应链OpenApi 结果查询接口, 根据主任务的幂等业务标识,反查任务状态和结果报文
 */
@ApiController(value = "msbd", desc = "查询供应链Api执行结果")
public class ScmcOpenApiResultQueryService {

    /**
     * One error code shared by both failure branches.
     */
    private static final String ERR_CODE_SYS_EX = "999";

    /**
     * 查询执行结果接口
     */
    @ApiGetMapping("queryApiInvokeResult")
    public CustomApiResult<String> queryApiInvokeResult(@ApiParam("幂等因子") String uniquekey){

        CustomApiResult<String> apiResult = null;
        // StringUtils.isBlank also rejects null and whitespace-only keys such as "  ", so no query
        // runs for them.
        if(StringUtils.isBlank(uniquekey)){
            String errorMessage = ResManager.loadKDString("查询幂等因子不能为空，请确认参数信息。", "ScmcOpenApiResultQueryService_0", "mpscmm-msbd-scmcapi", new Object[0]);
            apiResult = CustomApiResult.fail(ERR_CODE_SYS_EX,errorMessage);
            apiResult.setData(errorMessage);
            return apiResult;
        }

        // Only the two named fields are loaded, so only status and responseparam can be read from
        // this row below.
        DynamicObject mainTaskRecord = QueryServiceHelper.queryOne("msbd_apimaintask", "status,responseparam", new QFilter("uniquekey","=",uniquekey).toArray());

        if(mainTaskRecord == null){
            String errorMessage = ResManager.loadKDString("根据幂等因子未查询到对应主任务，请确认参数信息。", "ScmcOpenApiResultQueryService_1", "mpscmm-msbd-scmcapi", new Object[0]);
            apiResult = CustomApiResult.fail(ERR_CODE_SYS_EX,errorMessage);
            apiResult.setData(errorMessage);
            return apiResult;
        }

        // Both values go in as strings, so responseparam comes back as escaped text inside the
        // JSON, not as a nested object.
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("status",mainTaskRecord.getString("status"));
        paramsMap.put("responseparam",mainTaskRecord.getString("responseparam"));

        return CustomApiResult.success( JSON.toJSONString(paramsMap) );
    }




}
