/*
 * Holds the settings of a combined task and starts it. execute loads the combined scheme by id and
 * saves a new msbd_tasklog record flagged as combined, with the parameters stored as JSON. It then
 * dispatches a business job whose params carry the new record's id, the mutex key and the app id.
 * The record is saved before dispatch, so the job receives an id that already exists.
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

/**
 * 组合分片任务信息
 *
 * @see kd.mpscmm.msbd.partitiontask.CombinPartitionTaskBuilder
 */
public class CombinPartitionTaskInfo {
    private static final Log logger = LogFactory.getLog("kd.mpscmm.msbd.partitiontask.bean.CombinPartitionTaskInfo");
    private Long combinSchemeId;
    /**
     * Keyed by Integer, with one parameter map per key; the whole map is serialized to JSON when
     * the task record is built.
     */
    private Map<Integer, Map<String, Object>> paramMap;
    private String mutexKey;
    /**
     * The combined builder offers no setter for this. When it is empty at execute time it falls
     * back to im, and that value is written back into this field.
     */
    private String appId;

    public Long getCombinSchemeId() {
        return combinSchemeId;
    }

    public void setCombinSchemeId(Long combinSchemeId) {
        this.combinSchemeId = combinSchemeId;
    }
    public Map<Integer, Map<String, Object>> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<Integer, Map<String, Object>> paramMap) {
        this.paramMap = paramMap;
    }

    public String getMutexKey() {
        return mutexKey;
    }

    public void setMutexKey(String mutexKey) {
        this.mutexKey = mutexKey;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    @Override
    public String toString() {
        return "CombinPartitionTaskInfo{" +
                "combinSchemeId=" + combinSchemeId +
                ", paramMap=" + paramMap +
                ", mutexKey='" + mutexKey + '\'' +
                '}';
    }



    /**
     * 根据组合方案ID启动一个组合任务
     *
     */
    public void execute() {
        // If no scheme exists for the id, execution stops with a business error before any record
        // is written.
        DynamicObject combinScheme = BusinessDataServiceHelper.loadSingleFromCache(combinSchemeId, "msbd_combinscheme");
        if (combinScheme == null) {
            throw new KDBizException(PartitionTaskErrorCode.getTaskIdError(), combinSchemeId);
        }

        String combinSchemeName = combinScheme.getString("name");
        DynamicObject combinTaskLogInfo = buildCombinTaskInfo(paramMap, combinScheme);
        Long combinTaskId = combinTaskLogInfo.getLong("id");

        // An empty or null app id becomes im, which is used both in the job params and as the
        // job's own app id.
        if (StringUtils.isEmpty(appId)) {
            appId = "im";
        }

        Map<String, Object> jobParams = new HashMap<>();
        jobParams.put("taskid", combinTaskId);
        jobParams.put("mutexkey", mutexKey);
        jobParams.put("appId", appId);

        JobInfo jobInfo = new JobInfo();
        jobInfo.setName(combinSchemeName);
        jobInfo.setJobType(JobType.BIZ);
        jobInfo.setParams(jobParams);
        jobInfo.setAppId(appId);
        // The job is bound to its task class by a string name, so renaming that class requires
        // changing this literal.
        jobInfo.setTaskClassname("kd.mpscmm.msbd.partitiontask.task.CombinPartitionTask");
        JobClient.dispatch(jobInfo);
    }


    /**
     * 构建并保存组合任务记录
     *
     * @param paramMap  任务参数
     * @param combinScheme 组合方案
     * @return 保存后的任务记录
     */
    private DynamicObject buildCombinTaskInfo(Map<Integer, Map<String, Object>> paramMap,  DynamicObject combinScheme) {
        // 构建任务跟踪记录（主单据）
        DynamicObject taskInfo = BusinessDataServiceHelper.newDynamicObject("msbd_tasklog");
        // The generated id is also stored as masterid, so the new record refers to itself.
        long id = DB.genLongId("t_msbd_tasklog");
        taskInfo.set("id", id);
        taskInfo.set("masterid", id);
        taskInfo.set("status", "C");
        taskInfo.set("enable", "1");
        taskInfo.set("creator_id",  RequestContext.get().getCurrUserId());

        // One timestamp in milliseconds is appended to both number and name; for a scheme numbered
        // CS01 and a time of 123456, the number becomes CS01123456.
        long time = TimeServiceHelper.now().getTime();
        taskInfo.set("number",combinScheme.getString("number").concat(String.valueOf(time)));
        taskInfo.set("name", combinScheme.getString("name").concat(String.valueOf(time)));

        taskInfo.set("taskstatus", "C");
        taskInfo.set("createtime", TimeServiceHelper.now());
        taskInfo.set("iscombin", "1");
        taskInfo.set("times", 0);
        taskInfo.set("combinscheme", combinScheme.getLong("id"));

        try {
            String paramStr = JSONUtils.toString(paramMap);
            taskInfo.set("param_tag", paramStr);
            // param_tag keeps the full JSON while param keeps at most its first 255 characters;
            // for a 300-character string, characters 0 to 254 go into param.
            if (paramStr.length() > 255) {
                taskInfo.set("param", paramStr.substring(0, 255));
            } else {
                taskInfo.set("param", paramStr);
            }
        } catch (IOException e) {
            logger.error("请求参数解析为json失败", e);
            // A serialization failure is logged and rethrown as a platform exception, so nothing
            // is saved and no job is dispatched.
            throw new KDException(e, PartitionTaskErrorCode.getParamParseError());
        }
        SaveServiceHelper.save(new DynamicObject[]{taskInfo});
        return taskInfo;
    }


}
