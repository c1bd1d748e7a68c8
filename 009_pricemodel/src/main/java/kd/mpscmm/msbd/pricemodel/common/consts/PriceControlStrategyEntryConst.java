/*
 * Keys of the scheme entry of the price control strategy, plus its selector paths.
 */
package kd.mpscmm.msbd.pricemodel.common.consts;

import java.util.Arrays;
import java.util.List;

/**
 * 限价策略（msbd_pricecontrolstrategy 及 pms_/pmp_ 同构对象）限价方案分录
 */
public class PriceControlStrategyEntryConst {

    public static final String ENTRYENTITY = "entryentity"; // 限价方案分录
    public static final String PRICECONTROLSCHEME = "pricecontrolscheme"; // 限价方案
    public static final String CONTROLENTITY = "controlentity"; // 限价单据

    /**
     * Reaches the scheme through the entry and selects the scheme reference itself plus its
     * number, name and control bill, for example "entryentity.pricecontrolscheme.number".
     */
    public static List<String> getEntrySelectorList() {
        List<String> selectors = Arrays.asList(ENTRYENTITY + '.' + PRICECONTROLSCHEME,
            ENTRYENTITY + '.' + PRICECONTROLSCHEME + '.' + PriceControlSchemeConst.NUMBER,
            ENTRYENTITY + '.' + PRICECONTROLSCHEME + '.' + PriceControlSchemeConst.NAME,
            ENTRYENTITY + '.' + PRICECONTROLSCHEME + '.' + CONTROLENTITY);
        return selectors;
    }
}
