/*
 * Holds an ordered list of steps that subclasses register through addStep, and query runs them in
 * insertion order. Each step gets the shared policy param, the scheme and the log proxy, so steps
 * pass data to one another through the param.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.QuoteStep;

/**
 * 【策略】前端取价策略对应的入口类
 *
 */
public abstract class QuotePolicy extends AbstractPolicy implements AutoCloseable{

    /**
     * 取价策略的执行步骤
     */
    private List<QuoteStep> steps = new ArrayList<>();

    /**
     * The scheme passed to every step; it is also exposed for callers.
     */
    private QuoteSchemeInfo quoteSchemeInfo;

    public QuotePolicy(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo) {
        super(quotePolicyParam);
        this.quoteSchemeInfo = quoteSchemeInfo;
    }

    @Override
    public void close() {

    }

    /**
     * 依次执行取价步骤
     */
    public void query(QuoteLogProxy logProxy) {
        try {
            // The first step that throws stops the rest, and its exception is rethrown as
            // KDBizException keeping only the message.
            for (QuoteStep s : steps) {
                s.excute(quotePolicyParam, quoteSchemeInfo, logProxy);
            }
        }catch (Exception e){
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 添加策略具体的执行步骤
     */
    public void addStep(QuoteStep step) {
        // Order of calls is the execution order; duplicates run twice.
        steps.add(step);
    }

    // getter

    protected List<QuoteStep> getSteps() {
        return steps;
    }

    public QuoteSchemeInfo getQuoteSchemeInfo() {
        return quoteSchemeInfo;
    }


}
