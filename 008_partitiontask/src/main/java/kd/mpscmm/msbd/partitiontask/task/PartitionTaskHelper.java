/*
 * Runs batch ("partition") task bookkeeping for a main task and its subtasks. Each subtask's
 * status lives in t_msbd_tasklog: D failed, E closed, F dispatched, G waiting for retry, B
 * running, A succeeded. Per main task it keeps two cache entries in one distributed cache region:
 * a running-subtask counter under the main task id, and a continue flag under the id plus
 * "running". Subtasks are dispatched as scheduler jobs that run SubTask. Under a mutex key, a row
 * in t_msbd_partitiontaskmutex owned by the main task keeps a second main task with the same key
 * from starting.
 */
package kd.mpscmm.msbd.partitiontask.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.partitiontask.exception.PartitionTaskErrorCode;

public class PartitionTaskHelper {
    private static final Log logger = LogFactory.getLog(PartitionTaskHelper.class);
    // 缓存主任务运行的子任务数
    final static String PARTIIONTASK = "partiiontask";
    //缓存暂停标记
    final static String CACHEKEY = "running";

    /**
     * 重试retryTasks 分批调度,调度速度200ms/条
     *
     * @param retryTasks
     * @param execAppId
     */
    public static void retryTask(List<Long> retryTasks, String execAppId) {
        // A null or empty list dispatches nothing.
        if (retryTasks == null || retryTasks.isEmpty()) {
            return;
        }
        // Only rows in status D or G are re-dispatched, in ascending id order; other ids are
        // skipped silently, and each dispatch adds a 200 ms pause.
        DynamicObjectCollection taskObjs = QueryServiceHelper.query("msbd_tasklog", "id,name",
                new QFilter("id", "in", retryTasks).and("taskstatus", "in", new String[] {"D", "G"}).toArray(),
                "id");
        for (DynamicObject taskObj : taskObjs) {
            dispatchSubJob(taskObj.getString("name"), taskObj.getLong("id"), execAppId);
        }
    }

    /**
     * 获取分区任务cache实例
     * 
     * @return
     */
    static DistributeSessionlessCache getPartitionCache() {
        // Counters and stop flags share this region; a flag key differs from its counter key only
        // by the "running" suffix.
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(PARTIIONTASK);
    }

    /**
     * 初始化主任务运行的子任务数
     * 
     * @param mainTaskId
     * @param count
     */
    public static void initRunningCount(String mainTaskId, int count) {
        DistributeSessionlessCache cache = PartitionTaskHelper.getPartitionCache();
        // The count is stored as a decimal string, and the increment, decrement and running checks
        // parse it back with Integer.parseInt.
        cache.put(mainTaskId, count + "");
    }

    /**
     * 主任务的子任务运行数,数量+1
     * 
     * @param mainTaskId
     */
    static void subTaskRunningCountPlus(String mainTaskId) {
        // The lock key is the main task id, the same key executeNextTask in SubTask locks on, so
        // counter changes and next-task dispatch run one at a time.
        try (DLock dLock = DLock.create(mainTaskId,
                ResManager.loadKDString("分批框架任务锁%s", "mainTaskLock", "mpscmm-msbd-partitiontask", mainTaskId))) {
            dLock.lock();
            DistributeSessionlessCache partitionCache = getPartitionCache();
            String countStr = (String)partitionCache.get(mainTaskId);
            // If the counter is missing or was already cleared, nothing is written, so a late
            // increment never re-creates it.
            if (!StringUtils.isEmpty(countStr)) {
                partitionCache.put(mainTaskId, (Integer.parseInt(countStr) + 1) + "");
            }
        }
    }

    /**
     * 主任务的子任务运行数,数量-1
     * 
     * @param mainTaskId
     */
    static void subTaskRunningCountMinus(String mainTaskId) {
        try (DLock dLock = DLock.create(mainTaskId, //
                ResManager.loadKDString("分批框架任务锁%s", "mainTaskLock", "mpscmm-msbd-partitiontask", mainTaskId))) {
            dLock.lock();
            // Read-modify-write under the same lock as the increment; SubTask treats any value at
            // or below zero as "no subtask left running".
            DistributeSessionlessCache partitionCache = getPartitionCache();
            String countStr = (String)partitionCache.get(mainTaskId);
            if (!StringUtils.isEmpty(countStr)) {
                partitionCache.put(mainTaskId, (Integer.parseInt(countStr) - 1) + "");
            }
        }
    }

    static void subTaskRunningCountClear(String mainTaskId) {
        DistributeSessionlessCache partitionCache = getPartitionCache();
        // This removal is not taken under the main-task lock.
        if(partitionCache.contains(mainTaskId)) {
            partitionCache.remove(mainTaskId);
        }
    }

