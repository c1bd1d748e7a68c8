/*
 * Names the fields of a pricing process record and groups them into three selector lists. The
 * first holds header fields with the record id. The second holds sub fields naming the calculation
 * and quote strategy with bill and entry ids. The third holds price result fields.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.advanceprice;

import java.util.Arrays;
import java.util.List;

/**
 * 定价进程
 * 
 *
 */
public class PriceProcessConst extends PriceCalCommonConst {
    // 基本属性
    public static final String ORG = "org";
    public static final String BILLNO = "billno";
    public static final String BILLID = "billid";
    public static final String ENTRYID = "entryid";
    public static final String MATERIAL = "material";
    public static final String UNIT = "unit";
    public static final String QTY = "qty";
    public static final String CURRENCY = "currency";

    public static final String CALSTRATEGY = "calstrategy";
    public static final String QUOTESTRATEGY = "quotestrategy";

    public static final String PRICE = "price";
    public static final String RESULT = "result";
    /**
     * FEATUREVALUE maps to 'configuredvalue', while PriceModelConst.FEATUREVALUE maps to
     * 'featurevalue', so the two are not interchangeable.
     */
    public static final String FEATUREVALUE = "configuredvalue";
    public static final String QUOTESUCCESS = "quotesuccess";
    public static final String PRICERESULT = "priceresult";
    public static final String CALRESULT = "calresult";

    /**
     * ID and QUOTEENTITY come from PriceCalCommonConst. Each call returns a new fixed-size list of
     * ten keys.
     */
    public static List<String> getSelectorList() {
        List<String> selectors =
            Arrays.asList(ID, BILLNO, BILLID, ENTRYID, QUOTEENTITY, ORG, MATERIAL, UNIT, QTY, CURRENCY);

        return selectors;
    }

    /**
     * Seven keys; billid and entryid appear here as well as in the header list.
     */
    public static List<String> getSubSelectorList() {
        List<String> selectors =
            Arrays.asList(ID, CALSTRATEGY, QUOTESTRATEGY, ORG, QUOTEENTITY, BILLID, ENTRYID);

        return selectors;
    }

    public static List<String> getPriceSelectorList() {
        List<String> selectors =
            Arrays.asList(PRICE, RESULT, CALRESULT, PRICERESULT);

        return selectors;
    }
}
