package kd.mpscmm.msbd.datacontrol.common.consts;

/**
 *
 * description:数据管控模型常量
 *
 */
public class DataCtrlModelConst {
	
	//数据管控模型
	public static final String DT = "msbd_datactrlmodel";
	
	//控制类型
	public static final String CONTROLTYPE = "controltype";
	
	//组织
	public static final String ORG = "org";
	
	//部门
	public static final String DEPT = "dept";
	
	//用户
	public static final String USER = "user";
	
	//操作员组
	public static final String OPERATORGROUP = "operatorgroup";
	
	//操作员
	public static final String OPERATOR = "operator";
	
	//客户
	public static final String CUSTOMER = "customer";
	
	//客户组
	public static final String CUSTOMERGROUP = "customergroup";
	
	//供应商
	public static final String SUPPLIER = "supplier";
	
	//供应商组
	public static final String SUPPLIERGROUP = "suppliergroup";
	
	//物料
	public static final String MATERIAL = "material";
	
	//物料组
	public static final String MATERIALGROUP = "materialgroup";
}
