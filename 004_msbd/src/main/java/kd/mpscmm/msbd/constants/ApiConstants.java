/*
 * Shared string keys for the API proxy feature: the form identifiers of the proxy configuration,
 * main task and subtask, the task status codes, a parameter name, and the resource project key.
 * The list and edit plugins pass that key as the third argument of ResManager.loadKDString.
 */
package kd.mpscmm.msbd.constants;

public class ApiConstants {
    public static final String MSBD_APIPROXYCFG = "msbd_apiproxycfg";
    public static final String JOBLIMIT = "joblimit";

    public static final String MSBD_APIMAINTASK = "msbd_apimaintask";

    public static final String MSBD_APISUBTASK = "msbd_apisubtask";

    //主任务状态
    //下发中
    public static final String STATUS_WAIT = "WAIT";
    //执行中
    public static final String STATUS_EXEC = "EXEC";
    //执行成功
    public static final String STATUS_SUC = "SUC";
    //执行失败
    public static final String STATUS_FAIL = "FAIL";
    //部分成功
    public static final String P_STATUS_PART_SUC = "PARTSUC";

    /**
     * MPSCMM_MSBD_SCMCAPI below is the resource project under which every localized message in the
     * plugins is looked up.
     */
    public static final String SCMC_API_JOB_LIMIT = "scmc_api_job_limit";
    public static final String IM_INVDBPARAM = "im_invdbparam";
    public static final String VALUE = "value";
    public static final String MPSCMM_MSBD_SCMCAPI = "mpscmm-msbd-scmcapi";

}
