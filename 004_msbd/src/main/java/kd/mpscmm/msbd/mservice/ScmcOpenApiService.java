/*
 * Exposes an OpenApi POST endpoint that runs a scenario's main task at most once per idempotency
 * key. The idempotency helper either reports an earlier success, which is returned as is, or
 * returns a main task id in its message. The scenario code selects a proxy config row, and its
 * async flag decides whether that task is queued or run inline. Any throwable is logged and turned
 * into a failure result with code 999.
 */
package kd.mpscmm.msbd.mservice;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mpscmm.msbd.helper.ApiIdempotentAction;
import kd.mpscmm.msbd.helper.ApiServiceHelper;

/**
 * OpenApi接口具体提供类
 * 入参：（幂等因子，场景编码，批处理标识，代理接口报文配置）
 * 出参：处理结果信息
 *
 * 根据场景编码查询代理服务配置（apiproxycfg），按配置同步或异步执行主任务
 */

@ApiController(value = "msbd", desc = "供应链OpenApi接口")
public class ScmcOpenApiService implements Serializable {

    private static final Log logger = LogFactory.getLog(ScmcOpenApiService.class);
    /**
     * Error code given to every failure result built in the outer catch block.
     */
    private static final String ERR_CODE_SYS_EX = "999";

    /**
     * 调用供应链OpenApi
     * 1.判断是否重复提交，   成功的话 返回成功
     * 2. 失败的话，  获取对应主任务ID,继续执行
     */
    @ApiPostMapping("invokeScmcOpenApi")
    public CustomApiResult<String> invokeScmcOpenApi(
            @ApiParam("幂等因子") String uniquekey,
            @ApiParam("场景编码") String scenescode,
            @ApiParam("子任务批处理标识,标识相同类型数据可以同时处理, 如：im_purinbill") String batchid,
            @ApiParam("代理接口报文配置") Map<String, Object> params){

        CustomApiResult<String> result = null;
        String invokeResult = "";

        try{
            ApiResult queryResult = ApiIdempotentAction.idempotentInvoke(uniquekey, scenescode);

            // 判断是成功还是失败
            if(queryResult.getSuccess()){
                result = CustomApiResult.success(queryResult.getMessage());
                return result;
            }

            // A non-success result carries the main task id as text; a non-numeric message makes
            // Long.valueOf throw, and that is reported as code 999 below.
            Long mainTaskId = Long.valueOf(queryResult.getMessage());

            // 根据场景找到对应代理访问配置，是否异步
            DynamicObject conf = QueryServiceHelper.queryOne("msbd_apiproxycfg",
                    "id,async", new QFilter("number","=",scenescode).toArray());

            // A scene code with no config row fails the call, but the main task created by the
            // idempotency step is left in place.
            if(conf == null){
                throw new KDBizException(ResManager.loadKDString("场景编码：{0}，对应代理接口配置不存在，请确认参数信息。", "ScmcOpenApiService_1", "mpscmm-msbd-scmcapi", new Object[]{scenescode}));
            }

            if(conf.getBoolean("async")){
                // 异步调用
                ApiServiceHelper.asyncInvoke(mainTaskId);
                // The async branch does not wait for the task; the caller gets only an
                // acknowledgement naming the key to query later.
                invokeResult = ResManager.loadKDString("请求已接收，正在异步处理中，稍后可通过幂等因子：{0} 查询接口获取结果。", "ScmcOpenApiService_2", "mpscmm-msbd-scmcapi", new Object[]{uniquekey});

            }else{
                // 直接调用,  返回结果
                ApiResult apiResult;
                try {
                    apiResult = ApiServiceHelper.syncInvoke(mainTaskId);
                } catch (Exception e) {
                    // 子任务已随事务回滚：删去本次主任务，同一幂等因子可再提交
                    DeleteServiceHelper.delete("msbd_apimaintask", new QFilter("id", "=", mainTaskId).toArray());
                    // Rethrowing after the delete lets the outer catch still log the error and
                    // return a failure result.
                    throw e;
                }
                invokeResult = apiResult.getErrorCode();    // errorcode 为invoke调用的结果信息
            }

            result = CustomApiResult.success(invokeResult);

        }catch(Throwable e){
            logger.error("invokeScmcOpenApi exception", e);
            // The exception message goes into both the message and the data of the result, and it
            // may be null.
            result = CustomApiResult.fail(ERR_CODE_SYS_EX, e.getMessage());
            result.setData(e.getMessage());
        }

        return result;
    }





}
