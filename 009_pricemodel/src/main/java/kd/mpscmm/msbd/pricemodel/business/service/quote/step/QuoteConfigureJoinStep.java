/*
 * Left-joins the quote dataset to the quote source dataset and stores the joined rows on the
 * parameter as the result set. Each equality operator turns quote alias i and source alias i into
 * a join key. Each configure source alias then joins on the left-side featureexpand or
 * featurevalue field, chosen by the source column type. A type error on any key is rethrown as a
 * business exception that names the scheme.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.common.enums.OperatorEnum;

public class QuoteConfigureJoinStep extends QuoteStep {

    private static final Log logger = LogFactory.getLog(QuoteConfigureJoinStep.class);


    @Override
    public void excute(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo, QuoteLogProxy logProxy) {

        // 1 主数据集和取价来源数据集链接
        JoinDataSet priceResultSet = quotePolicyParam.getQuoteDataSet().join(quotePolicyParam.getQuoteSourceDataSet(), JoinType.LEFT);

        // Null-as-zero is turned on for this hint. The hint is chained only onto the equality keys
        // in the first loop, not onto the configure keys.
        JoinHint hint = new JoinHint();
        hint.setNullAsZero(true);
        //条件字段链接
        for (int i = 0; i < quoteSchemeInfo.getOperators().size(); i++) {

            //过滤出等号的条件，一般是取价条件和取价来源过滤条件用等号链接
            String operator = quoteSchemeInfo.getOperators().get(i);
            // Operators, quote aliases, source aliases and dimension descriptions are all read at
            // the same index i, so they must line up position by position. Non-equal operators add
            // no join key here.
            if (OperatorEnum.EQUALS.getValue().equals(operator)) {
                try {
                    //2个DataSet根据FieldAlias做左连接的关联条件
                    priceResultSet = priceResultSet.on(quoteSchemeInfo.getQuoteAlias().get(i), quoteSchemeInfo.getQuoteSourceAlias().get(i)).hint(hint);
                } catch (AlgoException e) {
                    // A type clash between the paired fields comes out of on() as an
                    // AlgoException. It is reported with the scheme name and the i-th dimension
                    // description.
                    String message = ResManager.loadKDString("取价方案“%1$s”的取价条件字段类型不匹配，错误的取价条件字段是“%2$s”。",
                            "JoinStep_0", "mpscmm-msbd-pricemodel");
                    message = String.format(message,
                            quoteSchemeInfo.getName(),
                            quoteSchemeInfo.getQuoteDimensionsDes().get(i));
                    throw new KDBizException(message);
                }
            }
        }
        //选配条件字段链接：长整型字段关联featureexpand，字符串字段关联featurevalue
        RowMeta sourceRowMeta = quotePolicyParam.getQuoteSourceDataSet().getRowMeta();
        for (int i = 0; i < quoteSchemeInfo.getConfigureSourceAlias().size(); i++) {
            String ConfigureSourceAlias = quoteSchemeInfo.getConfigureSourceAlias().get(i);
            int index = sourceRowMeta.getFieldIndex(ConfigureSourceAlias);
            // The column type comes from the source row meta, so the choice of left field depends
            // on how the source column is typed.
            DataType configureDataType = sourceRowMeta.getDataType(index);
            try {
                // A Long column joins on featureexpand and a String column on featurevalue. Any
                // other type adds no condition for that alias.
                if (configureDataType instanceof LongType) {
                    priceResultSet = priceResultSet.on("featureexpand", ConfigureSourceAlias);
                } else if (configureDataType instanceof StringType) {
                    priceResultSet = priceResultSet.on("featurevalue", ConfigureSourceAlias);
                }
            } catch (AlgoException e) {
                String message = ResManager.loadKDString("取价方案“%1$s”取价条件映射分录的选配映射行的字段类型错误，" +
                                "错误的取价条件字段是“%2$s”。",
                        "QuoteConfigureJoinStep_0", "mpscmm-msbd-pricemodel");
                message = String.format(message,
                        quoteSchemeInfo.getName(),
                        quoteSchemeInfo.getQuoteDimensionsDes().get(i));
                throw new KDBizException(message);
            }
        }

        // Every column of both inputs is kept. Left names come from the quote row meta and right
        // names from the source row meta, each in declared order, and finish() produces the stored
        // result set.
        Field[] quoteFields = quotePolicyParam.getQuoteDataSet().getRowMeta().getFields();
        List<String> leftSelector = new ArrayList<>(quoteFields.length);
        for (Field f : quoteFields) leftSelector.add(f.getName());

        Field[] quoteSourceFields = quotePolicyParam.getQuoteSourceDataSet().getRowMeta().getFields();
        List<String> rightSelector = new ArrayList<>(quoteSourceFields.length);
        for (Field f : quoteSourceFields) rightSelector.add(f.getName());

        //将取价结果数据集放到取价参数中
        quotePolicyParam.setResultSet(priceResultSet.select(leftSelector.toArray(new String[0]), rightSelector.toArray(new String[0])).finish());
    }
}
