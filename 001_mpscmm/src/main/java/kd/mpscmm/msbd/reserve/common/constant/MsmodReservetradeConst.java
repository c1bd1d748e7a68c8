/*
 * Field keys of the msmod_reservetrade entity. It ties a trade bill line (business object, bill
 * id, entry line id) and its base, normal and second quantities to a deducted asset bill and to a
 * reserve master id. It also has the usual number, name, status, creator, modifier, enable and
 * time fields.
 */
package kd.mpscmm.msbd.reserve.common.constant;

/**
 * 预占对账单据常量类
 * 
 *
 */
public class MsmodReservetradeConst {
	// 预占管控度量主表
	public static final String DT = "msmod_reservetrade";
	// 主键id
	public static final String ID = "id";
	// 编码
	public static final String NUMBER = "number";
	// 名称
	public static final String NAME = "name";
	// 单据状态
	public static final String STATUS = "status";
	// 创建人
	public static final String CREATOR = "creator";
	// 修改人
	public static final String MODIFIER = "modifier";
	// 是否启用
	public static final String ENABLE = "enable";
	// 创建时间
	public static final String CREATETIME = "createtime";
	// 修改时间
	public static final String MODIFYTIME = "modifytime";
	// 预占对账主表id
	public static final String MASTERID = "masterid";
	// 交易单据id
	public static final String BILLID = "billid";
	// 交易单据分录行id
	public static final String BILLENTRYID = "billentryid";
	// 交易单据业务对象
	public static final String BILLOBJ = "billobj";
	// 交易基本数量
	public static final String BASEQTY = "baseqty";
	// 交易数量
	public static final String QTY = "qty";
	// 交易辅助数量
	public static final String ATY2ND = "aty2nd";
	// 被扣减资产单据业务对象
	public static final String BALOBJ = "balobj";
	// 被扣减资产单据id
	public static final String BALID = "balid";
	public static final String ISFORWARD = "isforward";

	/**
	 * Comma-separated list of field keys, built from two literals; the first ends in ", " so the
	 * last name on it stays separated. It repeats each field key declared above except the id key
	 * and the entity key DT. A newly added field needs its key appended here too.
	 */
	public static final String AllProperty = "number, name, status, creator, modifier, enable, createtime, "
			+ "modifytime, masterid, billid, billentryid, billobj, baseqty, qty, aty2nd, balobj, balid, isforward";
}
