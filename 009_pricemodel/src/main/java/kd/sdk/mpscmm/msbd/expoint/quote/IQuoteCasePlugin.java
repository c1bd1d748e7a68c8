package kd.sdk.mpscmm.msbd.expoint.quote;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 取价服务扩展插件（扩展场景 MPSCMM_MSBD_QUOTE）
 * <p>
 * 1. preQuote：取价前调整取价单据前置过滤条件和价格来源过滤条件；<br/>
 * 2. isReplaceQuote：判断取价方案是否由扩展替换默认计算；<br/>
 * 3. doQuote：替换默认计算时，由扩展构造取价结果数据集。
 */
public interface IQuoteCasePlugin {

    /**
     * 取价前处理，可修改过滤条件
     *
     * @param quoteFilterParam 过滤参数
     * @return true 继续取价
     */
    boolean preQuote(QuoteFilterParam quoteFilterParam);

    /**
     * 判断取价方案是否需要由扩展替换默认计算
     *
     * @param quoteScheme 取价方案
     * @return true 时走 doQuote
     */
    default boolean isReplaceQuote(DynamicObject quoteScheme) {
        return false;
    }

    /**
     * 扩展计算，结果数据集通过 {@link QuoteDoParam#setResultSet} 返回
     *
     * @param quoteDoParam 取价参数
     * @return true 时关闭原始的取价数据集和取价来源数据集
     */
    default boolean doQuote(QuoteDoParam quoteDoParam) {
        return false;
    }
}
