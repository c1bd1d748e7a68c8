/*
 * Holds the settings of a single-scheme task and launches it as a background job. execute checks
 * the scheme in msbd_tasklogscheme, gathers scheme parameters through PartitionTaskHelper and
 * saves a main msbd_tasklog record holding the customer parameters as JSON. It then seeds a
 * running count for that record and dispatches a MainPartitionTask job. It returns the id of the
 * saved record, which is also the task id passed to the job.
 */
package kd.mpscmm.msbd.partitiontask.bean;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.partitiontask.exception.PartitionTaskErrorCode;
import kd.mpscmm.msbd.partitiontask.task.PartitionTaskHelper;

/**
 * 分片任务信息
 *
 * @see kd.mpscmm.msbd.partitiontask.PartitionTaskBuilder
 */
public class PartitionTaskInfo {
    private static final Log logger = LogFactory.getLog("kd.mpscmm.msbd.partitiontask.bean.PartitionTaskInfo");
    private Long schemeId;
    private String mutexKey;
    private String appId;
    /**
     * Starts as an empty map, so execute works without setParam having been called.
     */
    private Map<String, Object> customerParam = new HashMap<>();

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getMutexKey() {
        return mutexKey;
    }

    public void setMutexKey(String mutexKey) {
        this.mutexKey = mutexKey;
    }

    public Map<String, Object> getCustomerParam() {
        return customerParam;
    }

    public void setCustomerParam(Map<String, Object> customerParam) {
        this.customerParam = customerParam;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    @Override
    public String toString() {
        return "PartitionTask{" +
                "schemeId=" + schemeId +
                ", mutexString='" + mutexKey + '\'' +
                '}';
    }

    /**
     * 根据方案ID启动一个任务
     *
     * @return 主任务ID
     */
    public Long execute() {
        // Only the name field is loaded, and it becomes the job name; an unknown id stops with a
        // business error before anything is saved.
        DynamicObject taskSchemeInfo = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "msbd_tasklogscheme", "name");
        if (taskSchemeInfo == null) {
            throw new KDBizException(PartitionTaskErrorCode.getTaskIdError(), schemeId);
        }
        // 构建执行方案参数
        Map<String, Object> schemeParams = PartitionTaskHelper.buildSchemeParams(schemeId);
        String schemeName = taskSchemeInfo.getString("name");


        // Scheme parameters supply number, name and schemeid for the record, while the customer
        // parameters become its stored JSON.
        DynamicObject mainTaskLogInfo = buildMainTaskLogInfo(schemeParams, customerParam);
        Long mainTaskId = mainTaskLogInfo.getLong("id");

        // An empty app id is replaced with im and kept in this field, so a later execute on the
        // same object reuses it.
        if (StringUtils.isEmpty(appId)) {
            appId = "im";
        }

        Map<String, Object> jobParams = new HashMap<>();
        jobParams.put("taskid", mainTaskId);
        jobParams.put("mutexkey", mutexKey);
        jobParams.put("appId", appId);

        JobInfo jobInfo = new JobInfo();
        // The job runs under the language of the calling request.
        jobInfo.setRunByLang(Lang.get());

        jobInfo.setName(schemeName);
        jobInfo.setJobType(JobType.BIZ);
        jobInfo.setParams(jobParams);
        jobInfo.setAppId(appId);
        jobInfo.setTaskClassname("kd.mpscmm.msbd.partitiontask.task.MainPartitionTask");

        // The running count for the main task id is seeded with 1 before dispatch, so it is in
        // place before the job is handed to the scheduler.
        PartitionTaskHelper.initRunningCount(mainTaskId.toString(), 1);
        JobClient.dispatch(jobInfo);
        return mainTaskId;
    }

    /**
     * 构建并保存主要的任务参数
     *
     * @param mainTaskParams 方案参数
     * @param requestParams  请求参数
     * @return 保存后的主任务记录
     */
    private DynamicObject buildMainTaskLogInfo(Map<String, Object> mainTaskParams, Map<String, Object> requestParams) {
        // 构建任务跟踪记录（主单据）
        DynamicObject taskInfo = BusinessDataServiceHelper.newDynamicObject("msbd_tasklog");
        long id = DB.genLongId("t_msbd_tasklog");
        taskInfo.set("id", id);
        // maintasklogid is set to the record's own id, together with ismaintask set to 1 below.
        taskInfo.set("maintasklogid", id);
        taskInfo.set("status", "C");
        taskInfo.set("enable", "1");
        taskInfo.set("creator_id",  RequestContext.get().getCurrUserId());
        taskInfo.set("number", mainTaskParams.get("number"));
        taskInfo.set("name", mainTaskParams.get("name"));
        taskInfo.set("taskstatus", "C");
        taskInfo.set("createtime", TimeServiceHelper.now());
        taskInfo.set("ismaintask", "1");
        taskInfo.set("times", 0);
        taskInfo.set("schemeid", mainTaskParams.get("schemeid"));

        try {
            String paramStr = JSONUtils.toString(requestParams);
            taskInfo.set("param_tag", paramStr);

            // Only the first 255 characters go into param while param_tag holds the whole string;
            // a string of exactly 255 characters is stored unchanged in both.
            if (paramStr.length() > 255) {
                taskInfo.set("param", paramStr.substring(0, 255));
            } else {
                taskInfo.set("param", paramStr);
            }
        } catch (IOException e) {
            logger.error("请求参数解析为json失败", e);
            // A serialization failure aborts before the save, so no record, running count or job
            // is created.
            throw new KDException(e, PartitionTaskErrorCode.getParamParseError());
        }

        SaveServiceHelper.save(new DynamicObject[]{taskInfo});
        return taskInfo;
    }


}
