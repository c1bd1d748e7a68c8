package kd.mpscmm.msbd.datacontrol.common.consts;

import kd.mpscmm.msbd.common.consts.BaseDataConst;

/**
 *
 * description:数据管控策略常量
 *
 */
public class DataCtrlStrategyConst extends BaseDataConst {

	// 数据管控策略
	public static final String DT = "msbd_datactrlstrategy";

	// 分录标识
	public static final String ENTRY_DT = "entryentity";

	// 单据映射
	public static final String BILLMAPPING = "billmapping";

	// 业务单据
	public static final String BIZBILL = "bizbill";

	// 管控字段
	public static final String CTRLFIELD = "ctrlfield";

	// 描述
	public static final String DESCRIPTION = "description";

	// 左括号
	public static final String LEFTBRACKET = "leftbracket";

	// 数据管控方案
	public static final String DATACTRLSCHEME = "datactrlscheme";

	// 右括号
	public static final String RIGHTBRACKET = "rightbracket";

	// 逻辑
	public static final String LOGIC = "logic";
}
