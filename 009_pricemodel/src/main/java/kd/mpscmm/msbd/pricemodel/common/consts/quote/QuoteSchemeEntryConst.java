/*
 * Names the price-source entry of a quote scheme, its fields and its page controls. Only the data
 * fields go into the selector list.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.quote;

import java.util.Arrays;
import java.util.List;

public class QuoteSchemeEntryConst {
    public static final String ENTRYENTITY = "entryentity"; // 价格源
    public static final String SOURCESIGNNAME = "sourcesignname"; // 名称-源标识
    public static final String SOURCESIGN = "sourcesign"; // 字段名-源标识
    public static final String QUOTESIGNNAME = "quotesignname"; // 名称-报价标识
    public static final String QUOTESIGN = "quotesign"; // 字段名-报价标识
    public static final String FILTERGRIDAP = "filtergridap"; // 筛选过滤面板
    public static final String MATCHFLAG = "matchflag"; // 刚性元素
    public static final String ISSUMDIMENSION = "issumdimension"; // 汇总维度
    public static final String ISCONVERT = "isconvert"; // 计算价时自动转换
    public static final String BTNAUTOMATCHFIELD = "btnautomatchfield"; // 重新设置
    public static final String ADVCONTOOLBARAP = "advcontoolbarap"; // 批量操作

    /**
     * Seven plain field names, without an "entryentity." prefix. ENTRYENTITY, FILTERGRIDAP,
     * BTNAUTOMATCHFIELD and ADVCONTOOLBARAP are left out.
     */
    public static List<String> getSelectorList() {
        List<String> selectors =
            Arrays.asList(SOURCESIGN, MATCHFLAG, QUOTESIGN, QUOTESIGNNAME, SOURCESIGNNAME, ISSUMDIMENSION, ISCONVERT);
        return selectors;
    }
}
