/*
 * Runs a price lookup over a set of source rows for one strategy. For each of the strategy's
 * schemes, while source rows remain, it builds a policy on a copy of those rows and runs that
 * policy's steps. It then strips from the shared source every row the scheme priced (a non-null
 * termination field), so later schemes see only rows still unpriced. Afterwards all policy results
 * are folded into one map keyed by row id and price field. The remaining source rows are handed to
 * the log proxy as misses, and the source data set is closed.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteProcessInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.common.consts.PriceConst;

/**
 * 前端取价引擎类
 *
 */
public class QuoteEngine implements AutoCloseable {

    private static final Log log = LogFactory.getLog(QuoteEngine.class);

    /**
     * Shared by every policy this engine runs; it also receives the end time and the data set of
     * rows left without a price.
     */
    protected QuoteLogProxy logProxy;

    public QuoteEngine(QuoteLogProxy logProxy){
        this.logProxy = logProxy;
    }

    /**
     * 启动前端取价
     *
     * @param quoteStrategeColl 取价策略集合
     * @param quoteStratege     取价策略
     * @param quoteParam        取价参数
     */
    public Map<String, Object> startQuote(QuoteStrategeColl quoteStrategeColl, DynamicObject quoteStratege, QuoteParam quoteParam) {

        // <1>根据取价策略获取实体对应的取价方案
        QuoteSchemeColl quoteSchemeColl = quoteStrategeColl.getQuoteSchemeColl(quoteStratege);

        // <2>分组计算
        List<QuoteSchemeInfo> quoteSchemeInfos = quoteSchemeColl.getQuoteSchemeInfos();

        // Sized to the scheme count, but it only gains entries for schemes run while source rows
        // remain; if it stays empty, buildResult returns an empty map without the success flag.
        List<AbstractPolicy> quotePolicys = new ArrayList<>(quoteSchemeInfos.size());

        for (int i = 0; i < quoteSchemeInfos.size(); i++) {
            QuoteSchemeInfo qs = quoteSchemeInfos.get(i);
            // <1>判断取价数据集是否还有数据
            if (hasQuoteNext(quoteParam)) {

                // The policy works on a copy of the current remaining source rows; the strategy's
                // create org primary key is cast to Long.
                QuotePolicyParam quotePolicyParam = new QuotePolicyParam(quoteParam.getQuoteOriginDataSet().copy(), (Long) quoteSchemeColl.getQuoteStratege().getDynamicObject("createorg").getPkValue(),
                        quoteParam.getQccInfo(), quoteParam.getEntityType());

                // 赋值外部的其他参数
                quotePolicyParam.getOtherParam().putAll(quoteParam.getOtherParam());

                // <3>创建取价策略
                QuotePolicy policy;
                // Configured schemes get QuoteConfigurePolicy, all others QuoteDataSetPolicy; both
                // are QuotePolicy, so query runs whatever steps they registered.
                if (qs.isConfigure()){
                    policy = new QuoteConfigurePolicy(quotePolicyParam,qs);
                }else {
                    policy = new QuoteDataSetPolicy(quotePolicyParam, qs);
                }
                // Kept so buildResult can later read, and then close, this policy's result set.
                quotePolicys.add(policy);

                // <4>执行取价策略
                policy.query(logProxy);

                // <5>取价结果过滤
                suplusDataSet(quoteParam, quotePolicyParam, qs);

            }
        }
        // <3>构造返回结果
        Map<String, Object> result = buildResult(quotePolicys, quoteParam, quoteStrategeColl, quoteStratege);

        // <4>填充空值
        fillEmpty(quoteParam);
        // The end time is set only after results are built and the missed rows are logged.
        logProxy.setEndTime(TimeServiceHelper.now());
        return result;
    }

