/*
 * Passes the quote dataset and scheme to the quote extension and, when any extension responds,
 * uses its returned dataset as the quote result. The returned set is checked for the row key
 * fields and the termination field, then labelled with the processed-dataset price source. It is
 * cut down to rows that carry a termination value and fed to the log proxy caches before being
 * stored. If any response is true, the original quote and source datasets are closed. With no
 * responses, nothing on the parameter changes.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteExtHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteLogHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.common.consts.log.QuoteLogConst;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.LogClassEnum;
import kd.sdk.mpscmm.msbd.expoint.quote.QuoteDoParam;

public class QuoteProcessExtStep extends QuoteStep {

    private static final Log logger = LogFactory.getLog(QuoteProcessExtStep.class);

    @Override
    public void excute(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo, QuoteLogProxy logProxy) {

        //调用取价服务拓展
        QuoteDoParam extParam = new QuoteDoParam(quotePolicyParam.getQuoteDataSet(), quoteSchemeInfo.getQuoteScheme());

        //关联主键和必须包含结束标记
        List<String> resultMustFields = new ArrayList<>(quotePolicyParam.getQccInfo().getLEFTIDFIELDS().size() + 1);
        // The required fields are the left id fields plus the termination field, so two id fields
        // give three required names.
        resultMustFields.addAll(quotePolicyParam.getQccInfo().getLEFTIDFIELDS());

        String terminateField = PriceHelper.getLeftName(quoteSchemeInfo.getTerminationSignX());
        resultMustFields.add(terminateField);
        extParam.setRowKeyFields(quotePolicyParam.getQccInfo().getLEFTIDFIELDS());
        extParam.setTerminateField(terminateField);
        extParam.setPriceSourceFields(Arrays.asList(QuoteLogConst.getQuotelogSearchfields()));
        // An empty result list skips all the handling below and leaves the parameter's result set
        // untouched.
        List<Boolean> results = QuoteExtHelper.callDoQuote(extParam);

        boolean isRequireClose = false;
        if (results.size() > 0) {
            //开始获取点位返回结果
            if (extParam.getResultSet() == null) {
                String message = ResManager.loadKDString("调用取价服务拓展场景返回结果数据集结果为空，不符合拓展约定,拓展场景编码为“%1$s”," +
                                "拓展方法为“%2$s”,取价方案为“%3$s”。",
                        "QuoteProcessExtStep_0", "mpscmm-msbd-pricemodel");
                message = String.format(message,
                        "MPSCMM_MSBD_QUOTE",
                        "isReplaceQuoteProcess", quoteSchemeInfo.getName());
                throw new KDBizException(message);
            }
            // Fields are checked in order and the first missing one throws. The message lists all
            // required fields joined by commas, not only the missing one.
            resultMustFields.forEach(resultMustField -> {
                DataSet resultSet = extParam.getResultSet();
                if (!DataSetHelper.isIncludeField(resultMustField, resultSet)) {
                    String resultMustFieldStr = String.join(",", resultMustFields);
                    String message = ResManager.loadKDString("调用取价服务拓展场景返回结果数据集字段不符合拓展约定,应该包括如下字段：“%1$s”,拓展场景编码为“%2$s”,拓展方法为“%3$s”,场景取价方案为“%4$s”。",
                            "QuoteProcessExtStep_1", "mpscmm-msbd-pricemodel");
                    message = String.format(message, resultMustFieldStr,
                            "MPSCMM_MSBD_QUOTE",
                            "isReplaceQuoteProcess", quoteSchemeInfo.getName());
                    throw new KDBizException(message);
                }
            });
            DataSet resultSet = extParam.getResultSet();

            //补全取价来源字段数据，价格数据来源为“加工数据集”
            String priceSourceMessage = ResManager.loadKDString("加工数据集", "QuoteProcessExtStep_2", "mpscmm-msbd-pricemodel");
            resultSet = QuoteLogHelper.completePriceSourceField(
                    quoteSchemeInfo.getQuoteSrcType(),
                    resultSet,
                    priceSourceMessage);

            //过滤出有结束标记的记录作为取价结果数据集
            String filterStr_r = new StringBuffer(terminateField).append(" ").append("is not null").toString();
            // For a termination field t the filter reads "t is not null", so rows the extension
            // left without a termination value are dropped from the result.
            resultSet = resultSet.where(filterStr_r);
            // The caches get a copy, which is closed when this block ends, while the filtered set
            // itself is what gets stored on the parameter.
            try (DataSet logDataSet = resultSet.copy()) {
                //将开始满足取价方案的原数据放入全取价缓存
                logProxy.addMatchAllPriceCache(quoteSchemeInfo.getId(), logDataSet, false, LogClassEnum.QUOTESCHEME);

                //添加命中来源单的缓存
                logProxy.addShootSourceCache(logDataSet);

                //放入命中缓存
                logProxy.shootPriceCache(logDataSet, quoteSchemeInfo.getId(), quotePolicyParam.getQccInfo(),
                        LogClassEnum.QUOTESCHEME);
            }
            //将取价结果数据集放到取价参数中
            quotePolicyParam.setResultSet(resultSet);

            //任一拓展返回true时，关闭原始的取价数据集和取价来源数据集
            for (boolean flag : results) {
                // One true among the responses is enough to close both original datasets.
                if (flag) {
                    isRequireClose = true;
                    break;
                }
            }
            if (isRequireClose) {
                try {
                    if (quotePolicyParam.getQuoteDataSet() != null) {
                        quotePolicyParam.getQuoteDataSet().close();
                    }
                    if (quotePolicyParam.getQuoteSourceDataSet() != null) {
                        quotePolicyParam.getQuoteSourceDataSet().close();
                    }
                } catch (Throwable ex) {
                    // Close failures are only logged, so the stored result set still reaches the
                    // caller.
                    logger.info("QuoteDataSet close occur exception");
                }
            }
        }
    }

}
