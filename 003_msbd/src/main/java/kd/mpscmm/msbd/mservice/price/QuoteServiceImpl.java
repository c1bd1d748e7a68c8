/*
 * Prices business document rows per pricing organization, or reports which header and entry fields
 * each organization's quote strategies need, and turns any failure of one organization into a
 * {success: false, msg} entry without stopping the others. The quoting path splits each
 * organization's rows into batches and, for each batch, reloads the strategies, builds a row
 * DataSet and records every row's values under a row key. It then matches rows against each
 * strategy's applicability conditions and prices only rows that matched exactly one strategy,
 * through QuoteStrategyEngine. Rows matching no strategy or several strategies are only logged,
 * and all price maps of an organization are merged into one result.
 */
package kd.mpscmm.msbd.mservice.price;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteConditonInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;
import kd.mpscmm.msbd.pricemodel.business.service.quote.QuoteStrategyEngine;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteExpLogProxy;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteStrategeLogProxy;
import kd.mpscmm.msbd.pricemodel.common.consts.quote.QuoteParamKeyConst;
import kd.mpscmm.msbd.pricemodel.common.consts.quote.QuoteStrategyConst;

/**
 * @description: 取价服务（QuoteService）：按取价组织的取价策略为业务单据取价，出错的组织只返回错误信息
 **/
public class QuoteServiceImpl {

    private static final Log log = LogFactory.getLog(QuoteServiceImpl.class);

    private static final String SUCCESS = "success";

    private static final String MSG = "msg";

    /**
     * 获取各取价组织取价所需的单据字段
     *
     * @param orgIds     取价组织
     * @param entityType 取价单据
     * @param param      取价参数，可通过 appoint_strategy 指定策略
     * @return 组织 -> {header: 表头字段, entry: 分录字段, result: 取价终止字段, allresult: 取价结果字段, success}；
     * 出错的组织为 {success: false, msg}
     */
    public Map<Long, Map<String, Object>> queryMapKeyIgnoreExp(Long[] orgIds, String entityType, Map<String, Object> param) {
        // A null orgIds yields an empty map, not an exception.
        Map<Long, Map<String, Object>> result = new HashMap<>(orgIds == null ? 1 : orgIds.length);
        if (orgIds == null) {
            return result;
        }
        // Each organization is handled in its own try block, so one organization's failure never
        // keeps the others from being filled.
        for (Long orgId : orgIds) {
            try {
                QuoteStrategeColl quoteStrategeColl = QuoteHelper.fetchQuoteSchemeFromST(orgId, entityType, param);
                PriceEntityKeyInfo qccInfo = QuoteHelper.getQuoteCommonConst(entityType, quoteStrategeColl);
                result.put(orgId, QuoteHelper.getHeaderAndEntryKeysWithFlag(quoteStrategeColl, qccInfo));
            } catch (Exception e) {
                // Unlike the quoting path, a failure here is only logged and returned; no
                // exception log record is saved.
                log.info("queryMapKeyIgnoreExp org " + orgId + ": " + e.getMessage());
                result.put(orgId, failResult(e));
            }
        }
        return result;
    }

