package kd.mpscmm.msbd.reserve.common.constant;

/**
 * 忽略预占配置表
 * 
 *
 */
public class ReserveIgnoreCfgConst {
	// 忽略预占配置表
	public static final String EntityId = "msmod_ignorereserve_cfg";

	// 忽略预占配置表主表 id
	public static final Long ID = 1553692015948993536L;

	// 基础信息分录
	public static final String ENTRYENTITY = "entryentity";

	// 基础信息分录-是否启用
	public static final String ENTRYENABLE = "entryenable";

	// 基础信息分录-适用单据
	public static final String BIZENTITY = "bizentity";

	// 基础信息分录-过滤条件
	public static final String CONDITION = "condition";

	// 基础信息分录-过滤条件-条件公式
	public static final String CONDITIONFORMULA = "conditionformula_tag";

	// 基础信息分录-过滤条件-过滤报表
	public static final String CONDITIONJSON = "conditionjson_tag";
}
