package kd.mpscmm.msbd.pricemodel.common.consts.quote;

/**
 * 调价日志常量
 */
public class PriceAdjustLogConst {
    //批量调价编码
    public static final String BATCHADJNUMBER = "batchadjnumber";
    //操作人
    public static final String OPERATOR = "operator";
    // 操作时间
    public static final String OPERATETIME = "operatetime";
    //组织/品种
    public static final String ORG = "org";
    //日志类型
    public static final String LOGTYPE = "logtype";
    // 过滤条件
    public static final String FILTERCONDITION = "filtercondition";
    // 调价数据
    public static final String BATCHADJUSTMENT = "batchadjustment";

}
