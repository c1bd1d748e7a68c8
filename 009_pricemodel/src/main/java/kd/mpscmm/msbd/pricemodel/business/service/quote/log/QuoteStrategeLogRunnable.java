/*
 * Turns the key lists collected by a QuoteStrategeLogProxy into log tree nodes and writes them
 * through QuoteLogTreeNodeHelper. The missed keys go first under type NONE, then the
 * multiple-match keys under type MULTI. Each key becomes a single root node that carries only a
 * result description. Any Exception raised along the way is not rethrown; it is written as an
 * exception log through a QuoteExpLogProxy opened for the same organization and bill.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteLogTreeNodeHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteLogNode;

public class QuoteStrategeLogRunnable implements Runnable {
    private QuoteStrategeLogProxy proxy;
    private static final Log LOGGER = LogFactory.getLog(QuoteStrategeLogRunnable.class);

    public QuoteStrategeLogRunnable(QuoteStrategeLogProxy proxy) {
        this.proxy = proxy;
    }

    public void run() {
        try {
            // One list serves both batches: it is cleared after the NONE batch so the MULTI batch
            // holds only its own nodes.
            List<TreeNode> totalLogTreeNodes = new ArrayList(16);
            Iterator keyIterator = this.proxy.getMissedStrategeKeys().iterator();

            while(keyIterator.hasNext()) {
                String key = (String)keyIterator.next();
                String quoteResultDescrip = ResManager.loadKDString("未找到匹配的价格。", "QuoteStrategeLogRunnable_0", "mpscmm-msbd-pricemodel", new Object[0]);
                // The node carries no ids and no row, only the localized result text; the key
                // itself goes on the tree root in getStrategyNode.
                QuoteLogNode node = new QuoteLogNode((String)null, (String)null, (String)null, (kd.bos.algo.Row)null, quoteResultDescrip);
                TreeNode treeRoot = this.getStrategyNode(key, node);
                totalLogTreeNodes.add(treeRoot);
            }

            // Called even when no keys were missed, in which case the list is empty.
            QuoteLogTreeNodeHelper.createQuoteStrategeLog(totalLogTreeNodes, this.proxy, "NONE");
            totalLogTreeNodes.clear();
            keyIterator = this.proxy.getMultiStrategeKeys().iterator();

            while(keyIterator.hasNext()) {
                String key = (String)keyIterator.next();
                String quoteResultDescrip = ResManager.loadKDString("未找到匹配的价格。", "QuoteStrategeLogRunnable_0", "mpscmm-msbd-pricemodel", new Object[0]);
                QuoteLogNode node = new QuoteLogNode((String)null, (String)null, (String)null, (kd.bos.algo.Row)null, quoteResultDescrip);
                TreeNode treeRoot = this.getStrategyNode(key, node);
                totalLogTreeNodes.add(treeRoot);
            }

            QuoteLogTreeNodeHelper.createQuoteStrategeLog(totalLogTreeNodes, this.proxy, "MULTI");
        } catch (KDBizException bizException) {
            this.close();
            // Passing true opens the exception log proxy, and the try/finally closes it even if
            // setting the result throws.
            QuoteExpLogProxy expLogProxy = new QuoteExpLogProxy(true, this.proxy.getQuoteOrgID(), this.proxy.getQuoteBill());
            Throwable error = null;

            try {
                String quoteLogExp = ResManager.loadKDString("取价日志采集过程出现异常3：", "QuoteStrategeLogRunnable_1", "mpscmm-msbd-pricemodel", new Object[0]);
                expLogProxy.setCancle(false);
                expLogProxy.setLogResult((new StringBuilder(quoteLogExp)).append(bizException.getMessage()).toString());
            } catch (Throwable e) {
                error = e;
                throw e;
            } finally {
                if (expLogProxy != null) {
                    if (error != null) {
                        try {
                            expLogProxy.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                    } else {
                        expLogProxy.close();
                    }
                }

            }

        } catch (Exception exception) {
            // Unlike the business branch, this one also logs the message at info level and puts
            // the exception class before the message in the log text.
            LOGGER.info(exception.getMessage());
            this.close();
            QuoteExpLogProxy expLogProxy = new QuoteExpLogProxy(true, this.proxy.getQuoteOrgID(), this.proxy.getQuoteBill());
            Throwable error = null;

            try {
                String quoteLogExp = ResManager.loadKDString("取价日志采集过程出现异常4：", "QuoteStrategeLogRunnable_2", "mpscmm-msbd-pricemodel", new Object[0]);
                expLogProxy.setCancle(false);
                expLogProxy.setLogResult((new StringBuilder(quoteLogExp)).append(exception.getClass()).append(exception.getMessage()).toString());
            } catch (Throwable e) {
                error = e;
                throw e;
            } finally {
                if (expLogProxy != null) {
                    if (error != null) {
                        try {
                            expLogProxy.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                    } else {
                        expLogProxy.close();
                    }
                }

            }
        }

    }

    private void close() {
    }

    /**
     * Builds a root with id "0" and the key as its type, so every node in a batch shares one id
     * and differs only by key.
     */
    private TreeNode getStrategyNode(String key, QuoteLogNode node) {
        TreeNode treeRoot = new TreeNode();
        treeRoot.setId("0");
        treeRoot.setType(key);
        treeRoot.setData(node);
        return treeRoot;
    }
}
