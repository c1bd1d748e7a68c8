/*
 * String keys for the reserve total configuration entity "msmod_total_reserveset" and its
 * dimension entry, plus status codes "0" to "4" that record how far in-hand and reserve
 * initialization has progressed.
 */
package kd.mpscmm.msbd.reserve.common.constant;

public class ReserveTotalConfigConst {
    /**
     * 配置总表
     */
    public final static String ENTRY = "msmod_total_reserveset";
    /**
     * 维度
     */
    public final static String DIM = "dim";
    /**
     * 是否启用此维度
     */
    public final static String ISENABLE = "isenable";
    /**
     * 是否兼容明细汇总
     */
    public final static String COMPATIBLEDETAIL = "compatibledetail";
    /**
     * 静态域段
     */
    public final static String STATICFIELD = "staticfield";
    /**
     * 是否初始化
     */
    public final static String INITSTATUS = "isinit";
    /**
     * 是否初始化在手预占
     */
    public final static String QTYINIT = "qtyinit";
    /**
     * RESERVEINIT and QTYINIT are field keys, separate from the status keys QTYINITSTATUS and
     * RESERVENITSTATUS declared at the end of the class.
     */
    public final static String RESERVEINIT = "reserveinit";
    /**
     * 是否关联维度
     */
    public final static String RELATEDITEM = "relateditem";
    /**
     * 配置层级
     */
    public final static String CONTROLEVEL = "controlevel";
    /**
     * 控制范围
     */
    public final static String TOTALAGGQTY = "totalaggqty";
    /**
     * 控制维度
     */
    public final static String ENTRYENTITY = "entryentity";
    /**
     * 汇总预占数据源
     */
    public final static String AGGBALNAME = "msmod_reserveaggre";

    /**
     * 查看明细
     */
    public final static String VIEWPROCESS = "viewprocess";

    /* -------------------无初始化（默认状态） ------------------- */
    public final static String NOINIT = "0";

    /* -------------------已完成预占初始化 ------------------- */
    public final static String HADFINISHRESERVEINIT = "2";

    /* -------------------已完成在手初始化 ------------------- */
    public final static String HADFINISHINVINIT = "1";

    /* -------------------正在初始化 ------------------- */
    public final static String INITING = "3";

    /* -------------------初始化失败 ------------------- */
    public final static String INITFAILED = "4";

    /**
     * The status codes above are declared out of numeric order: HADFINISHINVINIT is "1" and
     * HADFINISHRESERVEINIT is "2", so match on the constant, not on where it appears.
     */
    public final static String QTYINITSTATUS = "qtyinitstatus";
    public final static String RESERVENITSTATUS = "reserveinitstatus";
}
