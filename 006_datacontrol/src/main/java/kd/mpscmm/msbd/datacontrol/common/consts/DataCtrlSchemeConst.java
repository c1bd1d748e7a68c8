package kd.mpscmm.msbd.datacontrol.common.consts;

import kd.mpscmm.msbd.common.consts.BaseDataConst;

/**
 *
 * description:数据管控方案常量
 *
 */
public class DataCtrlSchemeConst extends BaseDataConst{
	
	//数据管控方案
	public static final String DT = "msbd_datactrlscheme";

	// 分录标识
	public static final String ENTRY_DT = "entryentity";

	// 数据管控顺序
	public static final String SEQ = "seq";

	// 实体映射
	public static final String ENTITYMAPPING = "entitymapping";
	
	// 业务实体
	public static final String DATACTRLENTITY = "datactrlentity";
	
	// 输出结果
	public static final String OUTPUTRESULT = "outputresult";
	
	// 返回对象
	public static final String RETURNOBJECT = "returnobject";
	
	// 是否是系统方案
	public static final String ISSYSTEM = "issystem";
	
	// 描述
	public static final String DESCRIPTION = "description";
	
	// 控制类型
	public static final String CONTROLTYPE = "controltype";
	
	// 方案输入条件
	public static final String INPUTCONDITION = "inputcondition";
	
	// 适用区域描述
	public static final String AREADESCRIPTION = "areadescription";
	
	// 适用区域的条件描述
	public static final String AREAJSON = "areajson";
	
	//适用区域
	public static final String AREAJSON_TAG = "areajson_tag";
	
	//方案适用区域条件
	public static final String AREAFILTER = "areafilter";
}
