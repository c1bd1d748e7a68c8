/*
 * Collects field keys of inventory bill entry rows, plus a few value codes, for code that reads or
 * writes entry data by key. Keys come in parallel sets: owner, keeper, warehouse, location,
 * inventory status and type have out or in counterparts for transfer rows, and quantity keys pair
 * a running total with a remaining amount, in bill and base units. Upstream-link keys record a
 * row's main, source, source-system and contract bill. getEntryField prefixes a key with
 * billentry. OWNERTYPE_ORG, OWNERTYPE_CUSTOMER and OWNERTYPE_SUPPLIER hold entity identifiers, and
 * STATUS_A and STATUS_C hold status codes, not field keys.
 */
package kd.mpscmm.msbd.mservice.invbillscene.invbillconsts;

/**
 * Static constants of SCMCBillEntryConst are reachable through this class and through
 * PurInBillEntryConst, which extends it; a field declared here under a name the parent also uses
 * hides the parent's for callers that name this class. Several keys share a value: SERIALNUM and
 * SERIALNUMBER are both "serialnumber", and OUTWAREHOUSE and OUTLOCATION reappear in
 * PurInBillEntryConst as OUT_WAREHOUSE and OUT_LOCATION, so changing a key value means updating
 * each twin. CACHE_UNIT2NDRATE is deprecated but still holds its key.
 */
public class InvBillEntryConst extends SCMCBillEntryConst {
	/**
	 * 物理主键字段名称
	 */
	public static final String ID = "id";
	/**
	 * 单据体主键字段名称
	 */
	public static final String ENTRYID = "entryid";
	/**
	 * 所属部门
	 */
	public static final String MAINDEPT = "maindept";

	/**
	 * 货主类型
	 */
	public static final String OWNERTYPE = "ownertype";

	/**
	 * 货主
	 */
	public static final String OWNER = "owner";

	/**
	 * 保管者类型
	 */
	public static final String KEEPERTYPE = "keepertype";

	/**
	 * 保管者
	 */
	public static final String KEEPER = "keeper";

	/**
	 * 调出货主类型
	 */
	public static final String OUTOWNERTYPE = "outownertype";

	/**
	 * 调出货主
	 */
	public static final String OUTOWNER = "outowner";

	/**
	 * 调出保管者类型
	 */
	public static final String OUTKEEPERTYPE = "outkeepertype";

	/**
	 * 调出保管者
	 */
	public static final String OUTKEEPER = "outkeeper";

	/**
	 * 货主类型 组织
	 */
	public static final String OWNERTYPE_ORG = "bos_org";

	/**
	 * 货主类型 客户
	 */
	public static final String OWNERTYPE_CUSTOMER = "bd_customer";

	/**
	 * 货主类型 供应商
	 */
	public static final String OWNERTYPE_SUPPLIER = "bd_supplier";

	/**
	 * 仓库
	 */
	public static final String WAREHOUSE = "warehouse";

	/**
	 * 库区位置
	 */
	public static final String LOCATION = "location";

	/**
	 * 仓库(调出仓库)
	 */
	public static final String OUTWAREHOUSE = "outwarehouse";

	/**
	 * 库区位置(调出库区)
	 */
	public static final String OUTLOCATION = "outlocation";

	/**
	 * 批号档案
	 */
	public static final String LOT = "lot";

	/**
	 * 批号
	 */
	public static final String LOTNUMBER = "lotnumber";

	/**
	 * 序列号
	 */
	public static final String SERIALNUM = "serialnumber";

	/**
	 * 生产日期
	 */
	public static final String PRODUCEDATE = "producedate";

	/**
	 * 有效期至
	 */
	public static final String EXPIRYDATE = "expirydate";

	/**
	 * 库存状态
	 */
	public static final String INVSTATUS = "invstatus";

	/**
	 * 库存类型/可用状态
	 */
	public static final String INVTYPE = "invtype";
	/**
	 * 调入库存类型/可用状态
	 */
	public static final String IN_INVTYPE = "ininvtype";
	/**
	 * 调入库存状态
	 */
	public static final String IN_INVSTATUS = "ininvstatus";
	/**
	 * 调出库存状态
	 */
	public static final String OUTINVSTATUS = "outinvstatus";
	/**
	 * 调出库存类型/可用状态
	 */
	public static final String OUTINVTYPE = "outinvtype";
	/**
	 * 辅助单位
	 */
	public static final String UNIT2ND = "unit2nd";
	/**
	 * 辅单位数量
	 */
	public static final String QTYUNIT2ND = "qtyunit2nd";
	/**
	 * 第二辅助单位与基本单位的换算率
	 */
	@Deprecated
	public static final String CACHE_UNIT2NDRATE = "unit2ndrate";
	/**
	 * 追踪单位
	 */
	public static final String TRACKUNIT = "trackunit";
	/**
	 * 追踪数量
	 */
	public static final String TRACKQTY = "trackqty";
	/**
	 * 加入库存基本数量
	 */
	public static final String JOINBASEQTY = "joinbaseqty";
	/**
	 * 剩余加入库存基本数量
	 */
	public static final String REMAINJOINBASEQTY = "remainjoinbaseqty";
	/**
	 * 加入库存数量
	 */
	public static final String JOINQTY = "joinqty";
	/**
	 * 剩余加入库存数量
	 */
	public static final String REMAINJOINQTY = "remainjoinqty";
	/**
	 * 退货库存基本数量
	 */
	public static final String RETURNBASEQTY = "returnbaseqty";
	/**
	 * 剩余退货库存基本数量
	 */
	public static final String REMAINRETURNBASEQTY = "remainreturnbaseqty";
	/**
	 * 退货库存数量
	 */
	public static final String RETURNQTY = "returnqty";
	/**
	 * 剩余退货库存数量
	 */
	public static final String REMAINRETURNQTY = "remainreturnqty";

