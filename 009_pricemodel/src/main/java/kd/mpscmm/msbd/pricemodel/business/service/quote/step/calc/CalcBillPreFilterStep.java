/*
 * Narrows the quote data set held by quotePolicyParam to the rows that pass the calculation
 * strategy's pre-filter, so later calculation steps see only those rows. The log proxy receives
 * the data set both before and after filtering.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step.calc;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.LogClassEnum;

public class CalcBillPreFilterStep extends CalcStep {

    private static final Log logger = LogFactory.getLog(CalcBillPreFilterStep.class);

    public CalcBillPreFilterStep() {
    }

    @Override
    public void excute(QuotePolicyParam quotePolicyParam, QuoteCalcInfo quoteCalcInfo, QuoteLogProxy logProxy) {
        // Receives the unfiltered data set, tagged with the strategy id and the
        // calculation-strategy log class.
        logProxy.missSchemeCache(quotePolicyParam.getQuoteDataSet(),
                quoteCalcInfo.getId(), quotePolicyParam.getQccInfo(), LogClassEnum.CALSTRATEGE);
        // 获取计算策略前置单据过滤条件
        MainEntityType headType = EntityMetadataCache.getDataEntityType(quoteCalcInfo.getQuoteType());
        QFilter totalFilter = quoteCalcInfo.getQuotePreFilter();
        List<QFilter> conditionFilters = quoteCalcInfo.getQuotePreFilters();
        // The list only decides whether to filter at all; with an empty list the data set passes
        // through unchanged. The expression itself comes from totalFilter, adapted to the field
        // types of the quote entity's metadata.
        if (conditionFilters.size() > 0) {
            String conditionStr = PriceHelper.dataTypeAdapte(totalFilter, headType);
            DataSet quoteDataSet = quotePolicyParam.getQuoteDataSet();
            quoteDataSet = quoteDataSet.filter(conditionStr);
            // DataSet.filter returns a new data set, so it must be stored back for later steps to
            // use it.
            quotePolicyParam.setQuoteDataSet(quoteDataSet);
        }
        logProxy.missPriceCache(quotePolicyParam.getQuoteDataSet(), quoteCalcInfo.getId(),
                quotePolicyParam.getQccInfo(), LogClassEnum.CALSTRATEGE);
    }

}
