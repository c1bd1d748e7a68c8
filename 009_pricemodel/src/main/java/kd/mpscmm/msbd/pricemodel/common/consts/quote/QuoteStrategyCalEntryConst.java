/*
 * Names the strategy entry of a quote strategy and its condition fields. The selector reads the
 * referenced strategy through its entry path.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.quote;

import java.util.Arrays;
import java.util.List;

public class QuoteStrategyCalEntryConst {
    public static final String ENTRYENTITY = "calentry"; // 报价策略分录
    public static final String CALSTRATEGY = "calstrategy"; // 报价策略
    public static final String CALPRECONDITIONDESC = "calpreconditiondesc"; // 策略前置条件描述
    public static final String CALPRECONDITION = "calprecondition"; // 策略前置条件
    public static final String CALPRECONDITION_TAG = "calprecondition_tag"; // 策略前置条件
    public static final String QUOTETERMSIGNDESC = "quotetermsigndesc"; // 提前终止取价描述
    public static final String QUOTETERMSIGN = "quotetermsign"; // 提前终止取价

    /**
     * The first four keys are entry paths. For example, "calentry" + "." + "calstrategy" +
     * ".number" yields "calentry.calstrategy.number". The other five are plain field names, and
     * ENTRYENTITY itself is not listed.
     */
    public static List<String> getSelectorList() {
        List<String> selectors = Arrays.asList(ENTRYENTITY + "." + CALSTRATEGY,
            ENTRYENTITY + "." + CALSTRATEGY + ".quoteentity", ENTRYENTITY + "." + CALSTRATEGY + ".number",
            ENTRYENTITY + "." + CALSTRATEGY + ".name",
            CALPRECONDITION, CALPRECONDITIONDESC, CALPRECONDITION_TAG, QUOTETERMSIGN, QUOTETERMSIGNDESC);
        return selectors;
    }
}
