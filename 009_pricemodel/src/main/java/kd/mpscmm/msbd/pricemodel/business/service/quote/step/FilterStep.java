/*
 * Applies a quote scheme's non-equality conditions to the result set that JoinStep stores. For
 * each index whose operator is not EQUALS, it builds "sourceAlias <symbol>quoteAlias" from the
 * operator and alias lists, which run in parallel by index. It joins these conditions with AND and
 * filters the set. EQUALS conditions are left to JoinStep. If no other conditions remain, the
 * result set is stored back unchanged.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.common.enums.OperatorEnum;

public class FilterStep extends QuoteStep {
    public void excute(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo, QuoteLogProxy logProxy) {
        DataSet result = quotePolicyParam.getResultSet();
        List<String> conditions = new ArrayList();

        for(int i = 0; i < quoteSchemeInfo.getOperators().size(); ++i) {
            String operator = quoteSchemeInfo.getOperators().get(i);
            if (!OperatorEnum.EQUALS.getValue().equals(operator)) {
                conditions.add(new StringBuffer(quoteSchemeInfo.getQuoteSourceAlias().get(i))
                        .append(" ")
                        .append(OperatorEnum.getProptery(operator))
                        .append(quoteSchemeInfo.getQuoteAlias().get(i))
                        .toString());
            }
        }

        if (conditions.size() > 0) {
            String conditionStr = String.join(" AND ", conditions);
            result = result.filter(conditionStr);
        }

        quotePolicyParam.setResultSet(result);
    }
}
