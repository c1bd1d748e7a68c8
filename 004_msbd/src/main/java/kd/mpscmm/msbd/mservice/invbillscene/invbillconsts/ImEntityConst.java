/*
 * Holds the string identifiers of inventory bill, base data and supply-chain settings entities,
 * for callers that load or compare entities by identifier. The values follow prefixes: im_ for
 * inventory bills, bd_ for base data, im_mdc_ for the manufacturing and outsourced-production
 * block, and sbs_ for system settings. Some names share a value: ENTITY_SALEOUTBILL and
 * ENTITY_SALOUTBILL are both "im_saloutbill", so equality checks cannot tell them apart and the
 * two cannot both be case labels in one switch. Every field is a compile-time constant, so callers
 * inline the value and must be recompiled when one changes.
 */
package kd.mpscmm.msbd.mservice.invbillscene.invbillconsts;

/**
 * 实体编码
 * 
 */
public class ImEntityConst {
	
	// 库存期初
	public static final String ENTITY_INVSTART = "im_invstart";

	// 模拟执行
	public static final String ENTITY_INITEXECUTE = "im_initexecute";

	// 初始化执行
	public static final String ENTITY_INIT_EXE = "im_init_exe";

	// 出入库单据模板
	public static final String ENTITY_INVBILL = "im_billtpl";

	// 仓库设置表
	public static final String ENTITY_WAREHOUSESETUP = "im_warehousesetup";

	// 结账余额
	public static final String ENTITY_CLOSEBAL = "im_closebal";

	// 初始化录入单
	public static final String ENTITY_INITBILL = "im_initbill";

	//实时库存
	public static final String ENTITY_INVBAL = "im_invbal";
	
	/**库存主要基础资料*/
	
	// 采购收货单
	public static final String ENTITY_PURRECEIVEBILL = "im_purreceivebill";

	//采购入库单
	public static final String ENTITY_PURINBILL = "im_purinbill";

	// 销售出库单
	public static final String ENTITY_SALEOUTBILL = "im_saloutbill";
	
	//退库通知单
	public static final String ENTITY_DELBILL = "im_delbill";

	// 物料主数据
	public static final String ENTITY_MATERIAL = "bd_material";

	// 仓库
	public static final String ENTITY_WAREHOUSE = "bd_warehouse";

	// 仓位
	public static final String ENTITY_LOCATION = "bd_location";

	// 库存状态
	public static final String ENTITY_INVSTATUS = "bd_invstatus";

	// 库存类型
	public static final String ENTITY_INVTYPE = "bd_invtype";
	
	//项目
	public static final String ENTITY_PROJECT = "bd_project";
	
	//辅助属性
	public static final String ENTITY_AUXPROPERTY = "bd_auxproperty";
	
	// 计量单位
	public static final String ENTITY_MEASUREUNITS = "bd_measureunits";


	/* 库存业务单据 */

	// 采购退料单
	@Deprecated
    public static final String ENTITY_PURRETURNBILL = "im_purreturnbill";

	// 销售出库单
	public static final String ENTITY_SALOUTBILL = "im_saloutbill";

	// 销售退货单
	@Deprecated
    public static final String ENTITY_SALRETURNBILL = "im_salreturnbill";

	// 其他入库单
	public static final String ENTITY_OTHERINBILL = "im_otherinbill";
	
	//其他出库单
	public static final String ENTITY_OTHEROUTBILL = "im_otheroutbill";

	// 生产入库单
	public static final String ENTITY_PROINBILL = "im_productinbill";
	
	// 生产退料单
	@Deprecated
    public static final String ENTITY_PRORETURNBILL = "im_proreturnbill";
	
	// 生产领料单
	@Deprecated
    public static final String ENTITY_PICOUTBILL = "im_picoutbill";

	@Deprecated
	//生产出库单
    public static final String ENTITY_PICRETURNBILL = "im_picreturnbill";

	// 批号调整单
	@Deprecated
    public static final String ENTITY_LOTADJUSTBILL = "im_lotadjust";

	// 库存状态单
	@Deprecated
    public static final String ENTITY_STATUSADJUSTBILL = "im_statusadjust";
	
	// 库存类型单
	@Deprecated
    public static final String ENTITY_TYPEADJUSTBILL = "im_typeadjust";

	// 调拨处理单（转入调出单）
	public static final String ENTITY_TRANSINBILL = "im_transinbill";
	
	// 调拨处理单（调拨出库单）
	public static final String ENTITY_TRANSOUTBILL = "im_transoutbill";
	
	// 移库调拨申请单
	public static final String ENTITY_TRANSAPPLY = "im_transapply";
	
	// 移库调拨单（直接调拨单）
	public static final String ENTITY_TRANSDIRBILL = "im_transdirbill";
	
	// 盘点方案
	public static final String ENTITY_INVCOUNTSCHEME = "im_invcountscheme";
	
	//盘点范围
	public static final String ENTITY_INVCOUNTSCOPE = "im_invcountscope";

	// 盘点单
	public static final String ENTITY_INVCOUNTBILL = "im_invcountbill";
	
