/*
 * Defines the abstract unit of work that calculation policies register; each subclass implements
 * excute, which receives the quote input, the shared calculation info and a log proxy.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step.calc;

import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;

/**
 * 计算策略执行步骤
 */
public abstract class CalcStep {

    /**
     * The public no-argument constructor lets policies create steps with new, as CalcSimplePolicy
     * does for its three steps.
     */
    public CalcStep() {
    }

    /**
     * 执行计算步骤
     * @param quotePolicyParam 报价入参
     * @param quoteCalcInfo 计算策略信息
     * @param logProxy 日志代理
     */
    public abstract void excute(QuotePolicyParam quotePolicyParam, QuoteCalcInfo quoteCalcInfo, QuoteLogProxy logProxy);
}
