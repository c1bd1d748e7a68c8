/*
 * String keys for the fields of a bill entry row, plus keys for the entry, the sub-entry and the
 * entry link. Callers read and write each property through one of these constants rather than a
 * literal, so changing a value here changes the property every caller uses.
 */
package kd.mpscmm.msbd.mservice.invbillscene.invbillconsts;

public class SCMCBillEntryConst{

    /* 分录类型 */
    public static final String DT = "billentry";

    //子分录类型
    public static final String SUB_DT = "afterentity";

    /* 分录关联类型 */
    public static final String DT_LK = "billentry_lk";

    /**
     * Key seq on each entry row, kept apart from the field keys below.
     */
    public static final String SEQ = "seq";


    // 物料
    public static final String MATERIAL = "material";

    //物料名称
    public static final String MATERIALNAME = "materialname";

    // 辅助属性
    public static final String AUXPTY = "auxpty";

    // 项目
    public static final String PROJECT = "project";

    //项目名称
    public static final String PROJECTNAME = "projectname";

    // 型号
    public static final String MODEL = "model";

    // 计量单位
    public static final String UNIT = "unit";

    // 数量
    public static final String QTY = "qty";

    // 换算率
    public static final String UNITRATE = "unitrate";

    // 业务单位
    public static final String BIZUNIT = "bizunit";

    // 业务数量
    public static final String QTYBIZUNIT = "qtybizunit";

    //换算率(业务/基本)
    public static final String BIZUNITRATE = "bizunitrate";

    // 基本单位
    public static final String BASEUNIT = "baseunit";

    // 基本数量
    public static final String BASEQTY = "baseqty";

    // 计价单位
    public static final String PRICEUNIT = "priceunit";

    // 计价数量
    public static final String PRICEQTY = "priceqty";

    //换算率(计价/基本)
    public static final String PRICEUNITRATE = "priceunitrate";

    /**
     * Key ispresent, a separate field from the price and amount keys that follow.
     */
    public static final String ISPRESENT = "ispresent";

    // 单价
    public static final String PRICE = "price";

    // 含税单价
    public static final String PRICEANDTAX = "priceandtax";

    /**
     * Key taxrateid, which is distinct from TAXRATE below, so the two keys must not be swapped
     * when entry tax data is read or written.
     */
    public static final String TAXRATEID = "taxrateid";

    /**
     * Key taxrate, the companion of TAXRATEID above.
     */
    public static final String TAXRATE = "taxrate";

    /**
     * Key discounttype, used with DISCOUNTRATE and DISCOUNTAMOUNT.
     */
    public static final String DISCOUNTTYPE = "discounttype";

    /**
     * Key discountrate, next to DISCOUNTTYPE.
     */
    public static final String DISCOUNTRATE = "discountrate";

    // 金额
    public static final String AMOUNT = "amount";

    // 税额
    public static final String TAXAMOUNT = "taxamount";

    // 折扣额
    public static final String DISCOUNTAMOUNT = "discountamount";

    // 实价
    public static final String ACTUALPRICE = "actualprice";

    // 实际含税单价
    public static final String ACTUALTAXPRICE = "actualtaxprice";

    // 价税合计
    public static final String AMOUNTANDTAX = "amountandtax";

    // 本位币金额
    public static final String CURAMOUNT = "curamount";
    
    // 本位币税额
    public static final String CURTAXAMOUNT = "curtaxamount";
    
    // 本位币价税合计
    public static final String CURAMOUNTANDTAX = "curamountandtax";
    
    // 物料主数据
    public static final String MATERIALMASTERID = "materialmasterid";
    
    /**
     * Key materialtype, separate from MATERIAL and MATERIALMASTERID.
     */
    public static final String MATERIAL_TYPE = "materialtype";
    
    /**
     * Key auditqty, a field of its own next to QTY, BASEQTY and QUALIFIEDQTY.
     */
    public static final String AUDIT_QTY = "auditqty";
    
    // 货主
    public static final String OWNER = "owner";
    
    // 货主类型
    public static final String OWNER_TYPE = "ownertype";
    
    // 结算组织
    public static final String ENTRY_SETTLE_ORG = "entrysettleorg";
    
    // 合格基本数量
    public static final String QUALIFIEDBASEQTY = "qualifiedbaseqty";
    
    // 合格数量
    public static final String QUALIFIEDQTY = "qualifiedqty";

    // 成本中心
    public static final String E_COSTCENTER = "ecostcenter";
    
    // 需求组织
    public static final String ENTRYREQORG = "entryreqorg";
    
    // 检验组织
    public static final String INSPORG = "insporg";
    
    // 调出仓库
    public static final String OUTWAREHOUSE = "outwarehouse";
    
    // 调出库位
    public static final String OUTLOCATION = "outlocation";
    
    // 辅助属性单位
    public static final String AUXPTYUNIT = "auxptyunit";
}
