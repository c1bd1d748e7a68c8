/*
 * Field keys and code values of the API proxy configuration entity. AllProperty joins the fifteen
 * attribute keys with ", " and leaves out ID, DT and ISPRESET. The BIZSCENES_ and BILLSTATUS_
 * values are the combo codes that ApiProxyCfgEditplugin compares and writes: a create-bill or BOTP
 * scene makes the bill status mandatory, and a blank bill status is filled with the audit code on
 * save.
 */
package kd.mpscmm.msbd.constants;

public class MsbdApiproxycfgConst {
    //基础属性
    public static final String DT = "msbd_apiproxycfg";
    public static final String ID = "id";
    //**************************************属性开始******************************************//
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String STATUS = "status";
    public static final String CREATOR = "creator";
    public static final String MODIFIER = "modifier";
    public static final String ENABLE = "enable";
    public static final String CREATETIME = "createtime";
    public static final String MODIFYTIME = "modifytime";
    public static final String MASTERID = "masterid";
    public static final String BIZSCENES = "bizscenes";
    public static final String BILLSTATUS = "billstatus";
    public static final String SCENESPLUGIN = "scenesplugin";
    public static final String ASYNC = "async";
    public static final String CALLBACK = "callback";
    /**
     * Same key string as ApiConstants.JOBLIMIT.
     */
    public static final String JOBLIMIT = "joblimit";
    //**************************************属性结束******************************************//
    public static final String AllProperty = NUMBER + ", " +
            NAME + ", " +
            STATUS + ", " +
            CREATOR + ", " +
            MODIFIER + ", " +
            ENABLE + ", " +
            CREATETIME + ", " +
            MODIFYTIME + ", " +
            MASTERID + ", " +
            BIZSCENES + ", " +
            BILLSTATUS + ", " +
            SCENESPLUGIN + ", " +
            ASYNC + ", " +
            CALLBACK + ", " +
            JOBLIMIT;

    /**
     * Boolean flag read by ApiProxyCfgEditplugin; when true, the content panel and the delete and
     * save buttons are disabled.
     */
    public static final String ISPRESET = "ispreset";
    /**
     * CREBILL and BOTP are the only scenes for which the edit form marks billstatus as required;
     * any other scene code, CUS included, leaves it optional.
     */
    public static final String BIZSCENES_CRETEA_BILL = "CREBILL";
    public static final String BIZSCENES_BOTP = "BOTP";
    public static final String BIZSCENES_CUS = "CUS";
    /**
     * A, B and C are save, submit and audit; C is the default written on save when billstatus is
     * null or blank.
     */
    public static final String BILLSTATUS_SAVE = "A";
    public static final String BILLSTATUS_SUBMIT = "B";
    public static final String BILLSTATUS_AUDIT = "C";

}