    /**
     * 按取价组织为单据取价
     *
     * @param propertiesMap 组织 -> 单据行取价字段值（键为 queryMapKeyIgnoreExp 返回的 header、entry 字段）
     * @param entityType    取价单据
     * @param otherParam    取价参数：auto（自动取价）、appoint_strategy（指定策略）、batch_size（每批行数）
     * @return 组织 -> {"单据id$$分录id$$序号$$字段" 或 "单据id$$字段": 价格, "…$$iscover": 覆盖规则, success}；
     * 出错的组织为 {success: false, msg}
     */
    public Map<Long, Map<String, Object>> quoteByMapIgnoreExpWithParam(Map<Long, List<Map<String, Object>>> propertiesMap,
                                                                      String entityType, Map<String, Object> otherParam) {
        Map<Long, Map<String, Object>> result = new HashMap<>(propertiesMap == null ? 1 : propertiesMap.size());
        if (propertiesMap == null) {
            return result;
        }
        // Replacing a null parameter map lets getBatchSize and quoteByMap read keys without null
        // checks; the caller's argument is left untouched.
        Map<String, Object> param = otherParam == null ? new HashMap<>() : otherParam;
        propertiesMap.forEach((orgId, rows) -> {
            try {
                Map<String, Object> priceMapping = new HashMap<>(16);
                List<Map<String, Object>> allRows = rows == null ? Collections.emptyList() : rows;
                // Example: 250 rows with batch_size 100 give the sub-lists [0,100), [100,200) and
                // [200,250), each priced by its own quoteByMap call.
                int batchSize = getBatchSize(param, allRows.size());
                for (int from = 0; from < allRows.size(); from += batchSize) {
                    List<Map<String, Object>> batch = allRows.subList(from, Math.min(from + batchSize, allRows.size()));
                    // A key produced by a later batch replaces the same key from an earlier batch.
                    priceMapping.putAll(quoteByMap(orgId, batch, entityType, param));
                }
                // The success flag is added only after every batch has succeeded; if any batch
                // throws, the prices of earlier batches are dropped and replaced by failResult.
                priceMapping.put(SUCCESS, Boolean.TRUE);
                result.put(orgId, priceMapping);
            } catch (Exception e) {
                log.info("quoteByMapIgnoreExpWithParam org " + orgId + ": " + e.getMessage());
                result.put(orgId, failResult(e));
                // The exception log is written after the failure entry is stored, and its own
                // errors are swallowed inside saveExpLog.
                saveExpLog(orgId, entityType, e);
            }
        });
        return result;
    }