	/**
	 * 加入计价数量
	 */
	public static final String JOINPRICEQTY = "joinpriceqty";
	/**
	 * 剩余加入计价数量
	 */
	public static final String REMAINJOINPRICEQTY = "remainjoinpriceqty";
	/**
	 * 加入计价基本数量
	 */
	public static final String JOINPRICEBASEQTY = "joinpricebaseqty";
	/**
	 * 剩余加入计价基本数量
	 */
	public static final String REMAINJOINPRICEBASEQTY = "remainjoinpricebaseqty";
	/**
	 * 加入库存/计价追踪剩余数量
	 */
	public static final String REMAININVQTY = "remaininvqty";
	
	/**
	 * 加入库存/计价追踪剩余基本数量
	 */
	public static final String REMAININVBASEQTY = "remaininvbaseqty";
	
	/**
	 * 加入核算数量
	 */
	public static final String JOINCFMQTY = "joincfmqty";
	

	/**
	 * 加入核算基本数量
	 */
	public static final String JOINCFMBASEQTY = "joincfmbaseqty";

	/**
	 * 核算剩余数量
	 */
	public static final String REMAINCFMQTY = "remaincfmqty";
	
	/**
	 * 核算剩余基本数量
	 */
	public static final String REMAINCFMBASEQTY = "remaincfmbaseqty";

	/**
	 * 已核销量（暂估冲回单存在核销量）
	 */
	public static final String VERIFYQTY = "verifyqty";
	
	/**
	 * 已核销基本量（暂估冲回单存在核销量）
	 */
	public static final String VERIFYBASEQTY = "verifybaseqty";
	
	/**
	 * 未核销量
	 */
	public static final String UNVERIFYQTY = "unverifyqty";
	
	/**
	 * 未核销基本量
	 */

	public static final String UNVERIFYBASEQTY = "unverifybaseqty";

	/**
	 * VMI结算数量
	 */
	public static final String VMISETTLEQTY = "vmisettleqty";

	/**
	 * VMI结算基本量
	 */

	public static final String VMISETTLEBASEQTY = "vmisettlebaseqty";
	
	/**
	 * VMI剩余结算数量
	 */
	public static final String VMIREMAINSETTLEQTY = "vmiremainsettleqty";

	/**
	 * VMI剩余结算基本量
	 */

	public static final String VMIREMAINSETTLEBASEQTY = "vmiremainsettlebaseqty";
	/**
	 * 订单已下推数量
	 */
	public static final String PURCHASEDQTY = "purchasedqty";
	/**
	 * 订单剩余下推数量
	 */
	public static final String REMAINPURQTY = "remainpurqty";
	/**
	 * 订单已下推金额
	 */
	public static final String PURCHASEDAMOUNT = "purchasedamount";
	/**
	 * 订单剩余下推金额
	 */
	public static final String REMAINPURAMOUNT = "remainpuramount";
	/**
	 * 子分录
	 */
	public static final String SUBENTRYENTITY = "subentryentity";
	/**
	 * 序列号
	 */
	public static final String SERIALNUMBER = "serialnumber";
	/**
	 * 序列号Id
	 */
	public static final String SERIALID = "serialid";
	/**
	 * 序列号分录备注
	 */
	public static final String SERIALCOMMENT = "serialcomment";

	/**
	 * 序列号数量
	 */
	public static final String SERIALQTY = "serialqty";
	
	/**
	 * 序列号单位
	 */
	public static final String SERIALUNIT = "serialunit";
	
	/**
	 * 序列号单位换算率
	 */
	public static final String SERIALUNITRATE = "serialunitrate";

	/**
	 * 分录备注
	 */
	public static final String COMMENT = "entrycomment";

	/**
	 * 物料
	 */
	public static final String MATERIAL = "material";

	/**
	 * 物料版本号
	 */
	public static final String MVERSION = "mversion";

	/**
	 * 超收比例
	 */
	public static final String EXCESSRATIO = "excessratio";

	/**
	 * 短收比例
	 */
	public static final String SHORTAGERATIO = "shortageratio";

