/*
 * Expands configured quote rows into one row per product feature value. It reads the configuration
 * IDs from the quote data set and asks the manufacturing service for each configuration's feature
 * list. It then builds an in-memory data set of (configuration, feature, value) rows and
 * left-joins it back onto the quote rows. Every path ends with the quote data set carrying
 * featureexpand and featurevalue columns: the join fills them on success, and directReturn fills
 * them with nulls when there are no IDs or the service reply is unusable.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;

public class QuoteBillExpandStep extends QuoteStep {
    private static final Log logger = LogFactory.getLog(QuoteBillExpandStep.class);

    public void excute(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo, QuoteLogProxy logProxy) {
        DataSet quoteDataSet = quotePolicyParam.getQuoteDataSet();
        List<Long> configCodeList = new ArrayList(16);
        // A copy is iterated so that the original data set is left for the join below.
        DataSet quoteDataSetCopy = quoteDataSet.copy();
        Throwable error = null;

        try {
            Iterator rowIterator = quoteDataSetCopy.iterator();

            while(rowIterator.hasNext()) {
                Row quoteRow = (Row)rowIterator.next();
                // Only the first configure alias is read; rows whose ID equals 0 are skipped, and
                // repeated IDs are kept.
                Long configCodeID = quoteRow.getLong(quoteSchemeInfo.getConfigureAlias().get(0));
                if (!Long.valueOf("0").equals(configCodeID)) {
                    configCodeList.add(configCodeID);
                }
            }
        } catch (Throwable t) {
            error = t;
            throw t;
        } finally {
            if (quoteDataSetCopy != null) {
                if (error != null) {
                    try {
                        quoteDataSetCopy.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    quoteDataSetCopy.close();
                }
            }

        }

        // With no IDs, the service is not called and the feature columns are added as nulls.
        if (configCodeList.size() == 0) {
            logger.info("不存在配置号");
            this.directReturn(quotePolicyParam);
        } else {
            // The service receives true and the ID list; its reply is a map whose status and data
            // entries are checked below.
            Map<String, Object> configCodeListMap = (Map)DispatchServiceHelper.invokeBizService("mmc", "pdm", "proConfigListQueryService", "getJsonProdConfigFeatureList", new Object[]{true, configCodeList});
            if (Boolean.TRUE.equals(configCodeListMap.get("status"))) {
                Collection<Object[]> configureList = new ArrayList();
                logger.info((new StringBuilder("配置号展开接口执行且返回成功")).toString());
                // A null or empty-string data entry falls back to directReturn.
                if (configCodeListMap.get("data") != null && !"".equals(configCodeListMap.get("data"))) {
                    JSONArray jsonObjects = (JSONArray)configCodeListMap.get("data");
                    logger.info("配置号展开个数 ===" + jsonObjects.size());
                    // The full reply is logged only below 10 entries; larger replies log just the
                    // count.
                    if (jsonObjects.size() < 10) {
                        logger.info("配置号返回完整json ===" + jsonObjects.toJSONString());
                    }

                    // Each entry is a JSON object keyed by configuration ID, and entries whose
                    // status is not TRUE are skipped. Every value of every feature yields one row:
                    // key "101" with featureid "7" and values ["A","B"] gives (101, 7, "A") and
                    // (101, 7, "B"). Keys and feature IDs must parse as longs, or Long.valueOf
                    // throws.
                    jsonObjects.forEach((e) -> {
                        Set<Entry<String, Object>> configureResult = ((JSONObject)e).entrySet();
                        Iterator<Entry<String, Object>> configureIterator = configureResult.iterator();

                        while(configureIterator.hasNext()) {
                            Entry<String, Object> configure = (Entry)configureIterator.next();
                            String configureId = configure.getKey();
                            JSONObject featureResult = (JSONObject)configure.getValue();
                            if (Boolean.TRUE.equals(featureResult.get("status"))) {
                                JSONArray featureObjects = (JSONArray)featureResult.get("featurelist");
                                logger.info((new StringBuilder("配置号ID为")).append(configureId).append(" 展开特征对象个数 ===").append(featureObjects.size()).toString());
                                featureObjects.forEach((s) -> {
                                    String featureID = ((JSONObject)s).getString("featureid");
                                    List<String> featureValues = (List)((JSONObject)s).get("featurevalue");
                                    Iterator valueIterator = featureValues.iterator();

                                    while(valueIterator.hasNext()) {
                                        String featureValue = (String)valueIterator.next();
                                        Object[] configureRow = new Object[]{Long.valueOf(configureId), Long.valueOf(featureID), featureValue};
                                        configureList.add(configureRow);
                                    }

                                });
                            }
                        }

                    });
                    RowMeta configureRowMeta = new RowMeta(new String[]{"configureexpand", "featureexpand", "featurevalue"}, new DataType[]{DataType.LongType, DataType.LongType, DataType.StringType});
                    DataSet configureResultSet = Algo.create("QuoteBillExpandStep").createDataSet(configureList.iterator(), configureRowMeta);
                    // The left join keeps quote rows whose configuration has no rows here, with
                    // null features. A configuration with three values turns one quote row into
                    // three.
                    JoinDataSet quoteAndConfigureDataSet = quoteDataSet.join(configureResultSet, JoinType.LEFT).on(quoteSchemeInfo.getConfigureAlias().get(0), "configureexpand");
                    Field[] quoteFields = quoteDataSet.getRowMeta().getFields();
                    List<String> leftSelector = new ArrayList(quoteFields.length);
                    Field[] fields = quoteFields;
                    int length = quoteFields.length;

                    for(int index = 0; index < length; ++index) {
                        Field f = fields[index];
                        leftSelector.add(f.getName());
                    }

                    // Only the feature columns are taken from the right side, so configureexpand
                    // is dropped and the columns match those added by directReturn.
                    List<String> rightSelector = new ArrayList(2);
                    rightSelector.add("featureexpand");
                    rightSelector.add("featurevalue");
                    quotePolicyParam.setQuoteDataSet(quoteAndConfigureDataSet.select(leftSelector.toArray(new String[0]), rightSelector.toArray(new String[0])).finish());
                } else {
                    logger.info("制造展算接口返回DATAL_KEY为空");
                    this.directReturn(quotePolicyParam);
                }
            } else {
                logger.info("制造展算接口不正常返回");
                this.directReturn(quotePolicyParam);
            }

        }
    }

    /**
     * Adds both feature columns as nulls, so the quote data set has the same columns as after a
     * successful expansion.
     */
    private void directReturn(QuotePolicyParam quotePolicyParam) {
        DataSet quoteDataSet = quotePolicyParam.getQuoteDataSet();
        quoteDataSet = quoteDataSet.addNullField("featureexpand");
        quoteDataSet = quoteDataSet.addNullField("featurevalue");
        quotePolicyParam.setQuoteDataSet(quoteDataSet);
    }
}