    /**
     * 异步下发子任务
     * 
     * @param subTaskId
     */
    static void dispatchSubJob(String jobName, Long subTaskId, String execAppId) {
        // The row is moved to F before the job is handed to the scheduler, so it stays at F if
        // dispatch throws.
        PartitionTaskHelper.setScheduleTask(subTaskId);// 先设置状态为已下发调度
        if (StringUtils.isEmpty(execAppId)) {
            // With no application id given, the job runs under "im".
            execAppId = "im";
        }
        JobInfo job = new JobInfo();
        job.setName(jobName);
        job.setJobType(JobType.BIZ);
        // 定时器启动参数
        Map<String, Object> params = new HashMap<>();
        // SubTask.execute reads this key to find its task log row.
        params.put("taskid", subTaskId);
        job.setParams(params);
        job.setAppId(execAppId);
        job.setRunByLang(Lang.get());
        // This class name string must stay in step with SubTask's package and name, or the
        // scheduler cannot load it.
        job.setTaskClassname("kd.mpscmm.msbd.partitiontask.task.SubTask");
        // 定时器运行用户
        job.setRunByUserId(RequestContext.get().getCurrUserId());
        JobClient.dispatch(job); // 启动 定时器
        // 每次下发后等待200毫秒
        int durSec = 200;
        try {
            Thread.sleep(durSec);
        } catch (InterruptedException e) {
            logger.error(e);
        }
    }

    /**
     * 删除调度任务
     * 
     * @param taskId
     */
    public static void deleteJob(String taskId) {
        // The id given is a sch_task row id; its "job" column is the id the dispatcher deletes.
        DynamicObject jobInfo = QueryServiceHelper.queryOne("sch_task", "job", new QFilter("id", "=", taskId).toArray());
        JobDispatcher service = ServiceFactory.getService(JobDispatcher.class);
        service.deleteJob(jobInfo.getString("job"));
    }

    /**
     * 根据任务ID批量删除调度任务
     * 
     * @param taskIdList
     */
    public static void deleteJobs(List<String> taskIdList) {
        // Ids with no sch_task row produce no result row and are skipped.
        DynamicObjectCollection jobs = QueryServiceHelper.query("sch_task", "job", new QFilter("id", "in", taskIdList).toArray());
        JobDispatcher service = ServiceFactory.getService(JobDispatcher.class);
        for (DynamicObject job : jobs) {
            service.deleteJob(job.getString("job"));
        }
    }

    /**
     * 关闭任务
     * 
     * @param closeTasks
     */
    public static void closeTask(List<Long> closeTasks) {
        if (closeTasks == null || closeTasks.isEmpty()) {
            return;
        }
        SqlBuilder updateSqlBuilder = new SqlBuilder();
        // Closing only moves rows that are currently D to E; rows in any other status are left
        // unchanged.
        updateSqlBuilder.append("update t_msbd_tasklog set ftaskstatus = ? where ", new Object[] {"E"});
        updateSqlBuilder.appendIn("fid", closeTasks.toArray());
        updateSqlBuilder.append(" and ftaskstatus = ? ", new Object[] {"D"});
        DB.execute(DBRoute.of("scm"), updateSqlBuilder);
    }

    /**
     * 设置失败任务
     * 
     * @param taskLogId
     */
    static void setErrTask(Long taskLogId, String errMsg) {
        List<String> taskIdList = new ArrayList<>();
        // The single id goes through the batch path as a one-element list.
        taskIdList.add(taskLogId.toString());
        setBatchErrTask(taskIdList, errMsg);
    }

    /**
     * 设置失败任务
     * 
     * @param taskLogId
     */
    static void setBatchErrTask(List<String> taskLogId, String errMsg) {
        // Ids are joined straight into the IN list, e.g. ["7","9"] gives "fid in (7,9)".
        String idStr = String.join(",", taskLogId);
        StringBuilder sql = new StringBuilder();
        if (errMsg != null) {
            sql.append("update t_msbd_tasklog set ftaskstatus = ?,flog = ?,flog_tag = ?,fendtime=? where fid in (").append(idStr).append(")");
            String errMsg_abstract = errMsg;
            // flog keeps at most 255 characters while flog_tag keeps the full text; a
            // 300-character message stores its first 255 characters in flog.
            if (errMsg.length() > 255) {
                errMsg_abstract = errMsg.substring(0, 255);
            }
            DB.execute(DBRoute.of("scm"), sql.toString(), new Object[] {"D", errMsg_abstract, errMsg, TimeServiceHelper.now()});
        } else {
            // With a null message the status and end time change but the log columns keep their
            // old values.
            sql.append("update t_msbd_tasklog set ftaskstatus = ? ,fendtime=? where fid in (").append(idStr).append(")");
            DB.execute(DBRoute.of("scm"), sql.toString(), new Object[] {"D", TimeServiceHelper.now()});
        }

    }

