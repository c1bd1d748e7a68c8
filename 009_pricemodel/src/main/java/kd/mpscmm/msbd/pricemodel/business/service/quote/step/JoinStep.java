/*
 * Inner-joins the quote data set with the quote source data set on every EQUALS condition of the
 * scheme. It then keeps all columns of both sides and stores the finished join as the result set,
 * which FilterStep narrows with the remaining non-equality conditions.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.common.enums.OperatorEnum;

public class JoinStep extends QuoteStep {
    public void excute(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo, QuoteLogProxy logProxy) {
        JoinDataSet priceResultSet = quotePolicyParam.getQuoteDataSet().join(quotePolicyParam.getQuoteSourceDataSet(), JoinType.INNER);
        JoinHint hint = new JoinHint();
        // The same hint, with null-as-zero set, is attached to every equality condition below.
        hint.setNullAsZero(true);

        for(int i = 0; i < quoteSchemeInfo.getOperators().size(); ++i) {
            String operator = quoteSchemeInfo.getOperators().get(i);
            if (OperatorEnum.EQUALS.getValue().equals(operator)) {
                try {
                    // Each EQUALS index adds one key pair, quote alias on the left and source
                    // alias on the right, so two EQUALS entries give a two-column join key.
                    priceResultSet = priceResultSet.on(quoteSchemeInfo.getQuoteAlias().get(i),
                            quoteSchemeInfo.getQuoteSourceAlias().get(i)).hint(hint);
                } catch (AlgoException e) {
                    String message = ResManager.loadKDString("取价方案“%1$s”的取价条件字段类型不匹配，错误的取价条件字段是“%2$s”。",
                            "JoinStep_0", "mpscmm-msbd-pricemodel", new Object[0]);
                    message = String.format(message, quoteSchemeInfo.getName(), quoteSchemeInfo.getQuoteDimensionsDes().get(i));
                    throw new KDBizException(message);
                }
            }
        }

        // The selectors list every field name from each side's row meta, so the result carries all
        // quote columns followed by all source columns.
        Field[] fields = quotePolicyParam.getQuoteDataSet().getRowMeta().getFields();
        List<String> leftSelector = new ArrayList(fields.length);
        Field[] fieldArray;
        int length = (fieldArray = fields).length;

        int index;
        Field f;
        for(index = 0; index < length; ++index) {
            f = fieldArray[index];
            leftSelector.add(f.getName());
        }

        fields = quotePolicyParam.getQuoteSourceDataSet().getRowMeta().getFields();
        List<String> rightSelector = new ArrayList(fields.length);
        length = (fieldArray = fields).length;

        for(index = 0; index < length; ++index) {
            f = fieldArray[index];
            rightSelector.add(f.getName());
        }

        quotePolicyParam.setResultSet(priceResultSet.select(leftSelector.toArray(new String[0]),
                rightSelector.toArray(new String[0])).finish());
    }
}
