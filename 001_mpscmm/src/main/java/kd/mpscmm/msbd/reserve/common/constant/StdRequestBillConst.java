package kd.mpscmm.msbd.reserve.common.constant;

/**
 * 需求单标准域段
 */
public class StdRequestBillConst {
	/**
	 * Header keys come first. Keys after DT belong to the bill_entry entry.
	 */
	public final static String ENTITY = "msmod_std_request_bill";  //实体编码
	
	//头字段
    public final static String ID = "id";  //单据ID
    public final static String BILL_ID = "bill_id";  //需求单据ID
    public final static String BILL_NO = "bill_no";  //单据编号
    public final static String AUTO_RESERVE = "auto_reserve";  //自动预占
   
    //分录标识
    public final static String DT = "bill_entry";  //分录标识
    /**
     * The names say DEMAND_, but the values are sale_ keys and biz_date. Matching is done on the
     * values.
     */
    public final static String DEMAND_ORG = "sale_org";  //需求组织
    public final static String DEMAND_DEPT = "sale_dept";  //需求部门
    public final static String DEMAND_DATE = "biz_date";  //需求满足时间
    public final static String CUSTOMER = "customer";  //客户
    public final static String DEMAND_OPERATOR = "sale_operator";  //销售员
    
    //分录字段
    public final static String ENTRY_ID = "entry_id";  //单据分录ID
    public final static String MATERIAL = "material";  //物料
    public final static String QTY = "qty";  //需求数量
    public final static String UNIT = "unit";  //需求单位
    public final static String BASE_QTY = "base_qty";  //需求基本数量
    public final static String BASE_UNIT = "base_unit";  //需求基本单位
    /**
     * This value is "aux_qty", while StdInvFieldConst.QTY_2_ND is "qty2nd".
     */
    public final static String QTY_2_ND = "aux_qty";  //需求数量(2ND)
    public final static String DELIVERY_WAY = "delivery_way";  //成品交货方式
    public final static String RATIO = "ratio";  //换算率
    
    public final static String BOM="bom";//BOM类别（订单）

    /**
     * 获取需求单据体域字段值
     * @param entryKey 分录字段标识
     * @return 带分录前缀的字段标识
     */
    public static String getEntryField(String entryKey){
        // Joins DT, a dot and the key. For example, getEntryField(QTY) gives "bill_entry.qty", and
        // a null key gives "bill_entry.null".
        return DT + "." + entryKey;
    }
}
