/*
 * Builds the step list for an ordinary quote scheme on top of QuotePolicy, and the constructor
 * does nothing else. An extension-replaced scheme gets only the bill pre-filter and the extension
 * step. Any other scheme gets six standard steps.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote;

import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteExtHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.FilterStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.JoinStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.QuoteBillPreFilterStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.QuoteCollectStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.QuoteProcessExtStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.QuoteSourceFilterStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.QuoteSourceOrgFilterStep;

/**
 * 【策略】普通取价方案：按数据集关联取价
 * <p>
 * 来源组织过滤 -> 取价单据前置过滤 -> 查询价格来源 -> 相等条件关联 -> 非相等条件过滤 -> 排序取首行或唯一价格；
 * 取价方案被扩展替换时：取价单据前置过滤 -> 扩展计算。
 */
public class QuoteDataSetPolicy extends QuotePolicy {

    public QuoteDataSetPolicy(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo) {
        super(quotePolicyParam, quoteSchemeInfo);
        // Without this return, the standard steps would be added after the extension steps.
        if (QuoteExtHelper.isReplaceQuote(quoteSchemeInfo)) {
            addStep(new QuoteBillPreFilterStep());
            addStep(new QuoteProcessExtStep());
            return;
        }
        addStep(new QuoteSourceOrgFilterStep());
        addStep(new QuoteBillPreFilterStep());
        addStep(new QuoteSourceFilterStep());
        // JoinStep comes after QuoteSourceFilterStep, which produces the source data it joins.
        // FilterStep and QuoteCollectStep then work on the joined rows.
        addStep(new JoinStep());
        addStep(new FilterStep());
        addStep(new QuoteCollectStep());
    }
}