	//盘盈单
	public static final String ENTITY_SURPLUSBILL = "im_surplusbill";
	
	//盘亏单
	public static final String ENTITY_DEFICITBILL = "im_deficitbill";
	
	//物料出库台账
	public static final String ENTITY_MATERIALINVACC = "im_materialinvacc";
	
	/**跨系统业务单据*/
	
	//领料申请单MFT
	public static final String ENTITY_MATERIALREQBILL = "im_materialreqbill";
	
	//生产领料出库单MFT
	public static final String ENTITY_MATERIALREQOUTBILL = "im_materialreqoutbill";
	
	//委外领料出库单
	public static final String ENTITY_OSMATERIALREQOUTBILL = "im_osmaterialreqoutbill";

	//外采收货单(委外模块)
	public static final String ENTITY_OSPURINBILL = "im_ospurinbill";
	
	//调整单
	public static final String ENTITY_ADJUSTBILL = "im_adjustbill";
	
	//拆卸单
	public static final String ENTITY_DISASSEMBLEBILL = "im_disassemblebill";

	//账期明细
	public static final String ENTITY_CLOSEACCOUNTRECORD = "im_closeaccountrecord";

	//账期结账
	public static final String ENTITY_CLOSEACCOUNT = "im_closeaccount";

	//期末库存余额
	public static final String ENTITY_INVSNAPSHOOT = "im_invsnapshoot";
	
	//期末库存余额
	public static final String ENTITY_INVBALANCE = "im_invbalance";
		
	//盘点时间设置单
	public static final String ENTITY_SETUPTIME = "im_setuptime";
	
	//组装单
	public static final String ENTITY_ASSEMBBILL = "im_assembbill";
	
	//寄售转移单
	public static final String ENTITY_LOCATIONTRANSFER = "im_locationtransfer";

	/**生产制造相关新增*/
	//生产领料出库单和退料出库单
	public static final String ENTITY_MFTREQOUTBILL = "im_mdc_mftproorder";
	
	//生产补料出库单
	public static final String ENTITY_MFTFEEDORDER = "im_mdc_mftfeedorder";
	
	//生产退料出库单
	public static final String ENTITY_MFTRETURNORDER = "im_mdc_mftreturnorder";

    // 生产入库单
    public static final String ENTITY_MFTMANUINBILL = "im_mdc_mftmanuinbill";

    //生产退料入库单
    public static final String ENTITY_MFTRETURNBILL = "im_mdc_mftreturnbill";
	
	//批号追踪（委外生产制造共用）
	public static final String ENTITY_LOTINTRACK = "im_lotintrack";
    /*============================== 委外生产相关 Start ==============================*/
	//委外其他入库单
	public static final String ENTITY_OMINBILL = "im_mdc_ominbill";
	//委外补料出库单
	public static final String ENTITY_OMFEEDORDER = "im_mdc_omfeedorder";
	//委外领料出库单
	public static final String ENTITY_OMPROORDER = "im_mdc_omproorder";
	//委外退料出库单
	public static final String ENTITY_OMRETURNORDER = "im_mdc_omreturnorder";
	//委外完工入库单
	public static final String ENTITY_OMCMPLINBILL = "im_mdc_omcmplinbill";
	//委外其他出库单
	public static final String ENTITY_OMOUTBILL = "im_mdc_omoutbill";
	//委外补料单
	public static final String ENTITY_OMFEEDBILL = "im_mdc_omfeedbill";
	//委外退料出库单
	public static final String ENTITY_OMRETURNBILL = "im_mdc_omreturnbill";
	/*============================== 委外生产相关 End ==============================*/
	/*============================== 保质期预警单据编码 Start ==============================*/
	public static final String ENTITY_SHELFLIFEWARNPARAM = "im_shelflifewarnparam";
	/*============================== 保质期预警单据编码 End ==============================*/

	/*============================== 存货期间余额表单据标识 Start ==============================*/
	public static final String ENTITY_IM_INV_PERIODBALANCE = "im_inv_periodbalance";
	/**
	 * Pairs with ENTITY_IM_INV_PERIODBALANCE under the same period-balance heading. The two values
	 * differ only in their middle segment, so they name separate entities and a check against one
	 * never matches the other. The sbs_ identifiers that follow sit outside the im_ namespace.
	 * ENTITY_INVSNAPSHOOT and ENTITY_INVBALANCE above share a label but not a value, so labels in
	 * this class do not show whether two constants are interchangeable; compare the strings
	 * themselves.
	 */
	public static final String ENTITY_IM_CAL_PERIODBALANCE = "im_cal_periodbalance";
	/*============================== 存货期间余额表单据标识 End ==============================*/

    /*============================== 系统集成相关单据 Start ==============================*/
    //系统集成（中台）
    public static final String ENTITY_SYS_CALL_CONF = "sbs_intersystemcallconf";
    /*============================== 系统集成相关单据 End ==============================*/

	// 供应链参数
	public static final String ENTITY_SCMC_PARAM = "sbs_scmcapplevelparam";

	//检验单
	public static final String ENTITY_INV_INSPECTBILL = "im_invinspectbill";
	
}
