/*
 * Fills a map of API results keyed by task id from three sources: an exception, a list of audited
 * bill ids, and a platform OperationResult. Each builder fetches the task's ApiResult, or creates
 * it with computeIfAbsent. It then appends its text after any existing message with a newline, so
 * messages from several calls accumulate. Bill ids are turned into task ids through
 * billIdToTaskIdMap. Running the error builders before buildSucceedApiResult keeps their failures,
 * because that method leaves any result that already has a message or is not successful unchanged.
 */
package kd.mpscmm.msbd.mservice.invbillscene.util;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;

public class ApiResultUtils{

    /**
     * Builds a standalone failed result that is not added to any task map.
     */
    public static ApiResult createFailResult(String errorMessage) {
        ApiResult result=new ApiResult();
        result.setSuccess(false);
        result.setMessage(errorMessage);
        return result;
    }

    public static void buildExceptionApiResult(Set<Long> taskIdSet,Map<Long, ApiResult> bizOpResult,Exception exception){
        // Returns early, so no stack trace is rendered when no task would receive it.
        if (taskIdSet.isEmpty()){
            return;
        }
        // 异常堆栈追加到每个任务的api结果中
        String stackTraceMessage= ExceptionUtils.getExceptionStackTraceMessage(exception);
        ApiResult result;
        String apiResultMessage;
        for(Long taskId:taskIdSet){
            result=bizOpResult.computeIfAbsent(taskId, k->new ApiResult());
            apiResultMessage=result.getMessage();
            // For example, an existing message "A" becomes "A\n" followed by the trace, while a
            // null message is replaced outright, so no leading newline ever appears.
            apiResultMessage=apiResultMessage==null?stackTraceMessage:apiResultMessage+"\n"+stackTraceMessage;
            result.setMessage(apiResultMessage);
            result.setSuccess(false);
        }
    }

    public static void buildSucceedApiResult( List<Object> auditIds,Map<Object, Long> billIdToTaskIdMap,Map<Long, ApiResult> bizOpResult){
        // A null or empty id list leaves bizOpResult untouched.
        if (auditIds==null||auditIds.isEmpty()){
            return;
        }

        for (Object auditId:auditIds) {
            // A bill id missing from the map gives a null taskId, which is then used as the map
            // key.
            Long taskId = billIdToTaskIdMap.get(auditId);
            ApiResult result = bizOpResult.computeIfAbsent(taskId, k -> new ApiResult());
            // 仅在未失败且无错误消息时标记为成功
            if (result.getSuccess() && result.getMessage() == null) {
                result.setSuccess(true);
            }
        }
    }
    /**
     * 将操作结果中的错误消息设置到对应任务的api响应结果中
     * @param opResult 操作结果
     * @param billIdToTaskIdMap 单据id对应的taskId
     * @param bizOpResult api业务结果
     */
    public static void buildApiResult(OperationResult opResult,Map<Object, Long> billIdToTaskIdMap,Map<Long, ApiResult> bizOpResult) {
        String message = opResult.getMessage();
        ApiResult result;
        String apiResultMessage;
        //整个service层面的message记录
        if (!StringUtils.isBlank(message)) {
            // 如果返回整体异常，其结果是应用到所有的taskId上
            for (Long taskId:billIdToTaskIdMap.values()) {
                // The same service-level message is added to every task, including tasks whose
                // bills passed.
                result = bizOpResult.computeIfAbsent(taskId, k -> new ApiResult());
                apiResultMessage = result.getMessage();
                apiResultMessage = apiResultMessage == null ? message : apiResultMessage + "\n" + message;
                result.setMessage(apiResultMessage);
                result.setSuccess(false);
            }
        }


        Object billPk;
        String validateMessage;
        // 单据级别的错误或校验信息记录
        List<IOperateInfo> validateInfo = opResult.getAllErrorOrValidateInfo();
        // With no per-bill entries the method returns here, and any service-level message has
        // already been applied above.
        if (validateInfo == null || validateInfo.isEmpty()) {
            return;
        }
        for (IOperateInfo operateInfo : validateInfo) {
            billPk = operateInfo.getPkValue();
            validateMessage = operateInfo.getMessage();
            // As in buildSucceedApiResult, a pk absent from the map resolves to a null task key.
            Long taskId = billIdToTaskIdMap.get(billPk);
            result = bizOpResult.computeIfAbsent(taskId, k -> new ApiResult());
            apiResultMessage = result.getMessage();
            apiResultMessage = apiResultMessage == null ? validateMessage : apiResultMessage + "\n" + validateMessage;
            result.setMessage(apiResultMessage);
            result.setSuccess(false);
        }
    }
}