	/**
	 * 非管控存货数量
	 */
	public static final String UNCONTROLLEDQTY = "uncontrolledqty";
	/**
	 * 行状态
	 */
	public static final String ROWSTATUS = "rowstatus";

	/**
	 * 单据状态
	 */
	public static final String BILLSTATUS = "billstatus";
	/**
	 * 物料单据头的单位
	 */
	public static final String UNIT_H = "unit_h";

	/**
	 * 分录物料存货类别维度--辅助物料（新增）
	 */
	public static final String MATERIAL_H = "material_h";
	/**
	 * 单据体基本单位
	 */
	public static final String BASEUNIT = "baseunit";

	/**
	 * 物流单据标记
	 */
	public static final String LOGISTICSBILL = "logisticsbill";

	/**********************************上下游单据行唯一映射字段start**********************************/

	
	/**
	 * 主单据类型 entitynumber
	 */
	public static final String MAINBILLENTITY = "mainbillentity";
	/**
	 * 主单据行ID
	 */
	public static final String MAINBILLENTRYID = "mainbillentryid";

	/**
	 * 主单据ID
	 */
	public static final String MAINBILLID = "mainbillid";
	
	/**
	 * 主单据行序号
	 */
	public static final String MAINBILLENTRYSEQ = "mainbillentryseq";
	/**
	 * 主单据编码
	 */
	public static final String MAINBILLNUMBER = "mainbillnumber";
	/**
	 * 源单据类型
	 */
	public static final String SRCBILLENTITY = "srcbillentity";
	/**
	 * 源单据行id
	 */
	public static final String SRCBILLENTRYID = "srcbillentryid";
	/**
	 * 源单据id
	 */
	public static final String SRCBILLID = "srcbillid";

	/**
	 * 源单据行序号
	 */

	public static final String SRC_BILL_ENTRY_SEQ = "srcbillentryseq";
	/**
	 *源单据编码
	 */
	public static final String SRCBILLNUMBER = "srcbillnumber";

	/**
	 *源系统单据行ID
	 */
	public static final String SRCSYSBILLENTRYID = "srcsysbillentryid";
	
	
	 /**
     * 源单系统
     */
    public static final String SRCSYSTEM = "srcsystem";

    /**
     * 源单编码
     */
    public static final String SRCSYSBILLNO = "srcsysbillno";

    /**
     * 源系统单据id
     */
    public static final String SRCSYSBILLID = "srcsysbillid";

    /**
     * 合同单据类型
     */
    public static final String CONBILLENTITY = "conbillentity";

    /**
     * 合同单据id
     */
    public static final String CONBILLID = "conbillid";

    /**
     * 合同单据编码
     */
    public static final String CONBILLNUMBER = "conbillnumber";
    /**
     * 合同单据分录id
     */
    public static final String CONBILLENTRYID = "conbillentryid";

    /**
     * 合同单据分录序号
     */

    public static final String CONBILLROWNUM = "conbillrownum";

	/**********************************上下游单据行唯一映射字段end**********************************/

	/**
	 * 业务组织
	 */
	public static final String BIZ_ORG = "bizorg";

	/**
	 * 业务部门
	 */
	public static final String BIZ_DEPT = "bizdept";
	
	/**
	 * 行类型
	 */
	public static final String LINETYPE = "linetype";
	/**
	 * 跟踪号
	 */
	public static final String TRACKNUMBER = "tracknumber";
	/**
	 * 配置码
	 */
	public static final String CONFIGUREDCODE = "configuredcode";
	
	/**
	 * 不更新的库存字段，用逗号分割
	 */
	public static final String NOUPDATEINVFIELDS = "noupdateinvfields";

	/**
	 * 未开票数量
	 */
	public static final String OSUNVERIFYQTY = "osunverifyqty";
	
	/**
	 * 未开票基本数量
	 */
	public static final String OSUNVERIFYBASEQTY = "osunverifybaseqty";

	/**
	 * 在途货主
	 */
	public static final String TRAN_SITOWNER = "transitowner";
	/**
	 * 在途货主类型
	 */
	public static final String TRAN_SITOWNER_TYPE = "transitownertype";

	/**
	 *  单位换算方向
	 */
	public static final String UNITCONVERTDIR = "unitconvertdir";

	/**
	 * A 有效
	 */
	public static final String STATUS_A = "A";
	
	/**
	 * C 作废
	 */
	public static final String STATUS_C = "C";

	/**
	 * 拼接分录字段全名，如 billentry.material
	 */
	public static String getEntryField(String field) {
		// Joins the fixed prefix "billentry", a dot and the given key, so getEntryField(MATERIAL)
		// gives "billentry.material", the same string as SCMCBillConst.KEY_MATERIAL. The key is
		// not checked: an empty key gives "billentry.", a key that already has the prefix gives
		// "billentry.billentry.material", a dotted key such as "material.name" passes through as
		// "billentry.material.name", and a null key makes String.concat throw
		// NullPointerException.
		return "billentry".concat(".").concat(field);
	}

}
