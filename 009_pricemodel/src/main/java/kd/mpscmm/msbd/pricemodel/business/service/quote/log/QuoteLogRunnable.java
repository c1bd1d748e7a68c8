/*
 * Turns one pricing run's captured results into log tree roots and passes them to
 * QuoteLogTreeNodeHelper. Each priced row and each missed row becomes one root carrying a
 * QuoteLogNode, and getStrategyNode hangs its strategy and scheme children beneath it.
 * getStrategyNode finds those children in the proxy's caches under a row key built from the row.
 * For a QuoteInnerLogProxy, feature-value roots are added that share their row root's key. Any
 * exception is written to a QuoteExpLogProxy instead of leaving run().
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteLogHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteLogTreeNodeHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteLogNode;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteRowInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.FeatureValueInfo;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.SceneTypeEnum;

/**
 * Every input comes from the proxy passed to the constructor, and run() takes no arguments, so the
 * proxy's caches must hold their results before the runnable is started.
 */
public class QuoteLogRunnable implements Runnable {
    private QuoteLogProxy proxy;
    private static final Log LOGGER = LogFactory.getLog(QuoteLogRunnable.class);

    public QuoteLogRunnable(QuoteLogProxy quoteLogProxy) {
        proxy = quoteLogProxy;
    }

