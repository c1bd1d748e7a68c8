/*
 * Extends QuoteEngine so that rows still without a price after the quote schemes are passed
 * through the strategy's calculation strategies in order. startQuote stores the strategy
 * collection and the strategy in fields that fillEmpty reads later, so fillEmpty depends on
 * startQuote having run first. Calculation results are collected in calcResult and merged over the
 * base result.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;

/**
 * 取价策略引擎：先按取价策略的取价方案依次取价，再对未取到价格的单据行按计算策略（高级定价）依次计算
 */
public class QuoteStrategyEngine extends QuoteEngine {

    private QuoteStrategeColl quoteStrategeColl;

    private DynamicObject quoteStratege;

    /**
     * 计算策略的取价结果
     */
    private Map<String, Object> calcResult = new HashMap<>();

    public QuoteStrategyEngine(QuoteLogProxy logProxy) {
        super(logProxy);
    }

    @Override
    public Map<String, Object> startQuote(QuoteStrategeColl quoteStrategeColl, DynamicObject quoteStratege, QuoteParam quoteParam) {
        this.quoteStrategeColl = quoteStrategeColl;
        this.quoteStratege = quoteStratege;
        // Clearing here stops results from an earlier run on the same engine from appearing in
        // this one.
        this.calcResult.clear();
        Map<String, Object> result = super.startQuote(quoteStrategeColl, quoteStratege, quoteParam);
        // putAll lets a calculation result replace a base entry that has the same key.
        result.putAll(calcResult);
        return result;
    }

    /**
     * 取价方案取价完成后，剩余未取到价格的单据行按计算策略依次计算，再记录仍未取到价格的数据
     */
    @Override
    protected void fillEmpty(QuoteParam quoteParam) {
        List<QuoteCalcInfo> quoteCalcInfos = quoteStrategeColl.getQuoteCalcColl(quoteStratege).getQuoteCalcInfos();
        // Keeps every policy that runs, so buildResult can read their outputs after the loop.
        List<AbstractPolicy> calcPolicys = new ArrayList<>(quoteCalcInfos.size());
        for (QuoteCalcInfo quoteCalcInfo : quoteCalcInfos) {
            // Once hasQuoteNext reports false, the remaining calculation strategies are not run.
            if (!hasQuoteNext(quoteParam)) {
                break;
            }
            // Each calculation works on its own copy of the origin dataset. The cast requires the
            // primary key of createorg to be a Long.
            QuotePolicyParam quotePolicyParam = new QuotePolicyParam(quoteParam.getQuoteOriginDataSet().copy(),
                (Long) quoteStratege.getDynamicObject("createorg").getPkValue(), quoteParam.getQccInfo(),
                quoteParam.getEntityType());
            quotePolicyParam.getOtherParam().putAll(quoteParam.getOtherParam());
            CalcPolicy policy = new CalcPolicy(quotePolicyParam, quoteCalcInfo);
            calcPolicys.add(policy);
            policy.calc(logProxy);
            // 计算结果过滤取价数据集
            suplusDataSet(quoteParam, quotePolicyParam, quoteCalcInfo);
        }
        // Results are built from the policies that actually ran, including when the loop stopped
        // early.
        calcResult.putAll(buildResult(calcPolicys, quoteParam, quoteStrategeColl, quoteStratege));
        // The base fillEmpty runs last, after suplusDataSet has removed the rows each calculation
        // priced.
        super.fillEmpty(quoteParam);
    }
}
