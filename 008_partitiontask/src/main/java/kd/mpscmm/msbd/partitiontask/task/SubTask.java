/*
 * Scheduler job that runs one subtask and keeps the main task's bookkeeping in step. It loads the
 * task log row and skips the run if the row is already running, succeeded or closed. Otherwise it
 * marks the row running and calls the scheme's ISubTaskExecutor, then records success or failure
 * and adjusts the main task's running counter. After a failure it may schedule a retry. Every run
 * ends by releasing the main task's mutex once the counter reaches zero, then dispatching one
 * pending subtask.
 */
package kd.mpscmm.msbd.partitiontask.task;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.partitiontask.api.ISubTaskExecutor;
import kd.mpscmm.msbd.partitiontask.exception.PartitionTaskErrorCode;

/**
 * 分批框架子任务调度执行类
 */
public class SubTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(SubTask.class);
    /**
     * These are the statuses written by setSuccessTask, setRunTask and closeTask; a row in any of
     * them is not executed.
     */
    private final static List<String> NOTRUNNING_STATUS = Arrays.asList("A", "B", "E");

    @Override
    public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {
        // Set by PartitionTaskHelper.dispatchSubJob when the job was created.
        Long taskLogId = (Long)paramMap.get("taskid");
        // 执行该子任务调度的应用ID
        String execAppId = (String)paramMap.get("appId");
        if (StringUtils.isEmpty(execAppId)){
            execAppId = "im";
        }

        String selectors = "param_tag,maintasklogid,schemeid.id,schemeid.subtaskexec,taskstatus,schemeid.retryinterval";
        DynamicObject taskLogInfo = BusinessDataServiceHelper.loadSingle(taskLogId, "msbd_tasklog", selectors);
        Long mainTaskId = taskLogInfo.getLong("maintasklogid");
        Map<String, Object> params = null;
        // Used by autoRetry only if the failure happens before the scheme's interval is read.
        int retryInterval = 60;
        try {
            // A return here still runs the finally block, so a skipped run still checks the
            // counter and dispatches the next pending subtask.
            if (cannotExecute(taskLogInfo)) {
                return;
            }
            params = (Map<String, Object>)SerializationUtils.fromJsonString(taskLogInfo.getString("param_tag"), Map.class);
            // taskId is this run's sch_task id; it is stored on the row and later used to delete
            // this scheduler job.
            PartitionTaskHelper.setRunTask(taskLogId, taskId);
            DynamicObject taskScheme = taskLogInfo.getDynamicObject("schemeid");
            retryInterval = taskScheme.getInt("retryinterval");
            String subTaskClass = taskScheme.getString("subtaskexec");
            // 调用实现类，执行任务
            executeTask(subTaskClass, params);
            // 标记任务成功
            PartitionTaskHelper.setSuccessTask(taskLogId);
            // The counter is decremented before the job is deleted, so a failure in deleteJob goes
            // through the catch path and decrements a second time.
            PartitionTaskHelper.subTaskRunningCountMinus(mainTaskId.toString());
            // 执行完毕后 删除调度任务
            PartitionTaskHelper.deleteJob(taskId);
        } catch (Exception e) {
            logger.error("子任务执行失败", e);
            // autoRetry may add this count back when a retry is scheduled.
            PartitionTaskHelper.subTaskRunningCountMinus(mainTaskId.toString());
            String errMsg = e.toString();
            // 标记子任务失败
            PartitionTaskHelper.setErrTask(taskLogId, errMsg);
            // 自动重试
            autoRetry(taskLogId, mainTaskId, retryInterval, execAppId);
            // Rethrown after the retry is dispatched, so the scheduler still sees this run as
            // failed.
            throw new KDException(e, PartitionTaskErrorCode.getExecTaskError());
        } finally {
            // 判断主任务运行的子任务数量
            String countStr = (String)PartitionTaskHelper.getPartitionCache().get(mainTaskId.toString());
            // 主任务运行的子任务数量已为0,删除缓存,释放互斥锁
            if (countStr != null && Integer.parseInt(countStr) <= 0) {
                // When params were never parsed, the counter is cleared but the mutex row is kept.
                PartitionTaskHelper.subTaskRunningCountClear(mainTaskId.toString());
                if (params != null) {
                    String mutexKey = (String)params.get("mutexkey");
                    if (!StringUtils.isEmpty(mutexKey)) {
                        PartitionTaskHelper.releaseMutex(mutexKey, mainTaskId);
                    }
                }
            }
            // 执行后续任务
            executeNextTask(mainTaskId, execAppId);
        }
    }

    /**
     * 执行后续待执行的子任务
     * 
     * @param mainTaskLogId
     */

    private void executeNextTask(Long mainTaskLogId, String execAppId) {
        // Takes the same lock as the counter updates; at most one subtask still at status C is
        // picked, and dispatch moves it to F under the lock, so a concurrent caller cannot pick it
        // too.
        try (DLock dLock = DLock.create(String.valueOf(mainTaskLogId),
            ResManager.loadKDString("分批框架任务锁%s", "mainTaskLock", "mpscmm-msbd-partitiontask", mainTaskLogId))) {
            dLock.lock();
            QFilter filter = new QFilter("maintasklogid", "=", mainTaskLogId).and("taskstatus", "=", "C");
            DynamicObjectCollection taskObjs =
                QueryServiceHelper.query("msbd_tasklog", "id,name", filter.toArray(), "", 1);
            if (taskObjs != null && !taskObjs.isEmpty()) {
                DynamicObject task = taskObjs.get(0);
                Long taskLogId = task.getLong("id");
                PartitionTaskHelper.dispatchSubJob(task.getString("name"), taskLogId, execAppId);
            }
        }
    }

    /**
     * 失败重试机制
     * 
     * @param taskLogId
     */
    private void autoRetry(Long taskLogId, Long mainTaskId, int retryInterval, String execAppId) {
        DynamicObject taskLog = QueryServiceHelper.queryOne("msbd_tasklog", "retrytimeremain,taskstatus",
            new QFilter("id", "=", taskLogId).toArray());
        // The row was just set to D by setErrTask, so this stops only if the task was closed or
        // otherwise moved meanwhile.
        if (cannotExecute(taskLog)) {
            return;
        }
        int retryTimeRemain = taskLog.getInt("retrytimeremain");
        // With retrytimeremain 2, this retry runs and leaves 1; at 0 the task stays failed.
        if (retryTimeRemain > 0) {
            PartitionTaskHelper.atskRetryTimesMinus(taskLogId);
            // Adds back the count removed in execute, so the finally block does not see zero and
            // release the mutex while a retry is pending.
            PartitionTaskHelper.subTaskRunningCountPlus(mainTaskId.toString());
            PartitionTaskHelper.setWaitRetryTask(taskLogId);
            try {
                // The interval is in seconds: 60 blocks this job thread for 60000 ms before
                // redispatch.
                Thread.sleep(retryInterval * 1000L);
            } catch (InterruptedException e) {
                logger.error("线程休眠出现异常", e);
            }
            // This run's scheduler job is removed before retryTask dispatches a new job for the
            // same row, which is at G by now.
            PartitionTaskHelper.deleteJob(taskId);
            PartitionTaskHelper.retryTask(Collections.singletonList(taskLogId), execAppId);
        }

    }

    private void executeTask(String subTaskClass, Map<String, Object> paramMap) throws Exception {
        // Overwrites any "taskid" stored in the row's parameters with this run's schedule task id
        // before the executor sees the map.
        paramMap.put("taskid", taskId);
        // One shared instance per class name serves every subtask run using that class.
        Object subTaskImpl = TypesContainer.getOrRegisterSingletonInstance(subTaskClass);
        if (subTaskImpl instanceof ISubTaskExecutor) {
            ((ISubTaskExecutor)subTaskImpl).execute(paramMap);
        } else {
            throw new KDException(PartitionTaskErrorCode.getImplementsSubTask());
        }
    }

    /**
     * 根据任务状态判断是否可以执行
     * 
     * @param taskLogInfo
     * @return true 终止执行 false 可继续执行
     */
    private boolean cannotExecute(DynamicObject taskLogInfo) {
        // A missing row is logged and treated as not executable rather than raising an error.
        if (taskLogInfo == null) {
            logger.error("任务不存在");
            return true;
        }
        String status = taskLogInfo.getString("taskstatus");
        // 如果任务已经运行成功,正在进行或已关闭,返回
        return NOTRUNNING_STATUS.contains(status);
    }
}
