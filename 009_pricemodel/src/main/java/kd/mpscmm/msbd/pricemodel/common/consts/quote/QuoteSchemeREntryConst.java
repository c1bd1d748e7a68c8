/*
 * Names the result entry of a quote scheme and its fields. Its keys carry an "r" or "1" suffix so
 * they differ from the matching keys in QuoteSchemeEntryConst.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.quote;

import java.util.Arrays;
import java.util.List;

public class QuoteSchemeREntryConst {
    /**
     * The constant name matches other classes, but its value here is "entryresult".
     */
    public static final String ENTRYENTITY = "entryresult"; // 价格源
    public static final String SOURCESIGNNAMER = "sourcesignnamer"; // 名称-源标识
    public static final String SOURCESIGNR = "sourcesignr"; // 字段名-源标识
    public static final String QUOTESIGNNAMER = "quotesignnamer"; // 名称-报价标识
    public static final String QUOTESIGNR = "quotesignr"; // 字段名-报价标识
    public static final String SCHEMEGROUPPRICE = "schemegroupprice"; // 取价结果
    public static final String AUTOMATCH = "automatch"; // 重新设置
    public static final String ADVCONTOOLBARAP = "advcontoolbarap1"; // 批量操作

    /**
     * Five keys; AUTOMATCH and ADVCONTOOLBARAP are not included.
     */
    public static List<String> getSelectorList() {
        List<String> selectors = Arrays.asList(SOURCESIGNNAMER, SOURCESIGNR, QUOTESIGNNAMER, QUOTESIGNR, SCHEMEGROUPPRICE);
        return selectors;
    }
}