    /**
     * 取价结果过滤取价数据集
     */
    protected void suplusDataSet(QuoteParam quoteParam, QuotePolicyParam quotePolicyParam, QuoteProcessInfo quoteProcessInfo) {
        // <5>取价结果过滤
        String terminationSign = PriceHelper.getLeftName(quoteProcessInfo.getTerminationSignX());
        // Without a termination field the source rows are not reduced, so the next scheme sees the
        // same rows and this policy's result set stays unfiltered.
        if (StringUtils.isNotEmpty(terminationSign)) {
            // For a termination field named price this gives the filter "price is not null".
            String terminationFilter = new StringBuffer(terminationSign).append(" ").append("is not null").toString();
            DataSet policyResult = quotePolicyParam.getResultSet();
            policyResult = policyResult.where(terminationFilter);
            // The check runs on the unfiltered result set; if the field is absent, that set is
            // closed and a business error naming the scheme is thrown, worded by whether it is a
            // calculation strategy.
            if (!DataSetHelper.isIncludeField(terminationSign, quotePolicyParam.getResultSet())) {
                quotePolicyParam.getResultSet().close();
                String message;
                if (quoteProcessInfo instanceof QuoteCalcInfo) {
                    message = ResManager.loadKDString("当前取价策略中的计算策略对应的取价终止字段在计算策略中已经被删除，错误策略是“%s”。", "QuoteEngine_0", "mpscmm-msbd-pricemodel", new Object[0]);
                } else {
                    message = ResManager.loadKDString("当前取价策略中的取价方案对应的取价终止字段在方案中已经被删除，错误方案是“%s”。", "QuoteEngine_1", "mpscmm-msbd-pricemodel", new Object[0]);
                }
                message = String.format(message, quoteProcessInfo.getName());
                throw new KDBizException(message);
            }
            DataSet quoteOriginDataSet = quoteParam.getQuoteOriginDataSet();

            // The source rows are left-joined to a copy of the filtered results on every
            // LEFTIDFIELDS key, and only source rows whose joined termination value is null are
            // kept, i.e. rows this scheme did not price. Any failure is rethrown as KDBizException
            // carrying just the message.
            try (DataSet result = policyResult.copy()){
                //结果集中，取价终止字段结果别名
                String resultFieldAlias = new StringBuffer(PriceConst.RESULT).append(terminationSign).toString();
                //结果集中，新的取价终止字段别名
                String resultSelector = new StringBuffer(terminationSign).append(" ").append(resultFieldAlias).toString();
                //取价终止字段结果别名空值过滤条件
                String filterStr = new StringBuffer(resultFieldAlias).append(" ").append("is null").toString();
                //关联
                JoinHint hint = new JoinHint();
                hint.setNullAsZero(true);//关联时空值按0处理
                JoinDataSet resultSet = quoteOriginDataSet.join(result, JoinType.LEFT).hint(hint);
                for(String key : quoteParam.getQccInfo().getLEFTIDFIELDS()){
                    resultSet = resultSet.on(key, key);
                }
                Field[] quoteOriginFields = quoteOriginDataSet.getRowMeta().getFields();
                String[] fields = new String[quoteOriginFields.length];
                for(int i=0; i<quoteOriginFields.length; i++){
                    fields[i] = quoteOriginFields[i].getName();
                }
                // The termination value is brought in under the RESULT-prefixed alias, so the null
                // filter tests the joined value and not a source column of the same name.
                quoteOriginDataSet = resultSet.select(fields, new String[]{resultSelector}).finish().where(filterStr);

                //去除取价终止字段
                quoteOriginDataSet = quoteOriginDataSet.select(fields);
                // Replacing the shared source is what lets hasQuoteNext and the next scheme see
                // only the unpriced rows.
                quoteParam.setQuoteOriginDataSet(quoteOriginDataSet);
            }catch (Throwable ex){
                throw new KDBizException(ex.getMessage());
            }

            // From here buildResult reads only rows whose termination field is non-null.
            quotePolicyParam.setResultSet(policyResult);
        }
    }

