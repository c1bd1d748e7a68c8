/*
 * Field keys of the subtask entity, one unit of work under a main task. PTASK links each subtask
 * to its main task, and the plugins filter on it to list one main task's subtasks. STATUS is
 * compared with ApiConstants.STATUS_SUC to decide which subtasks may be retried. AllProperty joins
 * the thirteen attribute keys with ", ".
 */
package kd.mpscmm.msbd.constants;

public class MsbdApisubtaskConst {
    //基础属性
    public static final String DT = "msbd_apisubtask";
    public static final String ID = "id";
    //**************************************属性开始******************************************//
    public static final String PARAM = "param";

    /**
     * Main task reference; the plugins query subtasks with ptask equal to the main task's primary
     * key.
     */
    public static final String PTASK = "ptask";

    public static final String TRACEID = "traceid";

    /**
     * Holds the ApiConstants status codes; a subtask whose status is SUC is never passed to a
     * retry.
     */
    public static final String STATUS = "status";

    public static final String RESULT = "result";

    public static final String RESULT_TAG = "result_tag";

    public static final String USER = "user";

    public static final String IP = "ip";

    public static final String COUNT = "count";

    public static final String BATCHID = "batchid";

    public static final String CREATEDATE = "createdate";

    public static final String STARTDATE = "startdate";

    public static final String ENDDATE = "enddate";

    //**************************************属性结束******************************************//
    public static final String AllProperty = PARAM + ", " +
            PTASK + ", " +
            TRACEID + ", " +
            STATUS + ", " +
            RESULT + ", " +
            RESULT_TAG + ", " +
            USER + ", " +
            IP + ", " +
            COUNT + ", " +
            BATCHID + ", " +
            CREATEDATE + ", " +
            STARTDATE + ", " +
            ENDDATE;

}
