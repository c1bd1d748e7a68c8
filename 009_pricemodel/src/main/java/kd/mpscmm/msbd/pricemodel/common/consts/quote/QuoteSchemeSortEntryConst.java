/*
 * Names the sort entry of a quote scheme, in which each row pairs a sort field with ascending or
 * descending order.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.quote;

import java.util.Arrays;
import java.util.List;

public class QuoteSchemeSortEntryConst {
    public static final String PRICESORTENTITY = "pricesortentity"; // 排序标识分录标签
    public static final String SORTSIGNNAME = "sortsignname"; // 标识名称
    public static final String SORTSIGN = "sortsign"; // 标识字段
    public static final String ORDER = "order"; // 升/降序

    /**
     * Returns all three field keys, field first.
     */
    public static List<String> getSelectorList() {
        List<String> selectors = Arrays.asList(SORTSIGN, SORTSIGNNAME, ORDER);
        return selectors;
    }
}
