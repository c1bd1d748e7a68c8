/*
 * Fills in the results of scheme groups whose price source is a bill field. For each row of the
 * quote data set it reads the group's aliased field and stores it in the group's result map under
 * the row key from PriceHelper.generateRowKey. It then copies those results into a per-group log
 * proxy, which is closed when the group is done.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step.calc;

import java.math.BigDecimal;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteSchemeGroupInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteSchemeGrpLogProxy;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.PriceSourceEnum;

public class CalcGetBillFieldStep extends CalcStep {

    private static final Log logger = LogFactory.getLog(CalcGetBillFieldStep.class);

    public CalcGetBillFieldStep() {
    }

    /**
     *  获取单据字段步骤
     * @param quotePolicyParam 报价入参
     * @param quoteCalcInfo 计算策略信息
     * @param logProxy 日志代理
     */
    @Override
    public void excute(QuotePolicyParam quotePolicyParam, QuoteCalcInfo quoteCalcInfo, QuoteLogProxy logProxy) {
        quoteCalcInfo.getSchemeGroupInfos().forEach(quoteSchemeGroupInfo -> {
            if (PriceSourceEnum.BILLFIELD.getValue().equals(quoteSchemeGroupInfo.getPriceSource())){

                try(QuoteSchemeGrpLogProxy schemeGroupLogProxy = new QuoteSchemeGrpLogProxy(logProxy.isOpen(),
                        quotePolicyParam.getQuoteOrgID(), quotePolicyParam.getEntityType(), quoteCalcInfo,
                        quoteSchemeGroupInfo, logProxy.isAuto())){

                    // Iterating a copy leaves the data set in quotePolicyParam available to later
                    // steps; the copy is closed when this block ends.
                    try(DataSet quoteDataSet = quotePolicyParam.getQuoteDataSet().copy()){
                        // 循环价格对象集合,获取每行价格
                        for(Row row : quoteDataSet){
                            String mainKey = PriceHelper.generateRowKey(quotePolicyParam.getQccInfo(), row);

                            Object value = row.get(quoteSchemeGroupInfo.getQuoteFieldSignAlias());
                            // 如果是非必填，且=null，则赋值0
                            if (!quoteSchemeGroupInfo.isRequire() && value == null) {
                                value = BigDecimal.ZERO;
                            }
                            quoteSchemeGroupInfo.getGroupResult().put(mainKey, value);
                        }

                        schemeGroupLogProxy.getGroupResult().putAll(quoteSchemeGroupInfo.getGroupResult());
                    } catch (KDBizException ex) {
                        // The group log is marked cancelled before the outer try-with-resources
                        // closes it, and the exception is then rethrown unchanged.
                        schemeGroupLogProxy.setCancle(true);
                        throw ex;
                    } catch (Exception ex) {
                        schemeGroupLogProxy.setCancle(true);
                        throw ex;
                    }
                }
            }
        });
    }

}
