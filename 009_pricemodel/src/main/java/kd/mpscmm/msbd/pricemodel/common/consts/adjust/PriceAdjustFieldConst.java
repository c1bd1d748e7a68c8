/*
 * Lists the field keys of the price adjustment bill: header fields, the price and customer entry
 * keys, and for most price attributes a plain key paired with an 'adj' key for the adjusted value.
 * The Java names and the key strings do not always agree, so read the literal value rather than
 * trusting the constant name.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.adjust;

/**
 * 价格调整单的字段常量
 *
 */
public class PriceAdjustFieldConst {

    public static final String NAME = "name";
    public static final String PRICEENTRYENTITY = "priceentryentity";
    public static final String CUSTOMERENTRYENTITY = "customerentryentity";
    public static final String ID = "id";
    public static final String SEQ = "seq";
    public static final String ADJPRICE = "adjprice";
    public static final String ADJPRICEANDTAX = "adjpriceandtax";
    /**
     * The MIN and MAX names map to floor and ceiling keys: ADJMINPRICE is 'adjpricefloor' and
     * ADJMAXPRICE is 'adjpriceceiling'. The plain MINPRICE and MAXPRICE below follow the same
     * mapping and share their strings with BatchAdjustConst.PRICEFLOOR and PRICECEILING.
     */
    public static final String ADJMINPRICE = "adjpricefloor";
    public static final String ADJMAXPRICE = "adjpriceceiling";
    public static final String ADJPRICEEFFECTDATE = "adjpriceeffectdate";
    public static final String ADJPRICEEXPIRYDATE = "adjpriceexpirydate";
    public static final String ADJTAXRATEID = "adjtaxrateid";
    public static final String PRICE = "price";
    public static final String PRICEANDTAX = "priceandtax";
    public static final String MINPRICE = "pricefloor";
    public static final String MAXPRICE = "priceceiling";
    public static final String PRICEEFFECTDATE = "priceeffectdate";
    public static final String PRICEEXPIRYDATE = "priceexpirydate";
    /**
     * TAXRATEID ('taxrateid') and TAXRATE ('taxrate') are separate keys, and the adjusted side has
     * only ADJTAXRATEID.
     */
    public static final String TAXRATEID = "taxrateid";
    public static final String TAXRATE = "taxrate";
    public static final String CUSADJUSTFLAG = "cusadjustflag";
    public static final String ADJUSTFLAG = "adjustflag";
    public static final String SRCCUSTOMERENTRYID = "srccustomerentryid";
    public static final String SRCPRICEENTRYID = "srcpriceentryid";
    public static final String SRCPRICELIST = "srcpricelist";
    public static final String ISTAX = "istax";
    public static final String CURRENCY = "currency";
    public static final String SALEPRICELIST = "salepricelist";
    public static final String PURPRICELIST = "purpricelist";
    public static final String BILLSTATUS = "billstatus";
    public static final String STATUS = "status";
    public static final String ENABLE = "enable";
    public static final String ADJUSTMODE = "adjustmode";
    public static final String BILLNO = "billno";
    public static final String NUMBER = "number";
    public static final String CREATOR = "creator";
    public static final String CREATETIME = "createtime";
    public static final String MODIFIER = "modifier";
    public static final String MODIFYTIME = "modifytime";
    public static final String VALIDSTATUS = "validstatus";
    public static final String ADJUSTBILLID = "adjustbillid";
    public static final String ADJUSTBILLNO = "adjustbillno";
    public static final String PRICEPRECISION = "priceprecision";
    public static final String APPLYMATERIAL = "applymaterial";

    public static final String MATERIAL = "material";
    public static final String MATERIALGROUP = "materialgroup";
    /**
     * Named as an entity, unlike the field keys above.
     */
    public static final String ENTITY_TAXRATE = "bd_taxrate";
}
