/*
 * Writes a scheme-group pricing log from a QuoteSchemeGrpLogProxy. The last dot-separated part of
 * the group's quote field sign names a field of the quote entity type. Each entry of the proxy's
 * groupResult map becomes one flat tree node described under that field's display name. The nodes
 * go to createSchemeGrpQuoteLog. No log is made when the sign is empty or the field is not found,
 * and exceptions are recorded through QuoteExpLogProxy.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteLogTreeNodeHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteLogNode;

/**
 * Runs on a pool thread after the proxy's close(). It only reads the proxy.
 */
public class QuoteSchemeGrpLogRunnable implements Runnable {

    private QuoteSchemeGrpLogProxy proxy;

    private static final Log LOGGER = LogFactory.getLog(QuoteSchemeGrpLogRunnable.class);

    public QuoteSchemeGrpLogRunnable(QuoteSchemeGrpLogProxy quoteSchemeGrpLogProxy) {
        proxy = quoteSchemeGrpLogProxy;
    }

    @Override
    public void run() {
        try {
            // 处理取价采集信息
            List<TreeNode> totalLogTreeNodes = new ArrayList<>(16);
            String quoteSrcNo = ResManager.loadKDString("当前取价单据", "QuoteSchemeGrpLogRunnable_0",
                    "mpscmm-msbd-pricemodel");
            String quoteResultDescrip = ResManager.loadKDString("未找到匹配的价格。", "QuoteLogRunnable_0",
                    "mpscmm-msbd-pricemodel");
            // An empty sign, or a field name not found on the entity type, skips the whole log
            // without any error.
            String quoteFieldSign = proxy.getQuoteSchemeGroupInfo().getQuoteFieldSign();
            if (StringUtils.isNotEmpty(quoteFieldSign)) {
                MainEntityType headType = EntityMetadataCache.getDataEntityType(proxy.getQuoteCalcInfo().getQuoteType());
                Map<String, IDataEntityProperty> allFileds = headType.getAllFields();
                String[] subFields = quoteFieldSign.split("\\.");
                // Only the segment after the last dot is used, so "entry.price" resolves to
                // "price" and a plain "price" resolves to itself.
                String priceField = subFields[subFields.length - 1];
                IDataEntityProperty property = allFileds.get(priceField);
                if (property != null) {
                    proxy.getGroupResult().forEach((key, value) -> {
                        // The sequence is the part after the last "__". For example, "abc__3"
                        // gives "3", while a key without "__" leaves seq empty.
                        String[] keyList = key.split("__");
                        String seq = "";
                        if (keyList.length > 1) {
                            seq = keyList[keyList.length - 1];
                        }
                        // 字段处理
                        String resultDesc = "";
                        Class<?> propertyType = property.getPropertyType();
                        // Only Integer and BigDecimal fields get a description. For fields of any
                        // other type resultDesc stays empty, while the node is still added.
                        if (Integer.class.isAssignableFrom(propertyType)
                                || BigDecimal.class.isAssignableFrom(propertyType)) {
                            if (value == null) {
                                resultDesc = quoteResultDescrip;
                            } else {
                                // The value goes through its string form, so 15.00 becomes "15"
                                // and the text reads "<display name>:15". A null value instead
                                // uses the "no matching price" text.
                                BigDecimal rs = new BigDecimal(String.valueOf(value));
                                value = rs.stripTrailingZeros().toPlainString();
                                resultDesc = new StringBuilder(property.getDisplayName().getLocaleValue())
                                                .append(":").append(value).toString();
                            }
                        }
                        // The source number is the fixed "current pricing bill" label, and the
                        // bill is the quote entity type rather than a source document.
                        QuoteLogNode node = new QuoteLogNode(quoteSrcNo, proxy.getQuoteCalcInfo().getQuoteType(), seq, null,
                                resultDesc);
                        // Every node receives the same display name as its text, because one field
                        // covers the whole map.
                        TreeNode treeRoot = getSchemeGroupNode(key, node, property.getDisplayName().getLocaleValue());
                        totalLogTreeNodes.add(treeRoot);
                    });
                    // 生成日志
                    QuoteLogTreeNodeHelper.createSchemeGrpQuoteLog(totalLogTreeNodes, proxy);
                }
            }
        } catch (KDBizException e) {
            close();
            // Failures are written to a fresh QuoteExpLogProxy with the org and bill of this
            // proxy. The result is set before the try-with-resources block closes it.
            try(QuoteExpLogProxy expLogProxy = new QuoteExpLogProxy(true, proxy.getQuoteOrgID(), proxy.getQuoteBill())) {
                String quoteLogExp = ResManager.loadKDString("取价日志采集过程出现异常3：",
                        "QuoteStrategeLogRunnable_1", "mpscmm-msbd-pricemodel");
                expLogProxy.setCancle(false);
                expLogProxy.setLogResult(quoteLogExp + e.getMessage());
            }
        } catch (Exception ex) {
            // Other exceptions are also written to the info log, and the stored text adds the
            // exception class ahead of its message.
            LOGGER.info(ex.getMessage());
            close();
            try(QuoteExpLogProxy expLogProxy = new QuoteExpLogProxy(true, proxy.getQuoteOrgID(), proxy.getQuoteBill())) {
                String quoteLogExp = ResManager.loadKDString("取价日志采集过程出现异常4：", "QuoteStrategeLogRunnable_2", "mpscmm-msbd-pricemodel");
                expLogProxy.setCancle(false);
                expLogProxy.setLogResult(quoteLogExp + ex.getClass() + ex.getMessage());
            }
        }
    }

    private void close() {
    }

    /**
     * The node's id comes from the quote calc info rather than from a strategy. Its type is the
     * groupResult key, and its text is the field display name.
     */
    private TreeNode getSchemeGroupNode(String key, QuoteLogNode node, String groupInfo) {
        TreeNode schemeGroupNode = new TreeNode();
        schemeGroupNode.setId(proxy.getQuoteCalcInfo().getId());
        schemeGroupNode.setType(key);
        schemeGroupNode.setText(groupInfo);
        schemeGroupNode.setData(node);
        return schemeGroupNode;
    }

}
