/*
 * Carries the pre-filter on the pricing bill and the price-source filter, together with the quote
 * scheme or calculation strategy they belong to, to IQuoteCasePlugin.preQuote. The filters and
 * owners are set only in the constructor and have no setters. Only the description, which is
 * written to the pricing log, can change afterwards.
 */
package kd.sdk.mpscmm.msbd.expoint.quote;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 取价扩展过滤参数：取价单据前置过滤条件、价格来源过滤条件及其所属的取价方案或计算策略
 */
public class QuoteFilterParam {

    private QFilter quotePreFilter;

    private QFilter sourceFilter;

    private DynamicObject quoteScheme;

    private DynamicObject calcStratege;

    /**
     * 内置过滤条件描述，记录到取价日志
     */
    private String quotePreFilterDesc;

    /**
     * The constructor stores all four arguments as given, including nulls.
     */
    public QuoteFilterParam(QFilter quotePreFilter, QFilter sourceFilter, DynamicObject quoteScheme,
                            DynamicObject calcStratege) {
        this.quotePreFilter = quotePreFilter;
        this.sourceFilter = sourceFilter;
        this.quoteScheme = quoteScheme;
        this.calcStratege = calcStratege;
    }

    public QFilter getQuotePreFilter() {
        return quotePreFilter;
    }

    public QFilter getSourceFilter() {
        return sourceFilter;
    }

    public DynamicObject getQuoteScheme() {
        return quoteScheme;
    }

    public DynamicObject getCalcStratege() {
        return calcStratege;
    }

    public String getQuotePreFilterDesc() {
        return quotePreFilterDesc;
    }

    /**
     * Starts as null, so the description stays null until this is called.
     */
    public void setQuotePreFilterDesc(String quotePreFilterDesc) {
        this.quotePreFilterDesc = quotePreFilterDesc;
    }
}
