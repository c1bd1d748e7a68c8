/*
 * Names the scheme entry of a quote strategy and its condition fields. Each condition has a text
 * description, a value and, for some, a "_tag" companion key. The selector joins the entry name,
 * the referenced scheme and QuoteSchemeConst keys into dotted paths, so the scheme's own header
 * fields load along with each entry row.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.quote;

import java.util.Arrays;
import java.util.List;

public class QuoteStrategyEntryConst {

    public static final String ENTRYENTITY = "entryentity";// 报价方案
    public static final String QUOTESCHEME = "quotescheme"; // 报价方案
    public static final String QU_PRECONDITIONDESC = "qu_preconditiondesc"; // 报价对象前置条件描述
    public static final String QU_PRECONDITION_NEW = "preconditionjson"; // 报价对象前置条件
    public static final String QU_PRECONDITION_TAG = "preconditionjson_tag"; // 报价对象前置条件
    public static final String QU_PRICESOURCEPRECONDESC = "pricesourceprecondesc"; // 取价对象前置条件描述
    public static final String QU_PRICESOURCEPRECON = "pricesourceprecon"; // 取价对象前置条件
    public static final String QU_PRICESOURCEPRECON_TAG = "pricesourceprecon_tag";
    public static final String QU_PRECONDITION = "qu_precondition"; // 报价对象前置条件
    public static final String TERMINATIONSIGNDESC = "terminationsigndesc"; // 提前终止条件描述
    public static final String TERMINATIONSIGN = "terminationsign"; // 提前终止条件
    public static final String CONDITIONENTRYENTITY = "conditionentryentity"; // 报价对象
    public static final String QS_PRECONDITIONDESC = "qs_preconditiondesc"; // 前置条件描述
    public static final String QS_PRECONDITION = "qs_precondition"; // 前置条件
    public static final String QS_PRECONDITION_TAG = "qs_precondition_tag"; // 前置条件

    public static final String QS_QUOTEBILL = "quotebill";

    /**
     * Builds 17 keys, and ENTRYENTITY is a String, so adding the char '.' concatenates.
     * "entryentity" + '.' + "quotescheme" + '.' + "number" gives "entryentity.quotescheme.number".
     * The "isnewmode" path uses a literal that equals QuoteSchemeConst.ISNEWMODE. The key
     * "createorg" comes from the strategy header. CONDITIONENTRYENTITY, QS_PRECONDITIONDESC and
     * TERMINATIONSIGNDESC are not selected.
     */
    public static List<String> getSelectorList() {
        List<String> selectors = Arrays.asList(ENTRYENTITY + '.' + QUOTESCHEME,
            ENTRYENTITY + '.' + QUOTESCHEME + '.' + QuoteSchemeConst.QUOTEENTITY, ENTRYENTITY + '.' + QUOTESCHEME + '.' + QuoteSchemeConst.NUMBER,
            ENTRYENTITY + '.' + QUOTESCHEME + '.' + QuoteSchemeConst.NAME, ENTRYENTITY + '.' + QUOTESCHEME + '.' + "isnewmode",
            QuoteStrategyConst.CREATEORG, QU_PRECONDITION, QU_PRECONDITIONDESC, QU_PRECONDITION_NEW, QU_PRECONDITION_TAG, QU_PRICESOURCEPRECON,
            QU_PRICESOURCEPRECON_TAG, TERMINATIONSIGN, QS_QUOTEBILL, QS_PRECONDITION, QU_PRICESOURCEPRECONDESC, QS_PRECONDITION_TAG);
        return selectors;
    }
}
