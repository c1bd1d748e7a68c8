/*
 * Holds the string keys of the batch price-adjustment form. These cover the filter fields that
 * pick price rows, and the adjust-mode and value fields for each of price, price-and-tax, floor
 * and ceiling. They also cover the mode values those fields take and the dialog's control keys.
 * Every member is a public static final String, so callers compare or look up by these literals,
 * and changing a value changes every use.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.adjust;

/**
 * 批量调价单-批量调价
 * 
 *
 */
public class BatchAdjustConst {
    public static final String ORG = "org";
    public static final String PRICELISTTYPE = "pricelisttype";
    public static final String GROUP = "group";
    public static final String MATERIAL = "material";
    public static final String CURRENCY = "currency";

    public static final String ISTAX = "istax";
    /**
     * Price, price-and-tax, floor and ceiling each follow the same pattern: an adjust-mode key, a
     * value key, and an 'upper' and a 'downper' percentage key.
     */
    public static final String PRICEADJMODE = "priceadjmode";
    public static final String PRICE = "price";
    public static final String PRICEUPPER = "priceupper";
    public static final String PRICEDOWNPER = "pricedownper";
    public static final String PRICEANDTAXADJMODE = "priceandtaxadjmode";
    public static final String PRICEANDTAX = "priceandtax";
    public static final String PRICEANDTAXUPPER = "priceandtaxupper";
    public static final String PRICEANDTAXDOWNPER = "priceandtaxdownper";
    public static final String TAXRATE = "taxrate";// 税率
    public static final String PRICEFLOORADJMODE = "priceflooradjmode";
    public static final String PRICEFLOOR = "pricefloor";
    public static final String PRICEFLOORUPPER = "pricefloorupper";
    public static final String PRICEFLOORDOWNPER = "pricefloordownper";
    public static final String PRICECEILINGADJMODE = "priceceilingadjmode";
    public static final String PRICECEILING = "priceceiling";
    public static final String PRICECEILINGUPPER = "priceceilingupper";
    public static final String PRICECEILINGDOWNPER = "priceceilingdownper";
    public static final String PRICEEFFECTDATE = "priceeffectdate";
    public static final String PRICEEXPIRYDATE = "priceexpirydate";

    /**
     * Adjust-mode option values: fixed up and down shifts, percentage shifts, and direct
     * assignment.
     */
    public static final String UP = "up"; // 上浮
    public static final String DOWN = "down";// 下浮
    public static final String UPPERCENT = "uppercent";// 上浮百分比
    public static final String DOWNPERCENT = "downpercent";// 下浮百分比
    public static final String EQUALS = "equals";// 赋值

    public static final String CUSTOMER = "customer";// 客户
    public static final String CUSTOMERGROUP = "customergroup";// 客户组
    public static final String MATERIALGROUP = "materialgroup";// 物料组
    public static final String SUPPLIERID = "supplierid";// 供应商

    public static final String EXECUTE = "execute";// 执行
    public static final String BATCHCHANGEFIELD = "batchchangefield";// 批量调整字段
    public static final String CHANGEMODE = "changemode";
    public static final String DATE = "date";
    public static final String BASEDATA = "basedata";
    /**
     * The constant names differ from their keys here: SCOPE is the 'radiogroup' control and
     * BASEDATATYPE is 'itemclasstype'.
     */
    public static final String SCOPE = "radiogroup";
    public static final String BASEDATATYPE = "itemclasstype";
    public static final String BTNOK = "btnok";

    /**
     * These values are upper case, unlike the other keys, and String.equals is case-sensitive, so
     * 'all' would not match ALL.
     */
    public static final String ALL = "ALL";// 全部
    public static final String SELECTED = "SELECTED";// 选中

    public static final String SELECTADJUST = "selectadjust";// 批量区间内调价
}
