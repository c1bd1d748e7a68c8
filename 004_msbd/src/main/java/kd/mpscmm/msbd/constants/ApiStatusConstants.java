/*
 * Status codes for a main task, with the same strings as STATUS_EXEC, STATUS_SUC, STATUS_FAIL and
 * P_STATUS_PART_SUC in ApiConstants.
 */
package kd.mpscmm.msbd.constants;

public class ApiStatusConstants {

    //主任务执行中
    public static final String MAIN_TASK_STATUS_EXEC = "EXEC";

    //主任务执行成功
    public static final String MAIN_TASK_STATUS_SUC = "SUC";

    //主任务执行失败
    public static final String MAIN_TASK_STATUS_FAIL = "FAIL";

    //主任务部分成功
    public static final String MAIN_TASK_STATUS_PARTSUC = "PARTSUC";

}
