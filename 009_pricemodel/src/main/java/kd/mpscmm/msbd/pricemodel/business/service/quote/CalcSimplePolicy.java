/*
 * Builds a factor-recalculation policy by registering three calculation steps on the CalcPolicy
 * base and no formula step, so it produces factor prices only.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote;

import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.calc.CalcBillPreFilterStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.calc.CalcGetBillFieldStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.calc.CalcSchemeGroupStep;

/**
 * 【策略】定价过程重算因子：只计算取价方案组和单据字段的因子价格，不计算公式
 * <p>
 * 结果数据集为单据行主键 + 每个方案组编码一列因子价格。
 */
public class CalcSimplePolicy extends CalcPolicy {

    public CalcSimplePolicy(QuotePolicyParam quotePolicyParam, QuoteCalcInfo quoteCalcInfo) {
        super(quotePolicyParam, quoteCalcInfo);
    }

    @Override
    protected void initSteps() {
        // Steps are registered in this order: bill pre-filter, then bill fields, then scheme
        // groups; reordering these calls changes the order in which the base class holds them.
        addStep(new CalcBillPreFilterStep());
        addStep(new CalcGetBillFieldStep());
        addStep(new CalcSchemeGroupStep());
    }
}
