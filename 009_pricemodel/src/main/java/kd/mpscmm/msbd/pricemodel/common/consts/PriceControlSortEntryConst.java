/*
 * Field keys of the sort entry of the price control scheme, plus its selector paths.
 */
package kd.mpscmm.msbd.pricemodel.common.consts;

import java.util.Arrays;
import java.util.List;

/**
 * 限价方案（msbd_pricecontrolscheme）排序分录
 */
public class PriceControlSortEntryConst {

    public static final String CONTROLSORTENTRY = "controlsortentry"; // 排序分录
    public static final String SORTSIGN = "sortsign"; // 排序字段
    public static final String SORTSIGNNAME = "sortsignname"; // 排序字段名称
    public static final String ORDER = "order"; // 排序方式

    /**
     * Returns three paths, such as "controlsortentry.order". The list is fixed-size.
     */
    public static List<String> getSelectorList() {
        List<String> selectors = Arrays.asList(CONTROLSORTENTRY + '.' + SORTSIGN, CONTROLSORTENTRY + '.' + SORTSIGNNAME,
            CONTROLSORTENTRY + '.' + ORDER);
        return selectors;
    }
}
