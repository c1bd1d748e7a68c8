/*
 * When the scheme is org-divided, narrows its price source filter to the quoting organization by
 * ANDing an equality on the source entity's main organization field onto the existing filter.
 * Schemes that are not org-divided, and entities without a main organization, leave the filter
 * unchanged.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;

public class QuoteSourceOrgFilterStep extends QuoteStep {

    @Override
    public void excute(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo, QuoteLogProxy logProxy) {
        MainEntityType headType = EntityMetadataCache.getDataEntityType(quoteSchemeInfo.getQuoteSrcType());

        //如果不统一组织，提前加上组织过滤条件
        if (quoteSchemeInfo.isOrgDivide() == false) return;

        //按取价来源单据的主组织过滤
        String orgProperty = headType.getMainOrg();
        if (StringUtils.isNotEmpty(orgProperty)) {
            QFilter orgIdFilter = new QFilter(orgProperty, "=", quotePolicyParam.getQuoteOrgID());
            // The scheme's filter is replaced in place. The source filter step later reads it for
            // its query.
            quoteSchemeInfo.setQuoteSrcFilter(orgIdFilter.and(quoteSchemeInfo.getQuoteSrcFilter()));
            return;
        }
    }
}
