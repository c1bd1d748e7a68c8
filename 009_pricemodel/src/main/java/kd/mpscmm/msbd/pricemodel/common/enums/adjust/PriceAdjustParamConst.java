/*
 * Collects the string keys under which batch price-adjustment parameters are passed between
 * components. Each key names an entity, the bills, the header or entry fields to adjust, the
 * selected rows, the batch JSON, the change mode, error results or the material field.
 */
package kd.mpscmm.msbd.pricemodel.common.enums.adjust;

/**
 * 批量调价传递过来的参数常量
 */
public class PriceAdjustParamConst {
    public static final String ENTITYID = "entityid";//实体ID
    public static final String BILLS = "bills";//表单单据
    public static final String HEAD_FIELD = "headfield";//表头调价字段
    public static final String CUSTOME_ENTRY_FIELD = "cusfield";//关联实体调价字段
    public static final String PRICE_ENTRY_FIELD = "pricefield";//单据分录调价字段
    public static final String SELECTROWS = "selectrows";//批量调价选择的分录标识
    public static final String BATCHADJUSTINFO = "batchadjustinfo";//批量调价Json
    public static final String CHANGEMODE = "changemode";//变动方式
    /**
     * Unlike most keys here, the two error keys are camel-case, so they must be spelled exactly as
     * written.
     */
    public static final String ERRORCOUNT = "errorCount";//错误条数
    public static final String ERRORMSG = "errorMsg";//错误信息
    public static final String MATERIALID = "material";//物料标准报价：物料字段特殊处理
}