    /**
     * 一批单据行取价：按取价策略的适用条件为每行确定唯一的取价策略，再按策略取价
     */
    private Map<String, Object> quoteByMap(Long orgId, List<Map<String, Object>> rows, String entityType,
                                           Map<String, Object> otherParam) {
        Map<String, Object> priceMapping = new HashMap<>(16);
        // An empty batch returns before any strategy or metadata is loaded.
        if (rows.isEmpty()) {
            return priceMapping;
        }
        // 取价策略的过滤条件在取价过程中会被改写，每批重新加载
        QuoteStrategeColl quoteStrategeColl = QuoteHelper.fetchQuoteSchemeFromST(orgId, entityType, otherParam);
        PriceEntityKeyInfo qccInfo = QuoteHelper.getQuoteCommonConst(entityType, quoteStrategeColl);
        DataSet quoteDataSet = QuoteHelper.buildQuoteDataSetByMap(rows, entityType, quoteStrategeColl, qccInfo);
        // The row metadata is kept so that later DataSets can be rebuilt from the captured value
        // arrays after quoteDataSet is closed.
        RowMeta rowMeta = quoteDataSet.getRowMeta();

        // 单据行
        Map<String, Object[]> rowValues = new LinkedHashMap<>(rows.size());
        // The copy is iterated so that quoteDataSet itself stays unconsumed for the condition
        // filtering in matchRows. Values are captured by field position, and two rows with the
        // same row key keep only the later row's values.
        try (DataSet allRows = quoteDataSet.copy()) {
            int fieldCount = rowMeta.getFieldCount();
            for (Row row : allRows) {
                Object[] values = new Object[fieldCount];
                for (int i = 0; i < fieldCount; i++) {
                    values[i] = row.get(i);
                }
                rowValues.put(PriceHelper.generateRowKey(qccInfo, row), values);
            }
        }

        // 按取价策略的适用条件匹配单据行
        MainEntityType headType = EntityMetadataCache.getDataEntityType(entityType);
        Map<String, List<DynamicObject>> rowStrateges = new LinkedHashMap<>(rowValues.size());
        // Every row key starts with an empty list, so a row that no strategy matches is still seen
        // and classified as missed.
        rowValues.keySet().forEach(key -> rowStrateges.put(key, new ArrayList<>(2)));
        // 不适用于当前单据的新模式策略可能只留下空值
        List<DynamicObject> quoteStrateges = new ArrayList<>(quoteStrategeColl.getQuoteStrateges());
        quoteStrateges.removeIf(quoteStratege -> quoteStratege == null);
        for (DynamicObject quoteStratege : quoteStrateges) {
            Set<String> matchedKeys = matchRows(quoteDataSet, qccInfo, headType,
                quoteStrategeColl.getMapping().get(quoteStratege.getPkValue()));
            matchedKeys.forEach(key -> {
                List<DynamicObject> strateges = rowStrateges.get(key);
                // Keys produced by matching that were not captured from the batch rows are
                // ignored.
                if (strateges != null) {
                    strateges.add(quoteStratege);
                }
            });
        }
        // Closed once matching is done; all later DataSets are built from the captured arrays in
        // rowValues.
        quoteDataSet.close();

        boolean openLog = false;
        // The strategy log for missed and multiple matches is written if at least one strategy has
        // logging switched on.
        for (DynamicObject quoteStratege : quoteStrateges) {
            openLog = openLog || quoteStratege.getBoolean(QuoteStrategyConst.ISOPENLOG);
        }
        Map<Object, List<Object[]>> strategeRows = new LinkedHashMap<>(4);
        List<Object[]> missedRows = new ArrayList<>(4);
        List<Object[]> multiRows = new ArrayList<>(4);
        // A row with no strategy goes to missedRows, one with two or more goes to multiRows, and
        // one with exactly one is grouped under that strategy's key. Example: a row matched by
        // strategies A and B lands in multiRows and gets no price.
        rowStrateges.forEach((key, strateges) -> {
            if (strateges.isEmpty()) {
                missedRows.add(rowValues.get(key));
            } else if (strateges.size() > 1) {
                multiRows.add(rowValues.get(key));
            } else {
                strategeRows.computeIfAbsent(strateges.get(0).getPkValue(), k -> new ArrayList<>(16)).add(rowValues.get(key));
            }
        });
        // 未匹配到取价策略、匹配到多个取价策略的单据行不取价，只记录日志
        try (QuoteStrategeLogProxy strategeLogProxy = new QuoteStrategeLogProxy(openLog && (!missedRows.isEmpty() || !multiRows.isEmpty()),
            orgId, entityType, qccInfo)) {
            if (!missedRows.isEmpty()) {
                strategeLogProxy.setMissedStrategeDataSet(toDataSet(missedRows, rowMeta));
            }
            if (!multiRows.isEmpty()) {
                strategeLogProxy.setMultiStrategeDataSet(toDataSet(multiRows, rowMeta));
            }
        }

        boolean isAuto = QuoteParamKeyConst.AUTO_VALUE.equals(otherParam.get(QuoteParamKeyConst.AUTO));
        // Strategies are priced in collection order, and their price maps are merged in that
        // order, so a later strategy's key replaces an earlier one.
        for (DynamicObject quoteStratege : quoteStrateges) {
            List<Object[]> quoteRows = strategeRows.get(quoteStratege.getPkValue());
            if (quoteRows == null || quoteRows.isEmpty()) {
                continue;
            }
            // Each strategy gets its own DataSet holding only its rows, plus a copy of every
            // caller parameter.
            QuoteParam quoteParam = new QuoteParam(toDataSet(quoteRows, rowMeta), orgId, qccInfo, entityType);
            quoteParam.getOtherParam().putAll(otherParam);
            try (QuoteLogProxy logProxy = new QuoteLogProxy(quoteStratege.getBoolean(QuoteStrategyConst.ISOPENLOG), orgId,
                entityType, qccInfo, quoteStrategeColl, quoteStratege)) {
                logProxy.setAuto(isAuto);
                try {
                    QuoteStrategyEngine engine = new QuoteStrategyEngine(logProxy);
                    priceMapping.putAll(engine.startQuote(quoteStrategeColl, quoteStratege, quoteParam));
                } catch (RuntimeException e) {
                    // The log is marked as cancelled before the exception is rethrown, so closing
                    // the proxy sees the failure. The exception then ends the batch and marks the
                    // whole organization as failed.
                    logProxy.setCancle(true);
                    throw e;
                }
            }
        }
        return priceMapping;
    }