    /**
     * 设置运行任务
     * 
     * @param taskLogId
     */
    static void setRunTask(Long taskLogId, String taskId) {
        // ftimes is incremented on every start, retries included, and fdispatchtaskid records the
        // schedule task id of this run.
        DB.execute(DBRoute.of("scm"), "update t_msbd_tasklog set ftaskstatus = ?,ftimes = ftimes+1,fdispatchtaskid = ?,fstarttime = ? where fid = ?",
            new Object[] {"B", taskId, TimeServiceHelper.now(), taskLogId});
    }

    /**
     * 设置已下发调度任务
     * 
     * @param taskLogId
     */
    static void setScheduleTask(Long taskLogId) {
        // F marks a row as handed to the scheduler but not yet started.
        DB.execute(DBRoute.of("scm"), "update t_msbd_tasklog set ftaskstatus = ? where fid = ?", new Object[] {"F", taskLogId});
    }

    /**
     * 设置等待重试任务
     * 
     * @param taskLogId
     */
    static void setWaitRetryTask(Long taskLogId) {
        // G is one of the two statuses retryTask will re-dispatch.
        DB.execute(DBRoute.of("scm"), "update t_msbd_tasklog set ftaskstatus = ? where fid = ?", new Object[] {"G", taskLogId});
    }

    /**
     * 设置成功任务
     * 
     * @param taskLogId
     */
    static void setSuccessTask(Long taskLogId) {
        // A is in SubTask's not-runnable list, so a finished subtask is never executed again.
        DB.execute(DBRoute.of("scm"), "update t_msbd_tasklog set ftaskstatus = ?,fendtime = ? where fid = ?",
            new Object[] {"A", TimeServiceHelper.now(), taskLogId});
    }

    /**
     * 校验,获取互斥锁
     * 
     * @param mutexKey
     */
    static void checkAndAddMutex(String mutexKey, Long mainTaskId) {
        // An empty key means the main task takes no mutex at all.
        if (StringUtils.isEmpty(mutexKey)) {
            return;
        }
        StringBuilder sql = new StringBuilder();
        sql.append("select 1 from t_msbd_partitiontaskmutex where fmutexkey = ?");
        DataSet dataSet = DB.queryDataSet("partitiontaskmutex", DBRoute.of("scm"), sql.toString(), new String[] {mutexKey});
        // An existing row for the key, whatever main task owns it, rejects the new main task.
        if (dataSet.hasNext()) {
            throw new KDBizException(PartitionTaskErrorCode.getTaskMutexError());
        } else {
            sql.setLength(0);
            sql.append("insert into t_msbd_partitiontaskmutex(fmutexkey,fmaintaskid)values(?,?)");
            try {
                // If the insert fails, for example because another node inserted the same key
                // between the check and the insert, the same mutex error is raised.
                DB.execute(DBRoute.of("scm"), sql.toString(), new Object[] {mutexKey, mainTaskId});
            } catch (Exception e) {
                // 主键互斥冲突
                throw new KDBizException(PartitionTaskErrorCode.getTaskMutexError());
            }
        }
    }

    /**
     * 释放互斥锁
     * 
     * @param mutexKey
     */
    static void releaseMutex(String mutexKey, Long taskId) {
        if (StringUtils.isEmpty(mutexKey)) {
            return;
        }
        // The delete matches both key and owner, so a main task cannot release a mutex held by
        // another main task.
        DB.execute(DBRoute.of("scm"), "delete from t_msbd_partitiontaskmutex where fmutexkey = ? and fmaintaskid = ?", new Object[] {mutexKey, taskId});
    }

    /**
     * 判断任务是否运行中
     * 
     * @param mainTaskId
     * @return
     */
    static boolean isTaskRunning(String mainTaskId) {
        boolean running = false;
        DistributeSessionlessCache partitionCache = PartitionTaskHelper.getPartitionCache();
        // A missing key counts as not running; a present key counts as running only with a count
        // above zero.
        if (partitionCache.contains(mainTaskId)) {
            int runningSubTakCount = Integer.parseInt((String)partitionCache.get(mainTaskId));
            if (runningSubTakCount > 0) {
                running = true;
            }
        }
        return running;
    }

