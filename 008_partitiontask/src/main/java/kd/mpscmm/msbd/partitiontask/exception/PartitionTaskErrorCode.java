/*
 * Builds the error codes raised by the partition task module. Each one pairs a fixed code string
 * with a message loaded through ResManager from the mpscmm-msbd-partitiontask resource project.
 * Callers such as the list plugin wrap the result in a KDBizException.
 */
package kd.mpscmm.msbd.partitiontask.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * Static factories only. Every call creates a new ErrorCode, so no instance is shared between
 * callers.
 */
public class PartitionTaskErrorCode {

    /**
     * This code uses a dotted form, unlike the upper-case codes of the other factories.
     */
    public static ErrorCode getParamParseError(){
        return new ErrorCode("mpscmm.msbd.partition.paramParseError", ResManager.loadKDString("任务参数解析出错，请检查任务参数。", "paramParseError",
            "mpscmm-msbd-partitiontask"));
    }

    public static ErrorCode getNotReturnResult(){
        return new ErrorCode("PARTITIONTASK_NOTRETURNRESULT", ResManager.loadKDString("analyseAndPartitionParams方法没有返回拆分后的参数结果。",
            "MainPartitionTask_0", "mpscmm-msbd-partitiontask"));
    }

    public static ErrorCode getCallMethodError(){
        return new ErrorCode("PARTITIONTASK_CALLMETHOD", ResManager.loadKDString("调用指定方法异常:analyseAndPartitionParams。",
            "MainPartitionTask_1", "mpscmm-msbd-partitiontask"));
    }

    public static ErrorCode getImplementsPartitionTask(){
        return new ErrorCode("IMPLEMENTS_PARTITIONTASKEXECUTOR", ResManager.loadKDString("主任务拆分器需实现kd.mpscmm.msbd.partitiontask.api.IPartitionTaskExecutor接口。",
            "implementsPartitionTaskExecutor", "mpscmm-msbd-partitiontask"));
    }

    public static ErrorCode getImplementsSubTask(){
        return new ErrorCode("IMPLEMENTS_SUBTASKEXECUTOR", ResManager.loadKDString("子任务执行器需实现kd.mpscmm.msbd.partitiontask.api.ISubTaskExecutor接口。",
            "implementsSubTaskExecutor", "mpscmm-msbd-partitiontask"));
    }

    public static ErrorCode getImplementsLinkForm(){
        return new ErrorCode("IMPLEMENTS_LINKFORM", ResManager.loadKDString("要实现联查功能，请方案中配置联查实现类，实现类需实现kd.mpscmm.msbd.partitiontask.api.ISubTaskLinkForm接口，并处理联查逻辑。",
            "implementsLinkForm", "mpscmm-msbd-partitiontask"));
    }

    /**
     * Shares the code SUBTASKERROR with getTaskMutexError, so the two can be told apart only by
     * their messages.
     */
    public static ErrorCode getExecTaskError(){
        return new ErrorCode("SUBTASKERROR", ResManager.loadKDString("任务执行失败。",
            "execTaskError", "mpscmm-msbd-partitiontask"));
    }

    public static ErrorCode getTaskMutexError(){
        return new ErrorCode("SUBTASKERROR", ResManager.loadKDString("同一维度的任务已经在执行中，请稍后再试。",
            "subTaskMutexError", "mpscmm-msbd-partitiontask"));
    }

    public static ErrorCode getUserCancelError(){
        return new ErrorCode("USERCANCEL", ResManager.loadKDString("用户取消任务执行。",
            "userCancelError", "mpscmm-msbd-partitiontask"));
    }

    public static ErrorCode getStopOnFailError(){
        return new ErrorCode("STOPONFAIL", ResManager.loadKDString("存在失败的子任务，任务中止。",
            "StopOnFailError", "mpscmm-msbd-partitiontask"));
    }

    /**
     * The message carries a %s placeholder, to be filled with the task number that was not found.
     */
    public static ErrorCode getTaskNumberError(){
        return new ErrorCode("TASKNUMBERNOTFIND", ResManager.loadKDString("未找到编码为：%s的任务，请检查方案是否存在。",
            "taskNumberNotFind", "mpscmm-msbd-partitiontask"));
    }

    /**
     * Same pattern as getTaskNumberError, with the %s placeholder filled with a task id instead.
     */
    public static ErrorCode getTaskIdError(){
        return new ErrorCode("TASKIDNOTFIND", ResManager.loadKDString("未找到ID为：%s的任务，请检查方案是否存在。",
            "taskIdNotFind", "mpscmm-msbd-partitiontask"));
    }

    /**
     * Only supplies the message for the 255-character limit on a mutex value; this method performs
     * no length check itself.
     */
    public static ErrorCode getMutexKeyOverSizeError(){
        return new ErrorCode("MUTEXKEYOVERSIZE",
            ResManager.loadKDString("互斥值长度不能大于255。", "mutexKeyOverSize", "mpscmm-msbd-partitiontask"));
    }

}
