/*
 * Runs the scheme-group pricing step of a calculation strategy and collects every group's per-row
 * price into one data set. excute first walks the strategy's scheme groups and calls
 * quoteSchemeGroup only for those whose price source is the scheme value. quoteSchemeGroup wraps
 * the strategy and the group into a one-strategy collection and passes a copy of the quote data
 * set to QuoteSchemeGroupEngine under an inner log proxy. buildGroupResult then reads the
 * getGroupResult map of every group, whatever its price source, using the key from
 * PriceHelper.generateRowKey. It writes the row ID fields plus one BigDecimal column per group
 * number, and that data set is stored as the policy's result set.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step.calc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteSchemeGroupInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.QuoteSchemeGroupEngine;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteInnerLogProxy;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.common.consts.quote.QuoteParamKeyConst;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.PriceSourceEnum;

/**
 * 取价方案组取价步骤
 * <p>
 * 1. 价格来源为取价方案的方案组，按组内取价方案依次取价（QuoteSchemeGroupEngine），结果记入方案组的因子结果；<br/>
 * 2. 将各方案组（含单据字段取价的方案组）的因子结果汇总为数据集：单据行主键 + 每个方案组编码一列价格，作为后续公式计算的输入。
 */
public class CalcSchemeGroupStep extends CalcStep {

    public CalcSchemeGroupStep() {
    }

    @Override
    public void excute(QuotePolicyParam quotePolicyParam, QuoteCalcInfo quoteCalcInfo, QuoteLogProxy logProxy) {
        // Groups with other price sources are not quoted here. Their getGroupResult maps are still
        // read in buildGroupResult, where a missing entry becomes null, or zero for a group that
        // is not required.
        for (QuoteSchemeGroupInfo groupInfo : quoteCalcInfo.getSchemeGroupInfos()) {
            if (PriceSourceEnum.SCHEME.getValue().equals(groupInfo.getPriceSource())) {
                quoteSchemeGroup(quotePolicyParam, quoteCalcInfo, groupInfo, logProxy);
            }
        }
        // The result set is built only after the loop, so every group has been quoted before any
        // column is read.
        quotePolicyParam.setResultSet(buildGroupResult(quotePolicyParam, quoteCalcInfo));
    }

    /**
     * 按方案组内的取价方案取价
     */
    private void quoteSchemeGroup(QuotePolicyParam quotePolicyParam, QuoteCalcInfo quoteCalcInfo,
                                  QuoteSchemeGroupInfo groupInfo, QuoteLogProxy logProxy) {
        DynamicObject quoteStratege = quoteCalcInfo.getQuoteStratege();
        PriceEntityKeyInfo qccInfo = quotePolicyParam.getQccInfo();

        // 方案组作为取价策略下唯一的方案集合
        QuoteStrategeColl groupStrategeColl = new QuoteStrategeColl(quotePolicyParam.getEntityType());
        // Maps the strategy's primary key to this one group, so the engine sees the group as the
        // strategy's only scheme set.
        groupStrategeColl.getSchemeCollMapping().put(quoteStratege.getPkValue(), groupInfo);
        groupStrategeColl.getQuoteStrateges().add(quoteStratege);

        // The engine gets a copy, so the original stays available for later groups and for
        // buildGroupResult.
        QuoteParam quoteParam = new QuoteParam(quotePolicyParam.getQuoteDataSet().copy(),
            quotePolicyParam.getQuoteOrgID(), qccInfo, quotePolicyParam.getEntityType());
        // Caller parameters are copied first and SCHEMEGROUP is put afterwards, so a caller value
        // under that key is replaced by this group.
        quoteParam.getOtherParam().putAll(quotePolicyParam.getOtherParam());
        quoteParam.getOtherParam().put(QuoteParamKeyConst.SCHEMEGROUP, groupInfo);

        // try-with-resources closes the inner log proxy whether pricing succeeds or throws.
        try (QuoteInnerLogProxy innerLogProxy = new QuoteInnerLogProxy(logProxy.isOpen(),
            quotePolicyParam.getQuoteOrgID(), quotePolicyParam.getEntityType(), qccInfo, groupStrategeColl,
            quoteStratege)) {
            innerLogProxy.initLogInfo(quoteCalcInfo, groupInfo, logProxy.isAuto());
            try {
                QuoteSchemeGroupEngine engine = new QuoteSchemeGroupEngine(innerLogProxy);
                engine.startQuote(groupStrategeColl, quoteStratege, quoteParam);
            } catch (RuntimeException e) {
                // Marks the log as cancelled before rethrowing, so the proxy sees the flag when it
                // is closed. The exception still propagates and stops the remaining groups.
                innerLogProxy.setCancle(true);
                throw e;
            }
        }
    }

