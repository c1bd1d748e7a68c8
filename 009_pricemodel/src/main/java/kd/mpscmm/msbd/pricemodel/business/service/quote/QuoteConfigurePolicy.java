/*
 * Builds the step list for a configuration-based quote scheme on top of QuotePolicy, and the
 * constructor does nothing else. When the scheme is replaced by an extension, only the bill
 * pre-filter and the extension step are added. Otherwise seven steps are added: an expansion step
 * follows the pre-filter, and configuration-specific join, filter and collect steps replace the
 * plain ones.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote;

import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteExtHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.QuoteBillExpandStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.QuoteBillPreFilterStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.QuoteConfigureCollectStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.QuoteConfigureFilterStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.QuoteConfigureJoinStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.QuoteProcessExtStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.QuoteSourceFilterStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.QuoteSourceOrgFilterStep;

/**
 * 【策略】选配取价方案：按配置号展开的特征值取价并汇总
 * <p>
 * 来源组织过滤 -> 取价单据前置过滤 -> 配置号展开特征值 -> 查询价格来源 -> 条件与特征关联 -> 选配过滤 -> 特征价格汇总；
 * 取价方案被扩展替换时：取价单据前置过滤 -> 扩展计算。
 */
public class QuoteConfigurePolicy extends QuotePolicy {

    public QuoteConfigurePolicy(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo) {
        super(quotePolicyParam, quoteSchemeInfo);
        // The early return keeps the standard steps from also being appended after the extension
        // path.
        if (QuoteExtHelper.isReplaceQuote(quoteSchemeInfo)) {
            addStep(new QuoteBillPreFilterStep());
            addStep(new QuoteProcessExtStep());
            return;
        }
        addStep(new QuoteSourceOrgFilterStep());
        addStep(new QuoteBillPreFilterStep());
        // Expansion runs before the source query, so the source step works on the expanded feature
        // rows.
        addStep(new QuoteBillExpandStep());
        addStep(new QuoteSourceFilterStep());
        addStep(new QuoteConfigureJoinStep());
        addStep(new QuoteConfigureFilterStep());
        addStep(new QuoteConfigureCollectStep());
    }
}
