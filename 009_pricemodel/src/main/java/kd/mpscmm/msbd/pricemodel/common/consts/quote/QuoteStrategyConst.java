/*
 * Lists the header keys of a quote strategy. Only three of them are picked out for loading.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.quote;

import java.util.Arrays;
import java.util.List;

public class QuoteStrategyConst {
    public static final String ID = "id";
    public static final String CREATEORG = "createorg";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String STATUS = "status";
    public static final String ENABLE = "enable";
    public static final String CTRLSTRATEGY = "ctrlstrategy";
    public static final String ISPRESET = "ispreset";    // 是否系统预置
    public static final String DESCRIPTION = "description";
    public static final String PRICECOVERRULE = "pricecoverrule";
    public static final String ISOPENLOG = "isopenlog";    // 是否打开核价日志
    public static final String ISNEWMODE = "isnewmode"; // 是否为新模式

    /**
     * Only ISOPENLOG, PRICECOVERRULE and ISNEWMODE; ID, NUMBER, NAME and the other header keys
     * must be added to the selector separately where they are needed.
     */
    public static List<String> getSelectorList() {
        List<String> selectors = Arrays.asList(ISOPENLOG, PRICECOVERRULE, ISNEWMODE);
        return selectors;
    }
}
