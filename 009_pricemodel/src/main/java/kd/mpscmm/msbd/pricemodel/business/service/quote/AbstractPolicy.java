/*
 * Base for pricing policies. It holds the run parameters whose datasets each step reads and
 * writes, and its empty close lets subclasses release resources when used in try-with-resources.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote;

import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;

/**
 * 【策略】取价策略基类：持有一次取价的运行参数（取价数据集、来源数据集、结果数据集等）
 */
public abstract class AbstractPolicy implements AutoCloseable {

    /**
     * 取价运行参数，各执行步骤读写其中的数据集
     */
    protected QuotePolicyParam quotePolicyParam;

    protected AbstractPolicy(QuotePolicyParam quotePolicyParam) {
        this.quotePolicyParam = quotePolicyParam;
    }

    public QuotePolicyParam getQuotePolicyParam() {
        return quotePolicyParam;
    }

    @Override
    public void close() {

    }
}
