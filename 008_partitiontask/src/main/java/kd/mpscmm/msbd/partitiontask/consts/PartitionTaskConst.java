/*
 * Shared constants for the partition task module: entity and table names, task class names, status
 * letter codes, and the field and parameter keys used to build queries and read task records. The
 * list plugin, for one, combines ID, ISMAINTASK, ISCOMBIN and TASKSTATUS into filters over
 * ENTITY_TASKLOG.
 */
package kd.mpscmm.msbd.partitiontask.consts;

/**
 * 分库分表任务中使用的常量
 *
 */
public class PartitionTaskConst {

    /** 数据路由key */
    public static final String DBROUTE_KEY = "scm";

    /** 任务方案表 */
    public static final String ENTITY_TASKLOGSCHEME = "msbd_tasklogscheme";

    /** 任务记录表 */
    public static final String ENTITY_TASKLOG = "msbd_tasklog";
    /** 组合任务方案表*/
    public static final String ENTITY_COMBINSCHEME = "msbd_combinscheme";
    /** 分库分表任务方案表数据库表名 */
    public static final String TABLE_TASKLOGSCHEME = "t_msbd_tasklogscheme";

    /** 任务记录表数据库表名 */
    public static final String TABLE_TASKLOG = "t_msbd_tasklog";

    /** 分库分表任务记录_主任务类名 */
    public static final String MAINTASK_CLASS = "kd.mpscmm.msbd.partitiontask.task.MainPartitionTask";

    /** 分库分表任务记录_组合任务类名 */
    public static final String COMBINTASK_CLASS = "kd.mpscmm.msbd.partitiontask.task.CombinPartitionTask";

    /** 分库分表任务记录_子任务类名 */
    public static final String SUBTASK_CLASS = "kd.mpscmm.msbd.partitiontask.task.SubTask";

    /** 子任务编号分隔符 */
    public static final String SUBTASK_NUM_SPLIT = "#";
    /** 任务状态：执行成功 */
    public static final String STATUS_SUCCESS = "A";

    /** 任务状态：执行中 */
    public static final String STATUS_RUNNING = "B";

    /** 任务状态：等待中 */
    public static final String STATUS_WAIT = "C";

    /** 任务状态：执行错误 */
    public static final String STATUS_ERR = "D";

    /** 任务状态：已关闭 */
    public static final String STATUS_CLOSE = "E";

    /** 任务状态：待调度 */
    public static final String STATUS_SCHEDULE = "F";

    /** 任务状态：等待自动重试 */
    public static final String STATUS_WAITAUTORETRY = "G";

    /** 任务方案参数：方案id */
    public static final String SCHEMEID = "schemeid";

    /** 任务记录：任务id */
    public static final String TASKID = "taskid";

    /** 任务互斥标识 */
    public static final String MUTEXKEY = "mutexkey";

    /** 动态参数：执行应用 */
    public static final String EXEC_APP_ID = "appId";

    /** 多语言资源所属项目 */
    public static final String MPSCMM_MSBD_PARTITIONTASK = "mpscmm-msbd-partitiontask";

    /** 默认执行应用 */
    public static final String DEFAULT_APP_ID = "im";

    /** 名称 */
    public static final String NAME = "name";

    /** 编码 */
    public static final String NUMBER = "number";

    /**
     * Primary key field. The list plugin filters task log rows by it and reads selected ids back
     * under this name.
     */
    public static final String ID = "id";

    public static final String COMBINSCHEME = "combinscheme";
    /** 任务方案参数：失败停止 */
    public static final String STOPONFAIL = "stoponfail";
    public static final String ENTRYENTITY = "entryentity";
    public static final String EXECORDER = "execorder";

    public static final String SCHEME = "scheme";

    /** 子任务主任务ID */
    public static final String MAINTASK_LOG_ID = "maintasklogid";

    /**
     * Field holding a sub-task's parameters as a JSON string. The list plugin parses it into a map
     * for the link-form implementation, and passes an empty map when the field is blank.
     */
    public static final String PARAM_TAG = "param_tag";
    public static final String PARAM = "param";
    public static final String RETRYINTERVAL = "retryinterval";

    public static final String SUBTASKEXEC = "subtaskexec";
    /**
     * Task status field, compared against the STATUS_* letter codes. For example, a sub-task row
     * with "D" (STATUS_ERR) is one the list plugin may retry or close. A combined task must be "B"
     * (STATUS_RUNNING) before it can be stopped.
     */
    public static final String TASKSTATUS = "taskstatus";
    public static final String RETRYTIMEREMAIN = "retrytimeremain";

    /** 任务日志：顺序执行标识 */
    public static final String RUN_BY_ORDER = "runbyorder";

    public static final String MAX_PARALLEL = "maxparallel";

    /** 任务方案参数：主任务类名 */
    public static final String MAIN_TASK_CLASS = "mainTaskClass";

    /** 任务方案参数：任务执行失败不重试、任务执行失败x次后重试、任务执行失败重试（不限次数）*/
    public static final String RETRY_WHEN_FAIL = "retrywhenfail";

    public static final String RETRY_TIME = "retrytime";

    public static final String MASTERID = "masterid";

    public static final String STATUS = "status";

    public static final String ENABLE = "enable";

    /**
     * Holds the same letter "C" as STATUS_WAIT, so the field a value is compared with decides
     * which meaning applies.
     */
    public static final String STATUS_AUDIT = "C";

    /**
     * Enable flag value, kept as the string "1" rather than a boolean.
     */
    public static final String STATUS_ENABLE = "1";

    public static final String CREATOR_ID = "creator_id";

    public static final String CREATETIME = "createtime";

    /**
     * Flag field that tells main tasks from sub-tasks. The list plugin's filters compare it with
     * boolean false, not with MAIN_TASK_FALSE or MAIN_TASK_TRUE.
     */
    public static final String ISMAINTASK = "ismaintask";

    public static final String MAIN_TASK_FALSE = "0";

    public static final String TIMES = "times";

    public static final String TASKEXEC = "taskexec";

    /** 任务方案参数：子任务类名 */
    public static final String SUB_TASK_CLASS = "subTaskClass";

    public static final String KEY = "key";

    /** 动态参数：是否属于组合任务 */
    public static final String ISCOMBIN = "iscombin";

    /** 是组合任务 */
    public static final String COMBIN_TRUE = "1";

    /**
     * String form of the main-task flag, paired with MAIN_TASK_FALSE above.
     */
    public static final String MAIN_TASK_TRUE = "1";

    /** 方案：联查实现类 */
    public static final String LINKBILLIMPL = "linkbillimpl";
}
