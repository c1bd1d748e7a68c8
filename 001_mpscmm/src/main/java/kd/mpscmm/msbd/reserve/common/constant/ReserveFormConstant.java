/*
 * Keys of a reserve status form and of the rows in its entryentity grid. Each row describes one
 * reserve. The demand side covers bill id and number, entry sequence, demand org, date and
 * department, customer, operator, reserve strategy and object. The supply side covers the supply
 * bill and id, supply org, warehouse, location, lot number and date. Each row also holds material,
 * auxiliary property and quantities in base, normal and second units with matching unit fields,
 * plus recordid for its reserve record. AllProperty lists only the auxiliary keys billnum and
 * materialf7, not the row fields.
 */
package kd.mpscmm.msbd.reserve.common.constant;

/**
 * 库存预占情况表单常量类
 * 
 *
 */
public class ReserveFormConstant {

    /**
     * entityNumber
     */
	public static final String EntityId = "reserveform";

    /**
     * Differs from EntityId: that one is the plain reserveform, while this one carries the msmod_
     * prefix, so the two cannot be swapped.
     */
    public static final String ReserveRecordForm = "msmod_reserveform";

    /**
     * 1、基本信息
     */
    public static final String DT = "id";

    /*********** 库存预占情况表单 fields **************/

    /**
     * 1、第一个分录
     */
    // 列编码
    public static final String EntryEntityId_entryentity = "entryentity";
    // 序号
    public static final String Entryentity_Seq = "seq";
    // 需求单据id
    public static final String Entryentity_Billid = "billid";
    // 预占策略
    public static final String Entryentity_Reserveprctype = "reserveprctype";
    // 预占对象
    public static final String Entryentity_Reserveobj = "reserveobj";
    // 单据编号
    public static final String Entryentity_Billno = "billno";
    // 预占日期
    public static final String Entryentity_Reservedate = "reservedate";
    // 需求组织
    public static final String Entryentity_Demandorg = "demandorg";
    // 需求日期
    public static final String Entryentity_Demanddate = "demanddate";
    // 需求部门
    public static final String Entryentity_Reveredept = "reveredept";
    // 客户
    public static final String Entryentity_Reservecust = "reservecust";
    // 操作人
    public static final String Entryentity_Reserveoperate = "reserveoperate";
    // 单据分录id
    public static final String Entryentity_Entryseq = "entryseq";
    // 物料
    public static final String Entryentity_Material = "material";
    // 物料辅助属性
    public static final String Entryentity_Auxpty = "auxpty";
    // 供给单据
    public static final String Entryentity_Balobj = "balobj";
    // 供给单据id
    public static final String Entryentity_Balid = "balid";
    // 单位
    public static final String Entryentity_Unit = "unit";
    // 基本单位
    public static final String Entryentity_Baseunit = "baseunit";
    // 辅助单位
    public static final String Entryentity_Unit2nd = "unit2nd";
    // 数量
    public static final String Entryentity_Qty = "qty";
    // 基本数量
    public static final String Entryentity_Baseqty = "baseqty";
    // 辅助数量
    public static final String Entryentity_Qty2nd = "qty2nd";
    // 供给组织
    public static final String Entryentity_Balorg = "balorg";
    // 供给仓库
    public static final String Entryentity_Warehouse = "warehouse";
    // 供给仓位
    public static final String Entryentity_Location = "location";
    // 供给批号
    public static final String Entryentity_Lotnum = "lotnum";
    // 供给日期
    public static final String Entryentity_Invdate = "invdate";

    // 预占记录id
    public static final String Entryentity_Recordid = "recordid";

    // 需求类型
    public static final String Billnum = "billnum";

    // 辅助列，接收物料界面——物料数据

    public static final String Materialf7 = "materialf7";
    /**
     * 辅助属性名称
     */
    public static final String AllProperty = "billnum, materialf7";
}
