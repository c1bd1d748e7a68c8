/*
 * Runs one calculation strategy as a fixed sequence of steps. Each step receives the shared run
 * parameters, the strategy info and the log proxy. The steps pass data only through those shared
 * objects, so the order set in initSteps is the order in which data flows. That order is
 * pre-filter, then bill fields, then scheme groups, then calculation.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.calc.CalcBillPreFilterStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.calc.CalcGetBillFieldStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.calc.CalcProcessStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.calc.CalcSchemeGroupStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.calc.CalcStep;

/**
 * 【策略】计算策略（高级定价）对应的入口类
 * <p>
 * 取价单据前置过滤 -> 单据字段取价因子 -> 取价方案组取价因子并汇总为因子数据集 -> 子因子与计算公式计算定价结果。
 */
public class CalcPolicy extends AbstractPolicy {

    /**
     * 计算策略的执行步骤
     */
    private List<CalcStep> steps = new ArrayList<>();

    private QuoteCalcInfo quoteCalcInfo;

    public CalcPolicy(QuotePolicyParam quotePolicyParam, QuoteCalcInfo quoteCalcInfo) {
        super(quotePolicyParam);
        this.quoteCalcInfo = quoteCalcInfo;
        // initSteps runs from the constructor, so an override in a subclass runs before that
        // subclass's own fields are initialised. Steps added later with addStep go after these
        // four.
        initSteps();
    }

    /**
     * 初始化执行步骤
     */
    protected void initSteps() {
        addStep(new CalcBillPreFilterStep());
        addStep(new CalcGetBillFieldStep());
        addStep(new CalcSchemeGroupStep());
        addStep(new CalcProcessStep());
    }

    /**
     * 依次执行计算步骤
     */
    public void calc(QuoteLogProxy logProxy) {
        try {
            for (CalcStep s : steps) {
                s.excute(quotePolicyParam, quoteCalcInfo, logProxy);
            }
        } catch (Exception e) {
            // The first failing step stops the loop. Any exception, including a KDBizException, is
            // rethrown as a new KDBizException that carries only the message, so the original
            // cause and stack trace are not attached.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 添加策略具体的执行步骤
     */
    public void addStep(CalcStep step) {
        steps.add(step);
    }

    public QuoteCalcInfo getQuoteCalcInfo() {
        return quoteCalcInfo;
    }
}
