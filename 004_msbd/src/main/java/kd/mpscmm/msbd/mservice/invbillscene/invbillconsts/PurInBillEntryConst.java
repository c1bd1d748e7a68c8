package kd.mpscmm.msbd.mservice.invbillscene.invbillconsts;

/**
 * @Description 采购入库单行常量
 * 
 */
public class PurInBillEntryConst extends InvBillEntryConst{
	/**
	 * 行 付款总额
	 */
	public static final String ENTRY_PAYABLEAMT = "payableamt";
	/**
	 * 行 是否赠品
	 */
	public static final String ENTRY_ISPRESENT = "ispresent";
	/**
	 * 行结算组织
	 */
	public static final String ENTRY_ENTRYSETTLEORG = "entrysettleorg";
	/**
	 * 供货地
	 */
	public static final String ENTRY_ENTRYBIZORG = "entrybizorg";
	/**
	 * 需求地
	 */
	public static final String ENTRY_ENTRYREQORG = "entryreqorg";

	/**
	 * 行供货方
	 */
	public static final String ENTRY_PROVIDERSUPPLIER = "providersupplier";
	
	/**
	 * 行收票方
	 */
	public static final String ENTRY_INVOICESUPPLIER = "invoicesupplier";
	/**
	 * 行收货方
	 */
	public static final String ENTRY_RECEIVESUPPLIER = "receivesupplier";
	
	/**
	 * 行可抵扣税率
	 */
	public static final String ENTRY_DEDUCTIBLERATE = "deductiblerate";
	
	/**
	 * 行可抵扣金额
	 */
	public static final String ENTRY_CURDEDUCTIBLEAMT = "curdeductibleamt";
	
	/**
	 * 行不可抵扣(转成本)金额
	 */
	public static final String ENTRY_INTERCOSTAMT = "intercostamt";
	/**
	 * 行：对手方纳税人类型
	 */
	public static final String ENTRY_TAXPAYERTYPE = "taxpayertype";
	/**
	 * 对手方纳税人类型：一般纳税人
	 */
	public static final String ENTRY_GENERAL_TAXPAYER = "1";

	/**
	 * 行调出仓库
	 */
	public static final String OUT_WAREHOUSE = "outwarehouse";

	/**
	 * 行调出库位
	 */
	public static final String OUT_LOCATION = "outlocation";
	
	
}
