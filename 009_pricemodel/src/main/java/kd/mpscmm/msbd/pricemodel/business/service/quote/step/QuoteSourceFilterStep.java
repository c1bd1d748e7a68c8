/*
 * Queries the price source entity for the rows a quote scheme can take prices from and stores them
 * as the quote source dataset. The select list pairs each merged source field with its alias and
 * adds optional bill number and entry sequence columns. The filter joins the scheme's source
 * filter with IN filters built from values already in the quote dataset. The query runs in a new
 * transaction, and afterwards columns are added so that quotesrcbill, quotesrcno and quotesrcseq
 * are always present. Any failure becomes a business exception, and the message depends on whether
 * a dataset was obtained.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceSourceKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.common.enums.OperatorEnum;

public class QuoteSourceFilterStep extends QuoteStep {

    private static final Log logger = LogFactory.getLog(QuoteSourceFilterStep.class);


    @Override
    public void excute(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo, QuoteLogProxy logProxy) {
        logger.info("quote into this QuoteSourceFilterStep  path:");
        // 1 取价来源数据集获取

        //取价方案的源单取价字段
        List<String> allSourceSelecties = quoteSchemeInfo.mergeQuoteSourceFields();

        //取价方案的源单取价字段名称
        List<String> allAliasSelecties = quoteSchemeInfo.mergeQuoteSourceAlias();

        // Each entry becomes "field alias", so source field f with alias a is selected as "f a".
        // Both merged lists are read at the same index and must be the same length.
        for (int i = 0; i < allSourceSelecties.size(); i++) {
            allSourceSelecties.set(i, new StringBuffer(allSourceSelecties.get(i))
                    .append(new StringBuffer(" ")).append(new StringBuffer(allAliasSelecties.get(i))).toString());
        }
        PriceSourceKeyInfo quoteSrcKeyInfo = quoteSchemeInfo.getPriceSourceKeyInfo();
        List<String> allSrcSelecties = new ArrayList<>();
        // Key columns are selected only when the source key info names them. Any that are missing
        // are added later as null fields.
        if (StringUtils.isNotEmpty(quoteSrcKeyInfo.getBILLNO())) {
            allSrcSelecties.add(new StringBuilder(quoteSrcKeyInfo.getBILLNO()).append(" ").
                    append("quotesrcno").toString());
        }
        if (StringUtils.isNotEmpty(quoteSrcKeyInfo.getBILLENTRY_SEQ())) {
            allSrcSelecties.add(new StringBuilder(quoteSrcKeyInfo.getBILLENTRY_SEQ()).append(" ").
                    append("quotesrcseq").toString());
        }
        allSourceSelecties.addAll(allSrcSelecties);

        DataSet quoteSrcDataSet = null;
        try {
            if (quoteSchemeInfo.getQuoteSrcFilter() != null && logger.isInfoEnabled()) {
                logger.info(new StringBuilder("quotesrcfilter=======").append(quoteSchemeInfo.
                        getQuoteSrcFilter()).toString());
            }
            //提前从源数据集中理出取价来源中的关联字段值，组成filter
            QFilter qConditionFilter = getLimitFilter(quotePolicyParam, quoteSchemeInfo);
            // The query runs in a new transaction. An exception marks it for rollback and is
            // rethrown, and the finally block calls commit in either case.
            try (TXHandle h = TX.requiresNew(this.getClass().getName())) {
                try {
                    // When the scheme filter equals 1=1, the query result is used directly.
                    // Otherwise it is copied and the queried set is closed by try-with-resources.
                    if ((QFilter.of("1=1").equals(quoteSchemeInfo.getQuoteSrcFilter()))) {
                        logger.info("quote into this QuoteSourceFilterStep  path 1");
                        quoteSrcDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), quoteSchemeInfo.getQuoteSrcType(),
                                String.join(",", allSourceSelecties), new QFilter[]{qConditionFilter,
                                        quoteSchemeInfo.getQuoteSrcFilter()},
                                null);

                    } else {
                        //有来源过滤条件时复制一份查询结果数据集
                        try (DataSet offlineDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), quoteSchemeInfo.getQuoteSrcType(),
                                String.join(",", allSourceSelecties), new QFilter[]{qConditionFilter,
                                        quoteSchemeInfo.getQuoteSrcFilter()},
                                null)) {
                            logger.info("quote into this QuoteSourceFilterStep  path 2");
                            quoteSrcDataSet = offlineDataSet.copy();
                        }
                    }
                } catch (Exception e) {
                    logger.info("quote into this QuoteSourceFilterStep  exception");
                    h.markRollback();
                    throw e;
                } finally {
                    h.commit();
                }
            }
            // For source type T the added expression is 'T', a string literal, so every row
            // carries the source entity name in quotesrcbill.
            quoteSrcDataSet = quoteSrcDataSet
                    .addField(new StringBuilder("'").append(quoteSchemeInfo.getQuoteSrcType()).append("'").toString(),
                            "quotesrcbill");
            // Null placeholders keep quotesrcno and quotesrcseq in the row meta even when the key
            // info leaves them unset.
            if (StringUtils.isEmpty(quoteSrcKeyInfo.getBILLNO())) {
                quoteSrcDataSet = quoteSrcDataSet.addNullField("quotesrcno");
            }
            if (StringUtils.isEmpty(quoteSrcKeyInfo.getBILLENTRY_SEQ())) {
                quoteSrcDataSet = quoteSrcDataSet.addNullField("quotesrcseq");
            }
        } catch (Throwable exception) {
            if (quoteSrcDataSet == null) {
                logger.info("quote into this QuoteSourceFilterStep  exception x");
                String message = ResManager.loadKDString("查询取价来源单据时出现异常，取价方案“%1$s”的字段映射分录的价格来源字段和取价单据字段可能存在字段类型不匹配或价格来源单据的元数据字段可能发生了变更。",
                        "QuoteSourceFilterStep_0", "mpscmm-msbd-pricemodel");
                message = String.format(message, quoteSchemeInfo.getName());
                throw new KDBizException(message);
            }
            // A dataset obtained before the failure is closed first. If closing also fails, that
            // error is attached as suppressed and the generic message is thrown.
            try {
                quoteSrcDataSet.close();
            } catch (Throwable closeException) {
                logger.info("quote into this QuoteSourceFilterStep  exception y");
                exception.addSuppressed(closeException);
                String message = ResManager.loadKDString("查询取价来源单据时出现异常。",
                        "QuoteSourceFilterStep_1", "mpscmm-msbd-pricemodel");
                throw new KDBizException(message);
            }
            String message = ResManager.loadKDString("查询取价来源单据时出现异常。",
                    "QuoteSourceFilterStep_1", "mpscmm-msbd-pricemodel");
            throw new KDBizException(message);
        }

        logger.info("quote output this QuoteSourceFilterStep  path:");
        //将取价来源数据集放到取价参数中
        quotePolicyParam.setQuoteSourceDataSet(quoteSrcDataSet);
    }


    /**
     * These are fragments matched by substring against the quote aliases. The method is protected,
     * so a subclass may supply its own list.
     */
    protected List<String> getLimitFields() {
        return Arrays.asList("org", "billno", "material", "customer", "supplier", "cpnn");
    }

    private QFilter getLimitFilter(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo) {
        List<String> limitFields = getLimitFields();
        //相等条件值字段
        List<String> valueFields = new ArrayList<>(quoteSchemeInfo.getOperators().size());
        //相等条件源头字段
        List<String> conditonFields = new ArrayList<>(quoteSchemeInfo.getOperators().size());

        // Collects only equality conditions whose quote alias contains a limit fragment and whose
        // source dimension is non-empty. An alias that contains two fragments, such as both org
        // and material, is collected once per fragment.
        for (int i = 0; i < quoteSchemeInfo.getOperators().size(); i++) {

            //过滤出等号的条件，一般是取价条件和取价来源过滤条件用等号链接
            String operator = quoteSchemeInfo.getOperators().get(i);
            if (OperatorEnum.EQUALS.getValue().equals(operator)) {
                for (String limitField : limitFields) {
                    if (quoteSchemeInfo.getQuoteAlias().get(i).contains(limitField)) {
                        //只收集取价来源维度字段非空的条件
                        if (StringUtils.isNotEmpty(quoteSchemeInfo.getQuoteSourceDimensions().get(i))) {
                            valueFields.add(quoteSchemeInfo.getQuoteAlias().get(i));
                            conditonFields.add(quoteSchemeInfo.getQuoteSourceDimensions().get(i));
                        }
                    }
                }
            }
        }

        List<Set<Object>> valuesSet = new ArrayList<>(valueFields.size());
        valueFields.forEach(valueField -> valuesSet.add(new HashSet<>()));

        // Distinct values for each collected field are gathered from a copy of the quote dataset
        // into one HashSet per field, at the same index. Null values are kept as entries.
        try (DataSet conditionSet = quotePolicyParam.getQuoteDataSet().copy()) {
            for (Row conditonRow : conditionSet) {
                for (int i = 0; i < valueFields.size(); i++) {
                    Object value = conditonRow.get(valueFields.get(i));
                    valuesSet.get(i).add(value);
                }
            }
        }
        // Starting from 1=1 keeps the result a valid filter even when nothing was collected.
        QFilter qConditionFilter = QFilter.of("1=1");
        for (int i = 0; i < conditonFields.size(); i++) {
            //值不超过2000个时，新增到过滤条件中
            if (valuesSet.get(i).size() <= 2000) {
                qConditionFilter.and(new QFilter(conditonFields.get(i), "in", valuesSet.get(i)));
            }
        }
        return qConditionFilter;
    }


}
