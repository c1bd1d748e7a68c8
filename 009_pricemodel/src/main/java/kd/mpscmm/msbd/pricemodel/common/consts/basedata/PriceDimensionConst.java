/*
 * Holds the entity id and the header and entry field keys of the price dimension base data.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.basedata;

/**
 * 价格引擎-价格维度字段常量类
 * 
 *
 */
public class PriceDimensionConst {
    public static final String DT = "msbd_pricedimension";

    // 单据头实体字段
    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String SEQ = "seq";
    /**
     * SIGNNAME maps to 'name' here, whereas PriceDimensionMemberConst.SIGNNAME maps to 'signname'.
     */
    public static final String SIGNNAME = "name"; // 维度名称
    public static final String DESCRIPTION = "description";
    public static final String ISPRESET = "ispreset"; // 是否系统预置
    public static final String USE = "use"; // 是否启用
    public static final String MODIFYTIME = "modifytime";

    // 单据体实体字段
    public static final String ENTRYENTITY = "entryentity";
    // 单据体实体字段
    public static final String PRICEDIMMEM = "pricedimmem"; // 价格维度成员

}
