/*
 * Field keys of the condition-mapping entry of the price control scheme, plus the query selector
 * paths built from them.
 */
package kd.mpscmm.msbd.pricemodel.common.consts;

import java.util.Arrays;
import java.util.List;

/**
 * 限价方案（msbd_pricecontrolscheme）条件映射分录
 */
public class PriceControlMappingEntryConst {

    public static final String MAPPINGENTRY = "mappingentry"; // 条件映射分录
    public static final String SOURCESIGN = "sourcesign"; // 控制来源字段
    public static final String SOURCESIGNNAME = "sourcesignname"; // 控制来源字段名称
    public static final String CONTROLSIGN = "controlsign"; // 限价单据字段
    public static final String CONTROLSIGNNAME = "controlsignname"; // 限价单据字段名称

    /**
     * Returns four paths prefixed with the entry key, such as "mappingentry.controlsign". The list
     * is fixed-size, so callers cannot add or remove items.
     */
    public static List<String> getSelectorList() {
        List<String> selectors = Arrays.asList(MAPPINGENTRY + '.' + SOURCESIGN, MAPPINGENTRY + '.' + SOURCESIGNNAME,
            MAPPINGENTRY + '.' + CONTROLSIGN, MAPPINGENTRY + '.' + CONTROLSIGNNAME);
        return selectors;
    }
}
