/*
 * Holds header field keys of supply-chain bills, for code that reads or writes bill headers by
 * key. They cover organization and department, bill type, status, number and date, operators,
 * supplier and provider contacts, settlement, currency and exchange rate, totals, customer-side
 * parties, creation flags, row and panel control keys, charge-off flags, and three dotted query
 * paths at the end. Some names share a value: LINKMAN and CUS_LINKMAN are "linkman", LINKMANPHONE
 * and CUS_LINKMANPHONE are "linkmanphone", and LINKMANADDRESS and CUS_LINKMANADDRESS are
 * "address", so supplier-side and customer-side constants address the same header field.
 */
package kd.mpscmm.msbd.mservice.invbillscene.invbillconsts;

/**
 * 供应链管控表常量
 */
public class SCMCBillConst {
    /**
     * 物理主键字段名称
     */
    public static final String ID = "id";
    /**
     * 库管组织
     */
    public static final String ORG = "org";
    /**
     * 库管部门
     */
    public static final String DEPT = "dept";
    /**
     * 业务组织
     */
    public static final String BIZ_ORG = "bizorg";
    /**
     * 业务部门
     */
    public static final String BIZDEPT = "bizdept";
    /**
     * 单据类型
     */
    public static final String BILLTYPE = "billtype";
    /**
     * 业务类型
     */
    public static final String BIZTYPE = "biztype";
    /**
     * 单据状态
     */
    public static final String BILLSTATUS = "billstatus";
    /**
     * 编码
     */
    public static final String BILLNO = "billno";
    /**
     * 业务日期
     */
    public static final String BIZTIME = "biztime";
    /**
     * 操作组
     */
    public static final String OPERATORGROUP = "operatorgroup";
    /**
     * 操作员
     */
    public static final String OPERATOR = "operator";
    /**
     * 业务组
     */
    public static final String BIZOPERATORGROUP = "bizoperatorgroup";
    /**
     * 业务员
     */
    public static final String BIZOPERATOR = "bizoperator";
    /**
     * 业务员
     */
    public static final String BIZUSER = "bizuser";
    /**
     * 供应商
     */
    public static final String SUPPLIER = "supplier";
    /**
     * 联系人
     */
    public static final String LINKMAN = "linkman";
    /**
     * 联系人电话
     */
    public static final String LINKMANPHONE = "linkmanphone";
    /**
     * 联系人地址
     */
    public static final String LINKMANADDRESS = "address";
    /**
     * 供货方
     */
    public static final String PROVIDERSUPPLIER = "providersupplier";
    /**
     * 供货方联系人
     */
    public static final String PROVIDERLINKMAN = "providerlinkman";
    /**
     * 供货方联系电话
     */
    public static final String PROVIDERPHONE = "providerphone";
    /**
     * 供货方联系人职位
     */
    public static final String PROVIDERCONTACTPERSONPOST = "providercontactpersonpost";
    /**
     * 供货方收货地址
     */
    public static final String PROVIDERADDRESS = "provideraddress";
    /**
     * 收票方
     */
    public static final String INVOICESUPPLIER = "invoicesupplier";
    /**
     * 收货方
     */
    public static final String RECEIVESUPPLIER = "receivesupplier";
    /**
     * 结算方式
     */
    public static final String SETTLETYPE = "settletype";
    /**
     * 付款条件
     */
    public static final String PAYCONDITION = "paycondition";
    /**
     * 是否含税
     */
    public static final String ISTAX = "istax";
    /**
     * 交易币别
     */
    public static final String CURRENCY = "currency";
    /**
     * 结算币别
     */
    public static final String SETTLECURRENCY = "settlecurrency";
    /**
     * 汇率类别
     */
    public static final String EXRATETABLE = "exratetable";
    /**
     * 汇率
     */
    public static final String EXCHANGERATE = "exchangerate";
    /**
     * 汇率时间
     */
    public static final String EXRATEDATE = "exratedate";
    /**
     * 报价单
     */
    public static final String QUOTATION = "quotation";
    /**
     * 税额
     */
    public static final String TOTALTAXAMOUNT = "totaltaxamount";
    /**
     * 金额
     */
    public static final String TOTALAMOUNT = "totalamount";
    /**
     * 价税合计
     */
    public static final String TOTALALLAMOUNT = "totalallamount";
    /**
     * 客户
     */
    public static final String CUSTOMER = "customer";
    /**
     * 客户联系人
     */
    public static final String CUS_LINKMAN = "linkman";
    /**
     * 客户联系人号码
     */
    public static final String CUS_LINKMANPHONE = "linkmanphone";
    /**
     * 地址
     */
    public static final String CUS_LINKMANADDRESS = "address";
    /**
     * 物流方式
     */
    public static final String DELIVERY_WAY = "deliveryway";
    /**
     * 收货仓库
     */
    public static final String LOCATION = "location";
    /**
     * 收货方
     */
    public static final String REC_CUSTOMER = "reccustomer";
    /**
     * 收货联系人
     */
    public static final String RECEIVE_LINKMAN = "reclinkman";
    /**
     * 收货地址
     */
    public static final String RECEIVE_ADDRESS = "receiveaddress";
    /**
     * 结算方
     */
    public static final String SETTLE_CUSTOMER = "settlecustomer";
    /**
     * 付款方
     */
    public static final String PAYING_CUSTOMER = "payingcustomer";
    /**
     * 是否单据初始化
     */
    public static final String ISINITBILL = "isinitbill";
    /**
     * 下推方式
     */
    public static final String BILLCRETYPE = "billcretype";
    /**
     * 路径
     */
    public static final String TRANSACTE_PATH = "transactepath";
    /**
     * 新增行
     */
    public static final String ADD_ROW = "addrow";
    /**
     * 删除行
     */
    public static final String DELETE_ROW = "deleterow";
    /**
     * 批量填充
     */
    public static final String FILL_BATCH = "fillbatch";
    /**
     * 附件容器
     */
    public static final String ATTACHMENT_PANEL = "attachmentpanel";
    /**
     * 是否核销
     */
    public static final String IS_CHARGE_OFF = "ischargeoff";
    /**
     * 允许核销
     */
    public static final String IS_CHARGE_OFFED = "ischargeoffed";
    
    /**
     * A dotted path into the billentry entry that equals
     * InvBillEntryConst.getEntryField("materialname"). As a compile-time constant it also works
     * where a constant expression is required, such as a switch case label or an annotation value.
     */
    public static final String KEY_MATERIALNAME = "billentry.materialname";
    /**
     * This is the same string that InvBillEntryConst.getEntryField(InvBillEntryConst.MATERIAL)
     * builds at run time, so values from either source compare equal with equals.
     */
    public static final String KEY_MATERIAL = "billentry.material";
    /**
     * It has no billentry prefix, so it is a path from whatever object the caller applies it to:
     * the name under that object's masterid property.
     */
    public static final String KEY_MASTERID_NAME = "masterid.name";
}
