/*
 * String keys for the standard inventory field entity "msmod_std_inv_field": the supply object and
 * its identifying fields, then quantity fields in three unit groups (base, main, second), each
 * with total, reserved and available keys.
 */
package kd.mpscmm.msbd.reserve.common.constant;

/**
 * 预占标准库存域段参数
 */
public class StdInvFieldConst {

    public final static String ENTITY = "msmod_std_inv_field";
    /**
     * 供给单
     */
    public final static String SOURCE_BAL_OBJ = "source_bal_obj";  //实体编码
    public final static String ORG = "org";  //组织
    /**
     * The key text is "materiel", not the "material" used in StdRequestBillConst, so the two
     * MATERIAL constants cannot be swapped.
     */
    public final static String MATERIAL = "materiel";  //物料字段
    /**
     * Record and entry identifiers use the plain keys "id" and "entryid".
     */
    public final static String SOURCE_BAL_ID = "id";  //单据ID字段
    public final static String SOURCE_BAL_ENTRY_ID = "entryid";  //单据分录ID字段
    public final static String SOURCE_TYPE = "source_type";  //实体标识字段
    public final static String BASE_UNIT = "baseunit";
    public final static String BASE_QTY = "baseqty";
    public final static String RESERVE_BASE_QTY = "reserve_base_qty";
    public final static String AVB_BASE_QTY = "avbbaseqty";
    public final static String UNIT = "unit";
    public final static String QTY = "qty";
    public final static String RESERVE_QTY = "reserve_qty";
    public final static String AVB_QTY = "avbqty";
    public final static String UNIT_2_ND = "unit2nd";
    public final static String QTY_2_ND = "qty2nd";
    public final static String RESERVE_QTY_2_ND = "reserve_qty2nd";
    public final static String AVB_QTY_2_ND = "avbqty2nd";

    //业务主体
    public final static String OWNER = "owner";
    public final static String WAREHOUSE = "warehouse";
    public final static String LOCATION = "location";
    public final static String AUXPTY = "auxpty";

}
