/*
 * Base type for one step of quote execution: each concrete step implements excute, which receives
 * the quote input, the scheme information and a log proxy, and carries out its own part of the
 * quote.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step;

import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;

/**
 * 报价执行步骤
 */
public abstract class QuoteStep {

    public QuoteStep() {
    }

    /**
     *  执行报价步骤
     * @param quotePolicyParam 报价入参
     * @param quoteSchemeInfo 报价方案信息
     * @param logProxy 日志代理
     */
    public abstract void excute(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo, QuoteLogProxy logProxy);
}
