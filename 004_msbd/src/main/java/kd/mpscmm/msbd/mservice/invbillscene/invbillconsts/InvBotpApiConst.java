package kd.mpscmm.msbd.mservice.invbillscene.invbillconsts;

/**
 * 单据转换相关常量
 * 
 */
public class InvBotpApiConst {

    /**
     * 参数tag
     */
    public static final String PARAM_TAG = "param_tag";
    /**
     * 源单据类型
     */
    public static final String SRC_BILL_TYPE = "srcbilltype";
    /**
     * 目标类型
     */
    public static final String TAR_BILL_TYPE = "tarbilltype";
    /**
     * 数据
     */
    public static final String DATA = "data";
    /**
     * botpId
     */
    public static final String BOTP_ID = "botpid";
    /**
     * 源单系统单据id
     */
    public static final String SRC_SYS_BILL_ID = "srcsysbillid";
 
    /**
     * 跳过验证标准直接下推
     */
    public static final String DIR_SRC_BILL_ID = "dirsrcbillid";
    /**
     * 源单单据id取值方案
     */
    public static final String BILLID_MATCHKEY = "billidmatchkey";
    /**
     * 源单单据体id取值方案
     */
    public static final String ENTRYID_MATCHKEY = "entryidmatchkey";
    /**
     * 源单体取值字段
     */
    public static final String ENTRYID_KEY = "entryidkey";
    /**
     * 单据体的key
     */
    public static final String BILL_INFO = "billinfo";
    /**
     * 多租户附加租户id
     */
    public static final String MULTITENANT_EXTRA = "multitenant_extra";
    /**
     * 关联分录id的key
     */
    public static final String RELATION_ENTRYID="relationentryid";
    /**
     * 重算数量同步的key
     */
    public static final String RECAL_QTYKEY = "recalqtykey";
    /**
     * 分子(换算关系)
     */
    public static final String NUMERATOR = "numerator";
    /**
     * 精度(换算关系)
     */
    public static final String PRECISION = "precision";
    /**
     * 舍入方式(按换算率换算后数量取舍方式)
     */
    public static final String PRECISION_ACCOUNT = "precisionaccount";
    /**
     * 分母(换算关系)
     */
    public static final String DENOMINATOR = "denominator";
    /**
     * 保存
     */
    public static final String SAVE = "save";
    /**
     * 删除
     */
    public static final String DELETE = "delete";
    /**
     * 提交
     */
    public static final String SUBMIT = "submit";
    /**
     * 反提交
     */
    public static final String UN_SUBMIT = "unsubmit";
    /**
     * 审核
     */
    public static final String AUDIT = "audit";
    /**
     * 默认日期格式
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";
}