    /**
     * 判断任务列表中是否有运行中的任务
     * 
     * @param mainTaskIdList
     * @return
     */
    static boolean isTaskListRunning(List<String> mainTaskIdList) {
        boolean running = false;
        // Returns at the first running main task; a null list is not handled here.
        for (String mainTaskId : mainTaskIdList) {
            if (isTaskRunning(mainTaskId)) {
                running = true;
                break;
            }
        }
        return running;
    }

    /**
     * 判断任务列表中是否有失败的任务
     * 
     * @param mainTaskIdList 主任务id列表
     * @return true 有失败子任务 false 没有失败子任务
     */
    static boolean isTaskListFail(List<String> mainTaskIdList) {
        // A null or empty list reports no failure without querying.
        if (mainTaskIdList == null || mainTaskIdList.isEmpty()) {
            return false;
        }
        boolean fail = false;
        String idStr = String.join(",", mainTaskIdList);
        StringBuilder sql = new StringBuilder();
        // True if any child subtask of the listed main tasks is in status D.
        sql.append("select 1 from t_msbd_tasklog where fmaintasklogid in(").append(idStr).append(") and ftaskstatus = 'D'");
        DataSet rows =
            DB.queryDataSet(PartitionTaskHelper.class.getName(), DBRoute.of("scm"), sql.toString());
        if (rows.hasNext()) {
            fail = true;
        }
        return fail;
    }

    /**
     * 构建主任务参数
     * 
     * @param taskScheme
     * @return
     */
    static Map<String, Object> buildSchemeParams(DynamicObject taskScheme) {
        Map<String, Object> mainTaskParams = new HashMap<>();
        // The current time in milliseconds is appended to number and name, e.g. number "S01" at
        // 123 ms gives "S01123", so repeated runs of one scheme get distinct values.
        String timestamp = String.valueOf(TimeServiceHelper.now().getTime());
        mainTaskParams.put("schemeid", taskScheme.get("id"));
        mainTaskParams.put("number", taskScheme.getString("number").concat(timestamp));
        mainTaskParams.put("name", taskScheme.getString("name").concat(timestamp));
        mainTaskParams.put("mainTaskClass", taskScheme.getString("taskexec"));
        mainTaskParams.put("subTaskClass", taskScheme.getString("subtaskexec"));
        mainTaskParams.put("retrywhenfail", taskScheme.getBoolean("retrywhenfail"));
        mainTaskParams.put("retrytime", taskScheme.getInt("retrytime"));
        mainTaskParams.put("maxparallel", taskScheme.getInt("maxparallel"));
        mainTaskParams.put("runbyorder", taskScheme.getBoolean("runbyorder"));

        DynamicObjectCollection entry = taskScheme.getDynamicObjectCollection("entryentity");
        final Map<Object, Object> schemeParams = new HashMap<Object, Object>(16);
        // Entry rows become key/param pairs; with a duplicate key, the later row overwrites the
        // earlier one.
        for (DynamicObject row : entry) {
            schemeParams.put(row.getString("key"), row.getString("param"));
        }
        mainTaskParams.put("schemeParams", schemeParams);
        return mainTaskParams;
    }

    public static Map<String, Object> buildSchemeParams(Long taskLogSchemeId) {
        // The scheme is read from the cache-backed loader rather than queried fresh.
        DynamicObject taskScheme = BusinessDataServiceHelper.loadSingleFromCache(taskLogSchemeId, "msbd_tasklogscheme");
        return PartitionTaskHelper.buildSchemeParams(taskScheme);
    }

    public static void markStop(String taskId) {
        // Writes "false" under the stop-flag key, which isContinueRunning then reads as "stop".
        PartitionTaskHelper.getPartitionCache().put(taskId + CACHEKEY, "false");
    }

    static Boolean isContinueRunning(String taskId) {
        String result = (String)getPartitionCache().get(taskId + CACHEKEY);
        // Boolean.parseBoolean returns false for a missing (null) flag, so a task with no flag is
        // treated as stopped.
        return Boolean.parseBoolean(result);
    }

    static void initRunningFalg(String taskId) {
        // Must be called before subtasks check isContinueRunning, or they read false.
        getPartitionCache().put(taskId + CACHEKEY, "true");
    }

    /**
     * Removing the flag leaves later checks reading false.
     */
    static void clearRunningFalg(String taskId) {
        getPartitionCache().remove(taskId + CACHEKEY);
    }

    static void atskRetryTimesMinus(Long taskLogId) {
        // The SQL has no floor; SubTask only calls this after checking that the remaining count is
        // above zero.
        DB.execute(DBRoute.of("scm"), "update t_msbd_tasklog set fretrytimeremain = fretrytimeremain-1 where fid = ?", new Object[] {taskLogId});
    }
}