    /**
     * 构造前端返回结果
     * 需要区分表头、表体
     */
    protected Map<String, Object> buildResult(List<AbstractPolicy> quotePolicys, QuoteParam quoteParam,
                                              QuoteStrategeColl quoteStrategeColl, DynamicObject quoteStratege) {

        Map<String, Object> priceMapping = new HashMap<>();
        if (quotePolicys.size() == 0) {
            return priceMapping;
        }
        // Index 0 holds the header result aliases, index 1 the entry result aliases.
        List<String>[] resultFieldsAliasArray = quoteStrategeColl.divideHeadAndEntryResultsAlias();
        List<String> headAliasFields = resultFieldsAliasArray[0];
        List<String> entryAliasFields = resultFieldsAliasArray[1];

        for (int i = 0; i < quotePolicys.size(); i++) {
            AbstractPolicy p = quotePolicys.get(i);
            DataSet result = p.getQuotePolicyParam().getResultSet();
            // Each policy's result set is closed once its rows have been read.
            try (result) {
                // Only aliases present in this result set are read, so a scheme that does not
                // return a field simply skips it.
                List<String> includeHeadAliasFields = DataSetHelper.getIncludeFields(headAliasFields, result);
                List<String> includeEntryAliasFields = DataSetHelper.getIncludeFields(entryAliasFields, result);
                for (Row row : result) {
                    // <1>表头价格转换
                    if (includeHeadAliasFields.size() > 0) {
                        for (String headAliasField : includeHeadAliasFields) {
                            // The price field is the last "__" segment, e.g. "h__price" gives
                            // "price"; an alias without "__" is used whole.
                            String[] subFields = headAliasField.split("__");
                            String priceField = subFields[subFields.length - 1];
                            String key = generateHeadKey(row, priceField);
                            Object priceResult = row.get(headAliasField);
                            arrangeHeadPriceValue(priceMapping, key, priceResult);
                        }
                    }
                    // <2>表体价格转换
                    if (includeEntryAliasFields.size() > 0) {
                        for (String entryAliasField : includeEntryAliasFields) {
                            String[] subFields = entryAliasField.split("__");
                            String priceField = subFields[subFields.length - 1];
                            String key = generateKey(quoteParam.getQccInfo(), row, priceField);
                            Object priceResult = row.get(entryAliasField);
                            // For entry keys the last row or policy written wins.
                            priceMapping.put(key, priceResult);
                        }
                    }
                    // <3>覆盖政策
                    String key = generateKey(quoteParam.getQccInfo(), row, "iscover");
                    priceMapping.put(key, quoteStratege.getString("pricecoverrule"));
                }
            }
        }
        priceMapping.put("success", Boolean.TRUE);
        return priceMapping;
    }

    /**
     * 记录未取到价格的数据，并关闭取价数据集
     */
    protected void fillEmpty(QuoteParam quoteParam) {

        log.info("填充空值开始：新返回接口将不返回空值，只记录日志");

        // Closing the source here means QuoteParam's source data set is no longer usable after
        // startQuote.
        try (DataSet quoteOriginDataSet = quoteParam.getQuoteOriginDataSet()) {
            logProxy.setMissedRecDataSet(quoteOriginDataSet);
        }

        log.info("填充空值结束：新返回接口将不返回空值，只记录日志");

    }

    /**
     * 处理表头价格转换
     */
    protected void arrangeHeadPriceValue(Map<String, Object> priceMapping, String key, Object priceResult) {

        // Null is always stored, the first non-null value is stored, and a later differing value
        // turns the key to null. E.g. rows 10, 10 give 10, but 10, 12 give null. A stored null is
        // never replaced by a later value.
        if (priceResult == null) {
            priceMapping.put(key, priceResult);
        } else if (!priceMapping.containsKey(key)) {
            priceMapping.put(key, priceResult);
        } else {
            Object oldValue = priceMapping.get(key);
            if (oldValue != null && !priceResult.equals(oldValue)) {
                priceMapping.put(key, null);
            }
        }
    }

    /**
     * 判断是否还有数据
     */
    protected boolean hasQuoteNext(QuoteParam quoteParam) {
        int rowCount = 0;
        // A copy is iterated so the shared source is not consumed; the method returns on the first
        // row. A NullPointerException is rethrown with a diagnostic prefix, any other exception
        // with its message only.
        try (DataSet quoteOriginDataSetCopy = quoteParam.getQuoteOriginDataSet().copy()){
            for (Row row : quoteOriginDataSetCopy) {
                rowCount++;
                //读到第一行即返回
                if (rowCount > 0) {
                    return true;
                }
            }
        }catch (Exception e){
            if (e instanceof NullPointerException){
                StringBuilder message = new StringBuilder(ResManager.loadKDString("诊断为Algo运算遇到空指针异常。", "QuoteEngine_2", "mpscmm-msbd-pricemodel", new Object[0]));
                message.append("/").append(e.getMessage());
                throw new KDBizException(message.toString());
            }
            throw new KDBizException(e.getMessage());
        }
        return false;
    }

    /**
     * 获取key
     */
    protected String generateKey(PriceEntityKeyInfo quoteKeyInfo, Row row, String priceField) {
        return PriceHelper.generateKey(quoteKeyInfo,row,priceField);
    }

    /**
     * 生成表头对应的key
     */
    protected String generateHeadKey(Row row, String priceField) {
        // E.g. LEFT_ID 1001 and field price give "1001$$price".
        StringBuilder newKey = new StringBuilder();
        //<1>生成表头的数据主键
        newKey.append(row.get(PriceEntityKeyInfo.LEFT_ID)).append("$$");
        //<2>拼接取价字段的key
        newKey.append(priceField);

        return newKey.toString();
    }

    /**
     * Nothing to release; result and source data sets are closed in buildResult and fillEmpty.
     */
    @Override
    public void close() {

    }
}
