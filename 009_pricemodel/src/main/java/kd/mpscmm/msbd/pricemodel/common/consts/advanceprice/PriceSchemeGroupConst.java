/*
 * Names the header and entry fields of a pricing scheme group and builds their selector lists.
 * PriceCalCommonConst.getGroupSelectorList prefixes each header selector with 'quoteschemegroup.',
 * so an edit to getSelectorList also changes that list.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.advanceprice;

import java.util.Arrays;
import java.util.List;

/**
 * 定价方案组
 * 
 *
 */
public class PriceSchemeGroupConst {
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String ENABLE = "enable";
    public static final String STATUS = "status";
    public static final String QUOTEENTITY = "quoteentity";
    public static final String USE = "use";
    public static final String DESCRIPTION = "description";
    public static final String MULPRICE = "mulprice";// 多价格模式
    public static final String PRICESOURCE = "pricesource";// 价格来源
    public static final String QUOTESIGNNAME = "quotesignname";
    public static final String QUOTESIGN = "quotesign";

    // 分录
    public static final String ENTRY = "entry";
    public static final String QUOTESCHEME = "quotescheme";
    public static final String PRICESOURCEPRECONDESC = "pricesourceprecondesc";
    public static final String PRICESOURCEPRECON = "pricesourceprecon";
    public static final String PRICESOURCEPRECON_TAG = "pricesourceprecon_tag";
    public static final String QU_PRECONDITIONDESC = "qu_preconditiondesc";
    /**
     * QU_PRECONDITION's key has no 'qu_' prefix, unlike QU_PRECONDITIONDESC.
     */
    public static final String QU_PRECONDITION = "precondition";
    public static final String QU_PRECONDITION_TAG = "precondition_tag";

    public static List<String> getSelectorList() {

        // The id key is written as a literal because this class has no ID constant. These eleven
        // keys become eleven prefixed entries in the group selector list.
        List<String> selectors = Arrays.asList("id", NUMBER, NAME, USE, QUOTEENTITY, MULPRICE, PRICESOURCE, QUOTESIGNNAME,
            QUOTESIGN, ENABLE, STATUS);
        return selectors;
    }

    public static List<String> getEntrySelectorList() {
        // Selects quotescheme together with the description and tag keys of the two precondition
        // pairs.
        List<String> selectors = Arrays.asList(QUOTESCHEME, QU_PRECONDITIONDESC, QU_PRECONDITION_TAG,
            PRICESOURCEPRECONDESC, PRICESOURCEPRECON_TAG);
        return selectors;
    }
}