    @Override
    public void run() {
        try {
            // The tax rates are loaded once, before any loop, and every row's result description
            // reuses them.
            List<TreeNode> totalLogTreeNodes = new ArrayList<>();
            // 税率数据
            Map<Object, DynamicObject> taxRates = BusinessDataServiceHelper.loadFromCache("bd_taxrate", "id,number", new QFilter[] {QFilter.of("1=1")});

            // Each QuoteRowInfo in the shoot cache adds one root per row it holds.
            if (proxy.getShootSourceCache() != null) {
                for (int i = 0; i < proxy.getShootSourceCache().size(); i++) {
                    // The field names come from the row meta of this QuoteRowInfo, so nameMapping
                    // is built once here and reused for all of its rows.
                    QuoteRowInfo quoteRowInfo = proxy.getShootSourceCache().get(i);
                    // 一行的明细值集合
                    List<String> oneSchemeResultFields = Arrays.asList(quoteRowInfo.getRowMeta().getFieldNames());
                    //取第一行的结果字段, 从模型中取得名称
                    // k v 均为 标识值 名称值
                    TreeMap<String, String> nameMapping = QuoteLogHelper.getQuoteResultAliasName(proxy.getQuoteStrategeColl(),
                            proxy.getQuoteBill(), oneSchemeResultFields);

                    for (Row row : quoteRowInfo.getRows()) {
                        // getResultDes builds the readable result text from the row's values,
                        // using nameMapping for the labels and taxRates to resolve tax-rate
                        // values.
                        String resultDes = QuoteLogHelper.getResultDes(nameMapping, row, taxRates);

                        // The source number, bill and sequence are read from the row's quotesrcno,
                        // quotesrcbill and quotesrcseq columns.
                        QuoteLogNode node =
                                new QuoteLogNode(row.getString("quotesrcno"),
                                                 row.getString("quotesrcbill"),
                                                 row.getString("quotesrcseq"),
                                                 row, resultDes);
                        TreeNode treeRoot = getStrategyNode(row, node);
                        totalLogTreeNodes.add(treeRoot);
                    }
                }
            }
            // 填充寻源未成功明细
            if (proxy.getMissedRecDataSet() != null) {
                // A row with no matching price gets a node with null source fields and the fixed
                // "no matching price" text. It still receives strategy and scheme children under
                // its row key.
                QuoteRowInfo mssedRecDataSet = proxy.getMissedRecDataSet();
                for (Row row : mssedRecDataSet.getRows()) {
                    String quoteResultDescrip = ResManager.loadKDString("未找到匹配的价格。",
                            "QuoteLogRunnable_0", "mpscmm-msbd-pricemodel");
                    QuoteLogNode node = new QuoteLogNode(null, null, null, null, quoteResultDescrip);
                    TreeNode treeRoot = getStrategyNode(row, node);
                    totalLogTreeNodes.add(treeRoot);
                }
            }

            // For the inner proxy, each root's type holds the row key set in getStrategyNode. That
            // key looks up the feature-value results. The new nodes go into a separate list,
            // because adding them to totalLogTreeNodes while looping over it would throw
            // ConcurrentModificationException.
            if (proxy instanceof QuoteInnerLogProxy) {
                List<TreeNode> featureValueLogTreeNodes = new ArrayList<>();
                QuoteInnerLogProxy innerProxy = (QuoteInnerLogProxy) proxy;
                MainEntityType quoteType = EntityMetadataCache.getDataEntityType(innerProxy.getQuoteCalcInfo().getQuoteType());
                for (TreeNode treeRoot : totalLogTreeNodes) {
                    String key = treeRoot.getType();
                    List<FeatureValueInfo> featureValueInfos = innerProxy.getQuoteSchemeGroupInfo().getFeatureValueResult().get(key);
                    if (featureValueInfos != null && featureValueInfos.size() > 0) {
                        featureValueInfos.forEach(featureValue -> {
                            String returnField = featureValue.getReturnField();
                            String displayName = QuoteLogHelper.getTerminateFieldDisplayName(quoteType, returnField);
                            String quoteResultDescrip = ResManager.loadKDString("未找到匹配的价格。",
                                    "QuoteLogRunnable_0", "mpscmm-msbd-pricemodel");
                            if (featureValue.getValue() != null) {
                                // stripTrailingZeros followed by toPlainString turns 12.500 into
                                // "12.5" and 1E+2 into "100". With display name "Price", the text
                                // becomes "Price:12.5".
                                quoteResultDescrip = new StringBuilder(displayName).append(":").append(featureValue.getValue().stripTrailingZeros().toPlainString()).toString();
                            }
                            QuoteLogNode nodeF = new QuoteLogNode(featureValue.getQuoteSrcNo(), featureValue.getQuoteSrcbill(),
                                                    featureValue.getQuoteSrcSeq(), null, quoteResultDescrip);
                            nodeF.setFeatureValue(featureValue.getFeatureValue());

                            TreeNode treeRootF = getFeatureValueNode(key, nodeF);
                            featureValueLogTreeNodes.add(treeRootF);
                        });
                    }
                }
                // Feature-value roots are appended after all row roots, so the row roots stay
                // first in the list.
                totalLogTreeNodes.addAll(featureValueLogTreeNodes);
                QuoteLogTreeNodeHelper.createInnerQuoteLog(totalLogTreeNodes, (QuoteInnerLogProxy) proxy);
            } else {
                QuoteLogTreeNodeHelper.createQuoteLog(totalLogTreeNodes, proxy);
            }
        } catch (KDBizException e) {
            // The message is set inside try-with-resources, so close() runs after setCancle(false)
            // and setLogResult.
            try(QuoteExpLogProxy expLogProxy = new QuoteExpLogProxy(true, proxy.getQuoteOrgID(), proxy.getQuoteBill())) {
                String quoteLogExp = ResManager.loadKDString("取价日志采集过程出现异常1：", "QuoteLogRunnable_1", "mpscmm-msbd-pricemodel");
                expLogProxy.setCancle(false);
                expLogProxy.setLogResult(quoteLogExp + e.getMessage());
            }
        } catch (Exception ex) {
            // Any other exception is also written to the info log, and the stored text includes
            // the exception class ahead of its message.
            LOGGER.info(ex.getMessage());
            try(QuoteExpLogProxy expLogProxy = new QuoteExpLogProxy(true, proxy.getQuoteOrgID(), proxy.getQuoteBill())) {
                String quoteLogExp = ResManager.loadKDString("取价日志采集过程出现异常2：", "QuoteLogRunnable_2", "mpscmm-msbd-pricemodel");
                expLogProxy.setCancle(false);
                expLogProxy.setLogResult(quoteLogExp + ex.getClass() + ex.getMessage());
            }
        }
    }