    /**
     * 汇总各方案组的因子结果：单据行主键 + 每个方案组编码一列价格
     */
    private DataSet buildGroupResult(QuotePolicyParam quotePolicyParam, QuoteCalcInfo quoteCalcInfo) {
        PriceEntityKeyInfo qccInfo = quotePolicyParam.getQccInfo();
        List<String> idFields = qccInfo.getLEFTIDFIELDS();
        List<QuoteSchemeGroupInfo> groupInfos = quoteCalcInfo.getSchemeGroupInfos();

        RowMeta quoteMeta = quotePolicyParam.getQuoteDataSet().getRowMeta();
        // The ID fields come first in LEFTIDFIELDS order, then one column per group in group
        // order. For example, 2 ID fields and 3 groups give 5 columns, with the groups at indexes
        // 2, 3 and 4.
        int columnCount = idFields.size() + groupInfos.size();
        String[] names = new String[columnCount];
        DataType[] types = new DataType[columnCount];
        for (int i = 0; i < idFields.size(); i++) {
            names[i] = idFields.get(i);
            // Each ID column copies its type from the quote data set's meta, so every ID field has
            // to exist there.
            types[i] = quoteMeta.getDataType(quoteMeta.getFieldIndex(idFields.get(i)));
        }
        for (int i = 0; i < groupInfos.size(); i++) {
            String number = groupInfos.get(i).getNumber();
            // Checks the group number against every name already placed: all ID fields and all
            // earlier groups. For example, the group at i = 1 with 2 ID fields is checked against
            // j = 0..2. Any clash throws with the strategy name and the number, so column names
            // stay unique.
            for (int j = 0; j < idFields.size() + i; j++) {
                if (names[j].equals(number)) {
                    throw new KDBizException(String.format(ResManager.loadKDString(
                        "计算策略“%1$s”中存在重复的取价方案组“%2$s”。", "CalcSchemeGroupStep_0",
                        "mpscmm-msbd-pricemodel"), quoteCalcInfo.getName(), number));
                }
            }
            names[idFields.size() + i] = number;
            types[idFields.size() + i] = DataType.BigDecimalType;
        }

        List<Object[]> rows = new ArrayList<>(16);
        // Iterates a copy that this try block closes, leaving the policy's quote data set open.
        try (DataSet quoteDataSet = quotePolicyParam.getQuoteDataSet().copy()) {
            for (Row row : quoteDataSet) {
                // This key is the only link between a row and the group results, so it has to be
                // built the same way those results are keyed.
                String mainKey = PriceHelper.generateRowKey(qccInfo, row);
                Object[] values = new Object[columnCount];
                for (int i = 0; i < idFields.size(); i++) {
                    values[i] = row.get(idFields.get(i));
                }
                for (int i = 0; i < groupInfos.size(); i++) {
                    QuoteSchemeGroupInfo groupInfo = groupInfos.get(i);
                    // A missing key or a non-numeric value yields null here.
                    BigDecimal price = toBigDecimal(groupInfo.getGroupResult().get(mainKey));
                    // 非必须报价的因子未取到价格时按0处理
                    if (price == null && !groupInfo.isRequire()) {
                        price = BigDecimal.ZERO;
                    }
                    // A required group keeps null, so the later formula input shows that price as
                    // missing.
                    values[idFields.size() + i] = price;
                }
                rows.add(values);
            }
        }
        // All rows are buffered in memory and then turned into a new data set named after this
        // class, using the names and types built above.
        return Algo.create(this.getClass().getName()).createDataSet(rows.iterator(), new RowMeta(names, types));
    }

    /**
     * Returns null for null. Returns a BigDecimal unchanged. Builds any other Number from its
     * toString, so a Double 0.1 becomes 0.1 rather than its binary expansion. Trims strings and
     * parses them only when PriceHelper.isNumeric accepts them; an empty or non-numeric string
     * gives null.
     */
    private static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        if (text.isEmpty() || !PriceHelper.isNumeric(text)) {
            return null;
        }
        return new BigDecimal(text);
    }
}
