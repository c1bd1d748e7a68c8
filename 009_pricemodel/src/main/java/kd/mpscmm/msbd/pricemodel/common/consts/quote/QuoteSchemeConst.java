/*
 * Lists the field keys of a quote scheme header, and offers one selector of the header fields to
 * load. CREATEORG holds "org", whereas QuoteStrategyConst.CREATEORG holds "createorg", so the two
 * constants cannot be swapped between the scheme and the strategy.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.quote;

import java.util.Arrays;
import java.util.List;

public class QuoteSchemeConst {

    public static final String PRICESOURCEENTITY = "pricesourceentity"; // 匹配价格源表头实体
    public static final String QUOTEENTITY = "quoteentity"; // 报价单表头实体
    public static final String QUOTESOURCECONDITON = "quotesourceconditon"; // 价格源前置条件
    public static final String QUOTECONDITON = "quoteconditon"; // 报价单前置条件
    public static final String CREATEORG = "org"; // 组织
    public static final String ID = "id"; // 主键
    public static final String NUMBER = "number"; // 报价方案编号
    public static final String NAME = "name"; // 报价方案名称
    public static final String USE = "use"; // 是否启用
    public static final String ORGDIVIDE = "orgdivide"; // 报价主数据是以组织分开维护的
    public static final String ISPRESET = "ispreset"; // 是否预置
    public static final String EXPANDPARAM = "expandparam"; // 扩展参数
    public static final String ISNEWMODE = "isnewmode"; // 是否多源模式
    public static final String PRICEDIMENSION = "pricedimension"; // 能否选择供应商作为取价维度

    /**
     * Builds a new fixed-size list of 13 keys on each call, so callers cannot add to it or remove
     * from it. Every header key declared above is listed except ISPRESET.
     */
    public static List<String> getSelectorList() {
        List<String> selectors =
            Arrays.asList(ID, NUMBER, NAME, CREATEORG, PRICESOURCEENTITY, QUOTEENTITY, QUOTESOURCECONDITON,
                QUOTECONDITON, PRICEDIMENSION, USE, ORGDIVIDE, EXPANDPARAM, ISNEWMODE);
        return selectors;
    }
}
