/*
 * Narrows a quote result set so that each key, made of the left ID fields, keeps one price row,
 * then maps the scheme's source result columns to their result aliases and appends the quote log
 * fields. When the scheme has sort fields, rows are ordered by the keys and then the sort fields,
 * and getTopRows keeps the first value of each field per key. Otherwise, any key with more than
 * one candidate row is dropped through an inner join with the keys whose count is 1. Both paths
 * end in buildResult and store the outcome back on quotePolicyParam. The log proxy receives the
 * candidate rows and the hit rows, and, in the unsorted path with logging open, the keys that had
 * several prices.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.common.consts.log.QuoteLogConst;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.LogClassEnum;

public class QuoteCollectStep extends QuoteStep {

    private static final Log log = LogFactory.getLog(QuoteCollectStep.class);

    public QuoteCollectStep() {
    }

    @Override
    public void excute(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo,
        QuoteLogProxy logProxy) {
        DataSet result = quotePolicyParam.getResultSet();
        final List<String> sorter = new ArrayList<>();
        // Sort aliases and sort orders are paired by index, so getSortOrders needs at least as
        // many entries as getSortSignAlias; for example, alias "price" with order "desc" becomes
        // "price desc".
        if(quoteSchemeInfo.getSortSignAlias().size() > 0) {
            for(int i=0;i<quoteSchemeInfo.getSortSignAlias().size();i++) {
                String sign = quoteSchemeInfo.getSortSignAlias().get(i);
                sorter.add(new StringBuffer(sign).append(" ").append(quoteSchemeInfo.getSortOrders().get(i)).toString());
            }
        }
        if(sorter.size() > 0) {
            List<String> newSorter = new ArrayList<>();
            // The key fields come first so that each key's rows are adjacent and the sort fields
            // only order rows within a key; getTopRows depends on this order to pick the first
            // row.
            newSorter.addAll(quotePolicyParam.getQccInfo().getLEFTIDFIELDS());
            newSorter.addAll(sorter);
            result = result.orderBy(newSorter.toArray(new String[0]));
            // Records every candidate row before the reduction to one row per key.
            logProxy.addMatchAllPriceCache(quoteSchemeInfo.getId(), result, true, LogClassEnum.QUOTESCHEME);
            result = this.getTopRows(quotePolicyParam, quoteSchemeInfo, result);
            result = this.buildResult(quotePolicyParam, quoteSchemeInfo, result, logProxy);
            logProxy.shootPriceCache(result, quoteSchemeInfo.getId(), quotePolicyParam.getQccInfo(), LogClassEnum.QUOTESCHEME);
            quotePolicyParam.setResultSet(result);
        } else {
            List<String> props = quotePolicyParam.getQccInfo().getLEFTIDFIELDS();
            DataSet singleValueSet;
            // With logging open, resultG is read twice, once for single-price keys and once for
            // multi-price keys, so it is copied before the first filter; result itself is copied
            // because the join below still needs it.
            if (logProxy.isOpen()) {
                logProxy.addMatchAllPriceCache(quoteSchemeInfo.getId(), result, true, LogClassEnum.QUOTESCHEME);

                // 按标识字段分组计数，仅唯一取价（计数为1）的记录参与结果，并记录日志。
                DataSet resultG =
                    result.copy().groupBy(props.toArray(new String[props.size()])).count().finish();

                // Example: key A has one candidate row and key B has two; only A remains here, so
                // B's rows are dropped from the result by the inner join, and in this branch B is
                // reported as a multi-price key.
                singleValueSet = resultG.copy().where("count = 1 ")
                    .select(props.toArray(new String[props.size()]));

                logProxy.shootPriceCache(singleValueSet, quoteSchemeInfo.getId(), quotePolicyParam.getQccInfo(), LogClassEnum.QUOTESCHEME);

                // try-with-resources closes the multi-price set once the log proxy has consumed
                // it.
                try (DataSet multiValueSet = resultG.where("count > 1 ")
                        .select(props.toArray(new String[props.size()]))) {

                    logProxy.multiPriceSchemeCache(multiValueSet, quoteSchemeInfo.getId(), quotePolicyParam.getQccInfo());
                }
            } else {

                DataSet resultG =
                        result.copy().groupBy(props.toArray(new String[props.size()])).count().finish();

                singleValueSet = resultG.where("count = 1 ")
                        .select(props.toArray(new String[props.size()]));
            }

            JoinHint hint = new JoinHint();
            hint.setNullAsZero(true);
            JoinDataSet resultSet = result.join(singleValueSet, JoinType.INNER).hint(hint);
            for (String key : props) {
                resultSet = resultSet.on(key, key);
            }
            // Only result's own columns are selected from the join, so the count and key columns
            // of singleValueSet do not reach buildResult; the empty array selects nothing from the
            // right side.
            Field[] quoteFields = result.getRowMeta().getFields();
            String[] fields = new String[quoteFields.length];
            for (int i = 0; i < quoteFields.length; i++) {
                fields[i] = quoteFields[i].getName();
            }
            result = resultSet.select(fields, new String[0]).finish();
            result = this.buildResult(quotePolicyParam, quoteSchemeInfo, result, logProxy);

            quotePolicyParam.setResultSet(result);
        }
    }

    protected DataSet buildResult(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo,
                                  DataSet result, QuoteLogProxy logProxy) {
        //验证取价终止字段
        if(StringUtils.isNotEmpty(quoteSchemeInfo.getTerminationSignInit())) {
            // The termination field has to be a column of the current result set; if it is not,
            // the scheme is rejected with its name in the message.
            boolean include = DataSetHelper.isIncludeField(quoteSchemeInfo.getTerminationSignInit(), result);
            if(!include) {
                String message = ResManager.loadKDString("当前取价策略中的取价方案对应的取价终止字段在方案中已经被删除，错误方案是“%s”。", "QuoteCollectStep_0", "mpscmm-msbd-pricemodel", new Object[0]);
                message = String.format(message, quoteSchemeInfo.getName());
                throw new KDBizException(message);
            }
        }

        // The capacity counts the keys, the mapped source fields, the log fields and one spare
        // slot.
        List<String> selector = new ArrayList<>(quotePolicyParam.getQccInfo().getLEFTIDFIELDS().size()
                + quoteSchemeInfo.getQuoteSourceResultAlias().size() + QuoteLogConst.getQuotelogSearchfields().length + 1);
        quotePolicyParam.getQccInfo().getLEFTIDFIELDS().forEach(f -> selector.add(f));

        // 校验重复，如果有重复的，则提示“存在重复配置的取价字段。”
        List<String> dulplicateResultFields = new ArrayList<>(16);
        // The loop runs over the source aliases but checks the result aliases, so the result alias
        // list must be at least as long. Two source fields mapped to the same alias, for example
        // both to "price", would give two columns with one name.
        for(int i=0;i<quoteSchemeInfo.getQuoteSourceResultAlias().size();i++) {
            if(dulplicateResultFields.contains(quoteSchemeInfo.getQuoteResultsAlias().get(i))) {
                String message = ResManager.loadKDString("取价方案“%s”的取价结果映射分录中存在重复配置的取价字段。", "QuoteCollectStep_1", "mpscmm-msbd-pricemodel", new Object[0]);
                message = String.format(message, quoteSchemeInfo.getName());
                // The result set is closed before throwing; if closing fails, the same business
                // message is still thrown.
                try {
                    if(result != null) {
                        result.close();
                    }
                } catch(Throwable e) {
                    throw new KDBizException(message);
                }
                throw new KDBizException(message);
            } else {
                dulplicateResultFields.add(quoteSchemeInfo.getQuoteResultsAlias().get(i));
            }
        }

        // 取价结果与方案结果整合输出结果集。
        for(int i=0;i<quoteSchemeInfo.getQuoteSourceResultAlias().size();i++) {
            // Builds a "source alias" rename, for example "p1 price", so the output column carries
            // the result alias.
            selector.add(new StringBuffer(quoteSchemeInfo.getQuoteSourceResultAlias().get(i)).append(" ").append(new StringBuffer(quoteSchemeInfo.getQuoteResultsAlias().get(i))).toString());
        }

        // 增加本次取价的日志字段
        // 先修改结果集，再添加记录结果集。
        for(String field : QuoteLogConst.getQuotelogSearchfields()) {
            selector.add(field);
        }
        result = result.select(selector.toArray(new String[selector.size()]));
        logProxy.addShootSourceCache(result);

        // The reduction keeps only the keys and the result aliases, which drops the log fields
        // after the log proxy has recorded them; a subclass can return false from needReduce to
        // keep them.
        if(this.needReduce()) {
            List<String> selectorFinal = this.getFinalSelector(quotePolicyParam, quoteSchemeInfo);
            result = result.select(selectorFinal.toArray(new String[selectorFinal.size()]));
        }

        return result;
    }

    /**
     * 按标识字段分组，每组仅取第一条数据
     *
     * @param quotePolicyParam 取价运行时参数信息。
     * @param quoteSchemeInfo 取价方案信息对象。
     * @param result 取价结果信息。
     * @return 每组仅保留第一条数据的结果集。
     */
    private DataSet getTopRows(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo, DataSet result) {
        List<String> props = quotePolicyParam.getQccInfo().getLEFTIDFIELDS();
        // The group-by key is the left ID fields, so the output holds one row per key, with the
        // aggregated fields under their original names.
        GroupbyDataSet groupby = result.groupBy(props.toArray(new String[props.size()]));

        // 取价结果配置 + 日志字段配置
        List<String> quoteSourceResultField4Log = new ArrayList<>(16);
        quoteSourceResultField4Log.addAll(quoteSchemeInfo.getQuoteSourceResultAlias());
        for(String field : QuoteLogConst.getQuotelogSearchfields()) {
            quoteSourceResultField4Log.add(field);
        }

        for(int i=0;i<quoteSourceResultField4Log.size();i++) {
            // 获取第一条数据，注意必须是非null才能获得。
            String fieldKey = quoteSourceResultField4Log.get(i);
            // acc[0] flags whether a value has been taken; only the first row added for a group is
            // stored, and a null in that row is replaced by a default for the field's type. For
            // key K with prices 10 then 8, the result is 10. combineAggValue keeps the first
            // accumulator and discards the second.
            groupby.agg(new CustomAggFunction<Object>("getTopRec", result.getRowMeta().getField(fieldKey).getDataType()) {
                @Override
                public Object newAggValue() {
                    return new Object[] {Boolean.FALSE, null};
                }

                @Override
                public Object addValue(Object agg, Object t) {
                    Object[] acc = (Object[]) agg;
                    if(Boolean.FALSE.equals(acc[0])) {
                        acc[0] = Boolean.TRUE;
                        acc[1] = DataSetHelper.defaultValue4Null(t, this.getResultDataType());
                    }
                    return acc;
                }

                @Override
                public Object combineAggValue(Object agg, Object agg1) {
                    return agg;
                }

                @Override
                public Object getResult(Object value) {
                    return ((Object[]) value)[1];
                }
            }, fieldKey, fieldKey);
        }

        result = groupby.finish();
        return result;
    }

    private List<String> getFinalSelector(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo) {
        // Returns the keys followed by the result aliases, the final columns that buildResult
        // keeps when needReduce is true.
        List<String> selectorFinal = new ArrayList<>(quoteSchemeInfo.getQuoteResultsAlias().size() + quotePolicyParam.getQccInfo().getLEFTIDFIELDS().size() + 1);
        quotePolicyParam.getQccInfo().getLEFTIDFIELDS().forEach(f -> selectorFinal.add(f));
        quoteSchemeInfo.getQuoteResultsAlias().forEach(f -> selectorFinal.add(f));
        return selectorFinal;
    }

    /**
     * Always true here, so buildResult reduces the output to the final selector unless a subclass
     * overrides this.
     */
    protected boolean needReduce() {
        return true;
    }
}
