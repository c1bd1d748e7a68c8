/*
 * Restricts a quote to eligible product lines before pricing runs: preQuote takes the quote
 * scheme, or failing that the calculation strategy, and reads the bill type it targets. For six
 * listed bill types it ANDs a product-type condition into the shared quote pre-filter and records
 * a log description for it. Any other bill type passes through unchanged. The boolean result only
 * reports whether a scheme or strategy was supplied.
 */
package kd.mpscmm.msbd.pricemodel.business.bizextplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.common.enums.PriceModelEnum;
import kd.sdk.mpscmm.msbd.expoint.quote.IQuoteCasePlugin;
import kd.sdk.mpscmm.msbd.expoint.quote.QuoteFilterParam;

/**
 * <p>描述：默认取价业务插件</p>
 * <p>转折逻辑：<br/>
 * 1.正常取：校验物料明细上的数据产品类型为：标准商品，套件父项商品，套件子项商品
 */
public class QuoteDefaultExt implements IQuoteCasePlugin {

    @Override
    public boolean preQuote(QuoteFilterParam quoteFilterParam) {
        DynamicObject quoteObj = null;
        // The quote scheme takes precedence; the calculation strategy is used only when no scheme
        // is set.
        if (quoteFilterParam.getQuoteScheme() != null) {
            quoteObj = quoteFilterParam.getQuoteScheme();
        } else if (quoteFilterParam.getCalcStratege() != null) {
            quoteObj = quoteFilterParam.getCalcStratege();
        }
        if (quoteObj != null) {
            // 增加业务校验制定的字段和值
            DynamicObject quoteBill = quoteObj.getDynamicObject("quoteentity");
            if (quoteBill != null) {
                String number = quoteBill.getString("number");
                // Only these six bill type numbers get the filter. Any other number, or a null
                // one, skips it, but preQuote still returns true.
                if ("sm_salorder".equals(number) || "sm_delivernotice".equals(number) || "sm_quotationbill".equals(number)
                        || "sm_xsalorder".equals(number) || "sm_xssalorder".equals(number) || "sm_returnapply".equals(number)) {
                    // 1.标准商品
                    QFilter productTypeFilter = new QFilter("billentry.producttype", "=", "standard");
                    // 2.套件父项商品，并且成交定价价格体系明细行定价方式为“父项定价”
                    QFilter parentProductTypeFilter = new QFilter("billentry.producttype", "=", "kitparent");
                    parentProductTypeFilter.and(new QFilter("billentry.pricemodel", "=", PriceModelEnum.PARENT.getValue()));
                    // 3.套件子项商品，并且成交定价价格体系明细行定价方式为“子项定价”
                    QFilter childProductTypeFilter = new QFilter("billentry.producttype", "=", "kitchild");
                    childProductTypeFilter.and(new QFilter("billentry.pricemodel", "=", PriceModelEnum.CHILD.getValue()));
                    // The combined condition is standard OR (kitparent AND parent pricing model)
                    // OR (kitchild AND child pricing model), so kit lines qualify only when their
                    // pricing model matches their role.
                    productTypeFilter.or(parentProductTypeFilter);
                    productTypeFilter.or(childProductTypeFilter);
                    // 设置为公共条件
                    quoteFilterParam.getQuotePreFilter().and(productTypeFilter);
                    // 设置记录日志的内置过滤条件描述
                    String preSetCondition = String.format(ResManager.loadKDString("套件业务内置过滤条件", "QuoteDefaultExt_0", "mpscmm-msbd-pricemodel", new Object[0]));
                    quoteFilterParam.setQuotePreFilterDesc(preSetCondition);
                }
            }
            return true;
        }
        // Neither a scheme nor a strategy was supplied, so no filter is added.
        return false;
    }
}