    /**
     * The key from PriceHelper.generateRowKey is the one lookup key used for every miss, shoot,
     * multi and match-all cache. A row whose key is absent from a cache gets null for that
     * category.
     */
    private TreeNode getStrategyNode(Row row, QuoteLogNode node) {
        // 生成key
        String key = PriceHelper.generateRowKey(proxy.getQccInfo(), row);

        // 定价策略节点
        List<TreeNode> allNodes = new ArrayList<>();
        List<String> missStratege = proxy.getMissCalcStrategeCache().get(key);
        List<String> missCalPrice = proxy.getMissCalPriceCache().get(key);
        List<String> shootCalPrice = proxy.getShootCalPriceCache().get(key);
        List<TreeNode> strategeNodes = new ArrayList<>();
        // All three strategy categories are built against the same calc collection of the current
        // strategy. Only the input list and the scene type differ between them.
        strategeNodes.addAll(QuoteLogTreeNodeHelper.buildStrategeNode(key, missStratege, proxy.getQuoteStrategeColl().getQuoteCalcColl(proxy.getQuoteStratege()), SceneTypeEnum.TYPE_MISSSTRATEGE, proxy.getMatchAllPriceCache()));
        strategeNodes.addAll(QuoteLogTreeNodeHelper.buildStrategeNode(key, missCalPrice, proxy.getQuoteStrategeColl().getQuoteCalcColl(proxy.getQuoteStratege()), SceneTypeEnum.TYPE_MISSCALPRICE, proxy.getMatchAllPriceCache()));
        strategeNodes.addAll(QuoteLogTreeNodeHelper.buildStrategeNode(key, shootCalPrice, proxy.getQuoteStrategeColl().getQuoteCalcColl(proxy.getQuoteStratege()), SceneTypeEnum.TYPE_SHOOTCALPRICE, proxy.getMatchAllPriceCache()));
        // 节点排序
        strategeNodes.sort((TreeNode o1, TreeNode o2) -> {
            if (Integer.parseInt(o1.getLongNumber()) > Integer.parseInt(o2.getLongNumber())) {
                return 1;
            } else {
                return -1;
            }
        });

        // 寻源方案节点
        List<String> missSchemes = proxy.getMissSchemeCache().get(key);
        List<String> missPrice = proxy.getMissPriceCache().get(key);
        List<String> shootPrice = proxy.getShootPriceCache().get(key);
        List<String> multiPrice = proxy.getMultiPriceCache().get(key);
        List<TreeNode> schemesNodes = new ArrayList<>();
        // The four scheme categories are miss, missing price, shoot and multi-price. All of them
        // draw on the current strategy's scheme collection.
        schemesNodes.addAll(QuoteLogTreeNodeHelper.buildSchemeNode(key, missSchemes, proxy.getQuoteStrategeColl().getQuoteSchemeColl(proxy.getQuoteStratege()), SceneTypeEnum.TYPE_MISSSCHEMES, proxy.getMatchAllPriceCache()));
        schemesNodes.addAll(QuoteLogTreeNodeHelper.buildSchemeNode(key, missPrice, proxy.getQuoteStrategeColl().getQuoteSchemeColl(proxy.getQuoteStratege()), SceneTypeEnum.TYPE_MISSPRICE, proxy.getMatchAllPriceCache()));
        schemesNodes.addAll(QuoteLogTreeNodeHelper.buildSchemeNode(key, shootPrice, proxy.getQuoteStrategeColl().getQuoteSchemeColl(proxy.getQuoteStratege()), SceneTypeEnum.TYPE_SHOOTPRICE, proxy.getMatchAllPriceCache()));
        schemesNodes.addAll(QuoteLogTreeNodeHelper.buildSchemeNode(key, multiPrice, proxy.getQuoteStrategeColl().getQuoteSchemeColl(proxy.getQuoteStratege()), SceneTypeEnum.TYPE_MULTIPRICE, proxy.getMatchAllPriceCache()));
        // 节点排序
        schemesNodes.sort((TreeNode o1, TreeNode o2) -> {
            if (Integer.parseInt(o1.getLongNumber()) > Integer.parseInt(o2.getLongNumber())) {
                return 1;
            } else {
                return -1;
            }
        });

        // Strategy nodes go first and scheme nodes second. Each group keeps its own numeric order.
        allNodes.addAll(strategeNodes);
        allNodes.addAll(schemesNodes);

        TreeNode treeRoot = new TreeNode();
        // The root's id is the current strategy's primary key and its type is the row key. The
        // inner-proxy branch of run() later reads that type to find feature values.
        treeRoot.setId(String.valueOf(proxy.getQuoteStratege().getPkValue()));
        treeRoot.setType(key);
        treeRoot.setData(node);
        treeRoot.addChildren(allNodes);
        return treeRoot;
    }

    /**
     * A feature-value node is a leaf with no children. It reuses its row root's id and key so the
     * two can be matched up.
     */
    private TreeNode getFeatureValueNode(String key, QuoteLogNode node) {
        TreeNode schemeGroupNode = new TreeNode();
        schemeGroupNode.setId(String.valueOf(proxy.getQuoteStratege().getPkValue()));
        schemeGroupNode.setType(key);
        schemeGroupNode.setData(node);
        return schemeGroupNode;
    }
}
