/*
 * Keys of the control bill and control source bill referenced by the price control scheme.
 */
package kd.mpscmm.msbd.pricemodel.common.consts;

import java.util.Arrays;
import java.util.List;

/**
 * 限价方案（msbd_pricecontrolscheme）中与限价策略相关的控制来源与限价单据信息
 */
public class PriceControlStrEntryConst {

    public static final String CONTROLENTITY = "controlentity"; // 限价单据
    public static final String CONTROLSOURCE = "controlsource"; // 控制来源单据

    /**
     * Builds number and name paths through both references, such as "controlentity.number". The
     * list is fixed-size.
     */
    public static List<String> getSelectorList() {
        List<String> selectors = Arrays.asList(CONTROLENTITY + ".number", CONTROLENTITY + ".name",
            CONTROLSOURCE + ".number", CONTROLSOURCE + ".name");
        return selectors;
    }
}
