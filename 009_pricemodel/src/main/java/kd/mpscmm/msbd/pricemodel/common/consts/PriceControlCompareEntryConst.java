/*
 * Field keys of the compare-field entry of the price control scheme, plus the query selector paths
 * built from them.
 */
package kd.mpscmm.msbd.pricemodel.common.consts;

import java.util.Arrays;
import java.util.List;

/**
 * 限价方案（msbd_pricecontrolscheme）比较字段分录
 */
public class PriceControlCompareEntryConst {

    public static final String COMPAREENTRY = "compareentry"; // 比较字段分录
    public static final String SOURCECOMP = "sourcecomp"; // 控制来源比较字段
    public static final String SOURCECOMPNAME = "sourcecompname"; // 控制来源比较字段名称
    public static final String CONTROLCOMP = "controlcomp"; // 限价单据比较字段
    public static final String CONTROLCOMPNAME = "controlcompname"; // 限价单据比较字段名称

    /**
     * Returns four entry-qualified paths in declaration order, such as "compareentry.sourcecomp".
     * Arrays.asList gives a fixed-size list, so callers cannot add or remove items.
     */
    public static List<String> getSelectorList() {
        List<String> selectors = Arrays.asList(COMPAREENTRY + '.' + SOURCECOMP, COMPAREENTRY + '.' + SOURCECOMPNAME,
            COMPAREENTRY + '.' + CONTROLCOMP, COMPAREENTRY + '.' + CONTROLCOMPNAME);
        return selectors;
    }
}