    /**
     * 取价策略适用条件匹配的单据行；任一适用条件满足即匹配
     */
    private Set<String> matchRows(DataSet quoteDataSet, PriceEntityKeyInfo qccInfo, MainEntityType headType,
                                  List<QuoteConditonInfo> conditonInfos) {
        // The set removes duplicates, so a row satisfying several conditions of one strategy
        // counts that strategy only once.
        Set<String> matchedKeys = new LinkedHashSet<>(16);
        // A strategy without conditions matches no rows.
        if (conditonInfos == null) {
            return matchedKeys;
        }
        for (QuoteConditonInfo conditonInfo : conditonInfos) {
            // The stored pre-filter is adapted to the document's field types before it is used as
            // a DataSet filter.
            String conditionStr = PriceHelper.dataTypeAdapte(conditonInfo.getQs_preFilter(), headType);
            // Filtering a fresh copy leaves quoteDataSet reusable for the next condition and the
            // next strategy; each filtered copy is closed after use.
            try (DataSet matched = quoteDataSet.copy().filter(conditionStr)) {
                for (Row row : matched) {
                    matchedKeys.add(PriceHelper.generateRowKey(qccInfo, row));
                }
            }
        }
        return matchedKeys;
    }

    private DataSet toDataSet(List<Object[]> rows, RowMeta rowMeta) {
        // The arrays must hold values in rowMeta field order, as captured when the rows were read.
        return Algo.create(this.getClass().getName()).createDataSet(rows.iterator(), rowMeta);
    }

    /**
     * A Number is truncated by intValue, and a numeric string is parsed as a double and truncated,
     * so "50.9" gives 50. Any other value, zero or a negative size means one batch of all rows;
     * the minimum of 1 keeps the loop step positive when there are no rows.
     */
    private int getBatchSize(Map<String, Object> otherParam, int rowCount) {
        Object batchSize = otherParam.get(QuoteParamKeyConst.BATCH_SIZE);
        int size = 0;
        if (batchSize instanceof Number) {
            size = ((Number) batchSize).intValue();
        } else if (batchSize instanceof String && PriceHelper.isNumeric((String) batchSize)) {
            size = (int) Double.parseDouble((String) batchSize);
        }
        return size > 0 ? size : Math.max(rowCount, 1);
    }

    /**
     * 记录取价异常日志，日志失败不影响返回结果
     */
    private void saveExpLog(Long orgId, String entityType, Exception e) {
        // The log proxy is always enabled and marked as not cancelled, and the error message is
        // stored as the log result when the proxy closes.
        try (QuoteExpLogProxy expLogProxy = new QuoteExpLogProxy(true, orgId, entityType)) {
            expLogProxy.setCancle(false);
            expLogProxy.setLogResult(getMessage(e));
        } catch (Exception logEx) {
            log.info("quote exception log failed: " + logEx.getMessage());
        }
    }

    /**
     * Builds the per-organization failure entry returned by both public methods.
     */
    private Map<String, Object> failResult(Exception e) {
        Map<String, Object> result = new HashMap<>(2);
        result.put(SUCCESS, Boolean.FALSE);
        result.put(MSG, getMessage(e));
        return result;
    }

    private String getMessage(Exception e) {
        String message = e.getMessage();
        // A missing or empty exception message is replaced by a localized text naming the
        // exception class.
        if (message == null || message.isEmpty()) {
            message = String.format(ResManager.loadKDString("取价服务发生异常：%s", "QuoteServiceImpl_0",
                "mpscmm-msbd-mservice"), e.getClass().getName());
        }
        return message;
    }
}
