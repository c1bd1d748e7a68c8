/*
 * Field keys of the main task entity, which records one proxied API call: its configuration,
 * request and response, status, user, timing, unique key and trace id. AllProperty joins the
 * attribute keys in declaration order with ", " into one select string. ID and DT are not part of
 * that string.
 */
package kd.mpscmm.msbd.constants;

public class MsbdApimaintaskConst {
    //基础属性
    public static final String DT = "msbd_apimaintask";
    /**
     * Primary key; the main task edit plugin reads it and filters subtasks whose ptask equals this
     * value.
     */
    public static final String ID = "id";
    //**************************************属性开始******************************************//
    public static final String APIPROXY = "apiproxy";

    public static final String REQPARAM = "reqparam";

    public static final String REQPARAM_TAG = "reqparam_tag";

    public static final String RESPONSEPARAM = "responseparam";

    public static final String RESPONSEPARAM_TAG = "responseparam_tag";

    public static final String STATUS = "status";

    public static final String USER = "user";

    public static final String STARTDATE = "startdate";

    public static final String ENDDATE = "enddate";

    public static final String UNIQUEKEY = "uniquekey";

    public static final String TRACEID = "traceid";
    //**************************************属性结束******************************************//
    public static final String AllProperty = APIPROXY + ", " +
            REQPARAM + ", " +
            REQPARAM_TAG + ", " +
            RESPONSEPARAM + ", " +
            RESPONSEPARAM_TAG + ", " +
            STATUS + ", " +
            USER + ", " +
            STARTDATE + ", " +
            ENDDATE+ ", " +
            UNIQUEKEY+ ", " +
            TRACEID;
}
