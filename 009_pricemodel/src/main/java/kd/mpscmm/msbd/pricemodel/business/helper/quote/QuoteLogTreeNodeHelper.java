/*
 * Turns price-quoting result trees into rows of the plat_quotelog entity and saves them.
 * buildSchemeNode and buildStrategeNode turn scheme or calculation-strategy ids into TreeNodes.
 * Each node's type holds the scene type, its data holds matched strings from a cache, and its
 * longNumber holds a sequence; these later choose and feed the log-text builders. Each of the four
 * create methods walks a list of root nodes and builds one row per root. It copies organisation,
 * times and bill from a log proxy, assembles Markdown-style detail text from localized labels,
 * parses the root's type key into bill ids and derives a log key. Each then opens a new
 * transaction, deletes earlier logs that the new rows replace and saves the batch, marking the
 * transaction for rollback on any exception.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.quote;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.builder.QuoteCalLogBuilder;
import kd.mpscmm.msbd.pricemodel.business.builder.QuoteLogBuilder;
import kd.mpscmm.msbd.pricemodel.business.builder.SchemeLogBuilderFactory;
import kd.mpscmm.msbd.pricemodel.business.builder.StrategyLogBuilderFactory;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteLogNode;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteSchemeGroupInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteInnerLogProxy;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteSchemeGrpLogProxy;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteStrategeLogProxy;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.LogClassEnum;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.LogTypeEnum;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.PriceCoverEnum;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.SceneTypeEnum;

/**
 * 取价日志构建工具类,通过取价日志代理类创建取价日志
 *
 */
public class QuoteLogTreeNodeHelper {

    /**
     * 根据取价方案创建方案节点
     *
     * @param key 宿主单据创建的key
     * @param schemesPks 方案的ID集合
     * @param quoteSchemeColl 方案实体对象
     * @param sceneType 场景类型
     * @param matchAllPriceCache  方案下匹配的所有行缓存
     * @return 返回方案的节点值
     */
    public static List<TreeNode> buildSchemeNode(String key, List<String> schemesPks,
                                                 QuoteSchemeColl quoteSchemeColl, SceneTypeEnum sceneType,
                                                 Map<String, Map<String, List<String>>> matchAllPriceCache) {
        // A null or empty id list gives an empty list, so this method never returns null.
        List<TreeNode> schemesNodes = new ArrayList<>();
        if (schemesPks == null || schemesPks.size() == 0) {
            return schemesNodes;
        }
        // Nodes follow the order of schemesPks. Every id must resolve in quoteSchemeColl and have
        // an entry in matchAllPriceCache. A missing outer entry makes the chained get throw
        // NullPointerException, while a missing key inside it only leaves the node's data null.
        schemesPks.forEach(s -> {
            TreeNode schemeNode = new TreeNode();
            QuoteSchemeInfo scheme = quoteSchemeColl.getQuoteSchemes(s);
            List<String> results = matchAllPriceCache.get(s).get(key);
            // The create methods read these fields back. The id may be split on "__" for a
            // sequence, the type picks the log builder, and longNumber is the fallback sequence as
            // text, so seq 3 is stored as "3".
            schemeNode.setId(scheme.getId());
            schemeNode.setType(sceneType.getValue());
            schemeNode.setData(results);
            schemeNode.setLongNumber(String.valueOf(scheme.getSeq()));
            schemesNodes.add(schemeNode);
        });
        return schemesNodes;
    }

    /**
     * 根据取价策略创建策略节点
     *
     * @param key 宿主单据创建的参数的key
     * @param strategePks 策略的ID集合
     * @param quoteCalcColl 策略实体对象
     * @param sceneType 场景类型
     * @param matchAllPriceCache  策略下匹配的所有价格方案缓存
     * @return 返回策略的节点值
     */
    public static List<TreeNode> buildStrategeNode(String key, List<String> strategePks,
                                                   QuoteCalcColl quoteCalcColl, SceneTypeEnum sceneType,
                                                   Map<String, Map<String, List<String>>> matchAllPriceCache) {
        // Same contract as buildSchemeNode: a null or empty id list gives an empty, non-null list.
        List<TreeNode> strategeNodes = new ArrayList<>();
        if (strategePks == null || strategePks.size() == 0) {
            return strategeNodes;
        }
        // Each strategy id must resolve in quoteCalcColl and have an entry in matchAllPriceCache,
        // or the chained get throws NullPointerException. Nodes keep the order of strategePks.
        strategePks.forEach(s -> {
            TreeNode schemeNode = new TreeNode();
            QuoteCalcInfo calcInfo = quoteCalcColl.getQuoteCalcInfo(s);
            List<String> results = matchAllPriceCache.get(s).get(key);
            schemeNode.setId(calcInfo.getId());
            schemeNode.setType(sceneType.getValue());
            // Unlike scheme nodes, strategy nodes also carry the CALSTRATEGE value as their text.
            // Type, data and longNumber are filled the same way, so the create methods treat both
            // kinds alike.
            schemeNode.setText(LogClassEnum.CALSTRATEGE.getValue());
            schemeNode.setData(results);
            schemeNode.setLongNumber(String.valueOf(calcInfo.getSeq()));
            strategeNodes.add(schemeNode);
        });
        return strategeNodes;
    }

    /**
     * 创建取价日志
     *
     * @param totalLogTreeNodes 传入的日志树节点集合
     * @param quoteLogProxy 取价日志对象
     */
    public static void createQuoteLog(List<TreeNode> totalLogTreeNodes, QuoteLogProxy quoteLogProxy) {
        // Both arrays are indexed in step with totalLogTreeNodes, so slot i of logArray and of
        // logKeys belongs to root node i. An empty input list gives empty arrays and an empty
        // save.
        DynamicObject[] logArray = new DynamicObject[totalLogTreeNodes.size()];
        String[] logKeys = new String[totalLogTreeNodes.size()];
        // The same entity metadata is used to create each row and to save the batch at the end.
        MainEntityType headType = EntityMetadataCache.getDataEntityType("plat_quotelog");
        // The localized labels are loaded once per call, outside the loop, and reused for every
        // root node.
        String quoteDetailInfo = ResManager.loadKDString("取价详细信息", "QuoteLogTreeNodeHelper_0",
                "mpscmm-msbd-pricemodel", new Object[0]);
        String quoteSuccess = ResManager.loadKDString("取价服务成功", "QuoteLogTreeNodeHelper_1",
                "mpscmm-msbd-pricemodel", new Object[0]);
        String quoteMethod = ResManager.loadKDString("取价触发方式", "QuoteLogTreeNodeHelper_2",
                "mpscmm-msbd-pricemodel", new Object[0]);
        String fetchStarage = ResManager.loadKDString("获取取价策略", "QuoteLogTreeNodeHelper_3",
                "mpscmm-msbd-pricemodel", new Object[0]);
        String quoteStarage = ResManager.loadKDString("取价策略：", "QuoteLogTreeNodeHelper_4",
                "mpscmm-msbd-pricemodel", new Object[0]);
        String quoteCoverParam = ResManager.loadKDString("取价覆盖参数：", "QuoteLogTreeNodeHelper_5",
                "mpscmm-msbd-pricemodel", new Object[0]);
        String quoteAuto = ResManager.loadKDString("自动取价", "QuoteLogTreeNodeHelper_6",
                "mpscmm-msbd-pricemodel", new Object[0]);
        String quoteManu = ResManager.loadKDString("手工取价", "QuoteLogTreeNodeHelper_7",
                "mpscmm-msbd-pricemodel", new Object[0]);
        String readStarage = ResManager.loadKDString("解析取价策略", "QuoteLogTreeNodeHelper_8",
                "mpscmm-msbd-pricemodel", new Object[0]);
        String quoteStarageResult = ResManager.loadKDString("取价结果：", "QuoteLogTreeNodeHelper_9",
                "mpscmm-msbd-pricemodel", new Object[0]);
        for (int i = 0; i < totalLogTreeNodes.size(); i++) {
            TreeNode rootNode = totalLogTreeNodes.get(i);
            // Organisation, start and end time and bill come from the proxy and are the same on
            // every row. Only the source, result and key fields vary per root node.
            DynamicObject quoteLog = new DynamicObject(headType);
            quoteLog.set("quoteorg", quoteLogProxy.getQuoteOrgID());
            quoteLog.set("quotestarttime", quoteLogProxy.getStartTime());
            quoteLog.set("quoteendtime", quoteLogProxy.getEndTime());
            quoteLog.set("quotebill", quoteLogProxy.getQuoteBill());
            // The root node's data must be a QuoteLogNode, otherwise the cast throws
            // ClassCastException.
            QuoteLogNode node = (QuoteLogNode) rootNode.getData();
            quoteLog.set("quotesrcbill", node.getQuoteSrcBill());
            quoteLog.set("quotesrcno", node.getQuoteSrcNo());
            // The source sequence is set only when present. A non-numeric value makes
            // Integer.valueOf throw NumberFormatException and aborts the whole batch before
            // anything is saved.
            if (StringUtils.isNotEmpty(node.getQuoteSrcSeq())) {
                quoteLog.set("quotesrcseq", Integer.valueOf(node.getQuoteSrcSeq()));
            }
            quoteLog.set("logresult", node.getResultDesc());

            // 取价日志详细信息拼装
            StringBuilder logText = new StringBuilder(" ");
            // Without a strategy on the proxy the detail text stays the single-space placeholder.
            // Only the header fields, result and keys are then stored.
            DynamicObject starage = quoteLogProxy.getQuoteStratege();
            if (starage != null) {
                // A fresh builder drops the placeholder space, so the text starts directly with
                // the first heading.
                logText = new StringBuilder();
                // Each section is a heading from getFourLevel followed by body lines from
                // putTwoSpace. Every part is followed by "\n\n", so each becomes its own Markdown
                // paragraph.
                logText.append(MarkDownHelper.getFourLevel(new StringBuilder(quoteDetailInfo)));
                logText.append("\n\n");
                logText.append(MarkDownHelper.putTwoSpace(new StringBuilder(quoteSuccess)));
                logText.append("\n\n");

                logText.append(MarkDownHelper.getFourLevel(new StringBuilder(quoteMethod)));
                logText.append("\n\n");
                // Exactly one of the automatic or manual trigger labels is written, depending on
                // the proxy's isAuto flag.
                if (quoteLogProxy.isAuto()) {
                    logText.append(MarkDownHelper.putTwoSpace(new StringBuilder(quoteAuto)));
                    logText.append("\n\n");
                } else {
                    logText.append(MarkDownHelper.putTwoSpace(new StringBuilder(quoteManu)));
                    logText.append("\n\n");
                }

                logText.append(MarkDownHelper.getFourLevel(new StringBuilder(fetchStarage)));
                logText.append("\n\n");
                logText.append(MarkDownHelper.putTwoSpace(new StringBuilder(quoteStarage)));
                // Strategy number and name are separated by two "&emsp;" HTML em-space entities.
                logText.append(starage.getString("number")).append("&emsp;&emsp;")
                        .append(starage.getString("name"));
                logText.append("\n\n");

                logText.append(MarkDownHelper.putTwoSpace(new StringBuilder(quoteCoverParam)));
                // The stored cover-rule code is turned into a display name through
                // PriceCoverEnum.getName.
                logText.append(PriceCoverEnum.getName(starage.getString("pricecoverrule")));
                logText.append("\n\n");

                logText.append(MarkDownHelper.getFourLevel(new StringBuilder(readStarage)));
                logText.append("\n\n");

                // One child per scheme or calculation strategy, handled in list order. There is no
                // null check here, so a root reaching this point must have a non-null child list.
                List<TreeNode> schemeNodes = rootNode.getChildren();
                for (TreeNode schemeNode : schemeNodes) {
                    // 取出节点的序号
                    String[] idSeq = schemeNode.getId().split("__");
                    // longNumber is parsed first even when the id overrides it, so it must be
                    // numeric in every case. For example, id "123__4" with longNumber "2" gives
                    // seq 4, while id "123" with longNumber "2" gives seq 2.
                    int seq = Integer.parseInt(schemeNode.getLongNumber());
                    if (idSeq.length > 1) {
                        seq = Integer.parseInt(idSeq[1]);
                    }

                    String sceneType = schemeNode.getType();
                    // The node type is the scene type. A scheme log builder is tried first, and it
                    // receives the scheme collection of the proxy's current strategy.
                    QuoteLogBuilder schemeLogBuilder = SchemeLogBuilderFactory.getBuilder(sceneType);
                    if (schemeLogBuilder != null) {
                        // A node without matched results passes null as the last argument.
                        // Otherwise the list of strings set by the node builders is passed on.
                        if (schemeNode.getData() == null) {
                            logText.append(schemeLogBuilder.build(
                                    quoteLogProxy.getQuoteStrategeColl()
                                            .getQuoteSchemeColl(quoteLogProxy.getQuoteStratege()),
                                    schemeNode.getId(), seq, null));
                        } else {
                            logText.append(schemeLogBuilder.build(
                                    quoteLogProxy.getQuoteStrategeColl()
                                            .getQuoteSchemeColl(quoteLogProxy.getQuoteStratege()),
                                    schemeNode.getId(), seq, (List<String>) schemeNode.getData()));
                        }
                    } else {
                        // This branch runs only when no scheme builder exists for the scene type.
                        // The strategy factory must then return a builder, or the build call
                        // throws NullPointerException. Calculation builders receive the calc
                        // collection of the current strategy.
                        QuoteCalLogBuilder calLogbuilder = StrategyLogBuilderFactory.getBuilder(sceneType);

                        if (schemeNode.getData() == null) {
                            logText.append(calLogbuilder.build(
                                    quoteLogProxy.getQuoteStrategeColl()
                                            .getQuoteCalcColl(quoteLogProxy.getQuoteStratege()),
                                    schemeNode.getId(), seq, null));
                        } else {
                            logText.append(calLogbuilder.build(
                                    quoteLogProxy.getQuoteStrategeColl()
                                            .getQuoteCalcColl(quoteLogProxy.getQuoteStratege()),
                                    schemeNode.getId(), seq, (List<String>) schemeNode.getData()));
                        }
                    }

                    // Each child's block is closed by a blank line so the next one starts a new
                    // paragraph.
                    logText.append("\n\n");
                }

                // The result section reads logresult back from the row, where it was set from
                // node.getResultDesc(). The text is wrapped by thicker, then by putTwoSpace.
                logText.append(MarkDownHelper.getFourLevel(new StringBuilder(quoteStarageResult)));
                logText.append("\n\n");
                String starageResult = MarkDownHelper
                        .putTwoSpace(
                                MarkDownHelper.thicker(new StringBuilder(quoteLog.getString("logresult"))))
                        .toString();
                logText.append(starageResult);
            }

            // The assembled text, or the placeholder, is stored in logjson_tag.
            quoteLog.set("logjson_tag", logText.toString());

            // The root type carries the host-bill key. "1001__2002__3" gives bill id 1001, entry
            // id 2002 and bill seq 3, and "1001" gives only bill id 1001. Keys with two or four or
            // more parts set none of these fields.
            String key = rootNode.getType();
            String[] subKeys = key.split("__");
            if (subKeys.length == 3) {
                quoteLog.set("quotebillid", Long.valueOf(subKeys[0]));
                quoteLog.set("quotebillentryid", Long.valueOf(subKeys[1]));
                quoteLog.set("quotebillseq", Integer.parseInt(subKeys[2]));
            } else if (subKeys.length == 1) {
                quoteLog.set("quotebillid", Long.valueOf(subKeys[0]));
            }

            // The key is built from the bill and entry ids read back from the row. It is stored on
            // the row and in logKeys, so the delete below can match earlier rows saved under the
            // same keys.
            Long billID = quoteLog.getLong("quotebillid");
            Long billEntryID = quoteLog.getLong("quotebillentryid");
            String logKey = QuoteLogHelper.generateUniqueKey(billID, billEntryID);
            logKeys[i] = logKey;
            quoteLog.set("logkey", logKey);

            // Rows written here are NORMAL type. The quoting user is the current request user's
            // id, parsed as Long.
            quoteLog.set("logtype", LogTypeEnum.NORMAL.getValue());
            quoteLog.set("quoteuser", Long.valueOf(RequestContext.get().getUserId()));
            logArray[i] = quoteLog;
        }

        // requiresNew runs the deletes and the save in their own transaction, separate from any
        // caller transaction, so they commit or roll back together.
        TXHandle txHandle = TX.requiresNew("QuoteLogTreeNodeHelper");
        // error remembers any throwable so the finally block can attach a failure from close as
        // suppressed, instead of letting it replace the original exception.
        Throwable error = null;
        try {
            try {
                // 数据库日志删除(取值范围缩小至宿主单据+宿主单据分录范围)
                QFilter orgFilter = new QFilter("quoteorg", "=", quoteLogProxy.getQuoteOrgID());
                QFilter quoteBillFilter = new QFilter("quotebill", "=", quoteLogProxy.getQuoteBill());

                QFilter logKeyFilter = new QFilter("logkey", "in", logKeys);
                QFilter lotTypeFilter = new QFilter("logtype", "=", LogTypeEnum.NORMAL.getValue());
                // Only rows from runs that started strictly before this run's start time are
                // removed. A log written by a run starting at the same moment or later is left in
                // place.
                QFilter startDataFilter = new QFilter("quotestarttime", "<", quoteLogProxy.getStartTime());
                DeleteServiceHelper.delete("plat_quotelog",
                        new QFilter[]{orgFilter, quoteBillFilter, logKeyFilter, lotTypeFilter, startDataFilter});

                // The second delete clears EXCEPTION-type rows that have an empty log key for the
                // same organisation and host bill. It runs before the save, so the rows about to
                // be inserted cannot be matched.
                QFilter logDelKeyFilter = new QFilter("logkey", "=", "");
                lotTypeFilter = new QFilter("logtype", "=", LogTypeEnum.EXCEPTION.getValue());
                DeleteServiceHelper.delete("plat_quotelog",
                        new QFilter[]{logDelKeyFilter, lotTypeFilter, orgFilter, quoteBillFilter});

                // 日志持久化
                SaveServiceHelper.save(headType, logArray);
            } catch (KDBizException kde) {
                // Both catch branches mark the transaction for rollback and rethrow the same
                // exception, so the deletes are undone when the save fails.
                txHandle.markRollback();
                throw kde;
            } catch (Exception kde) {
                txHandle.markRollback();
                throw kde;
            }
        } catch (Throwable ex) {
            // The throwable is recorded before rethrowing so the close below knows an error is
            // pending.
            error = ex;
            throw ex;
        } finally {
            // With an error pending, a failure in close is added as suppressed to that error.
            // Without one, an exception from close propagates as is.
            if (txHandle != null) {
                if (error != null) {
                    try {
                        txHandle.close();
                    } catch (Throwable closeEx) {
                        error.addSuppressed(closeEx);
                    }
                } else {
                    txHandle.close();
                }
            }
        }
    }

    /**
     * 创建取价日志 按公式计算取价
     *
     * @param totalLogTreeNodes 传入的日志树节点集合
     * @param quoteLogProxy 取价日志对象
     */
    public static void createInnerQuoteLog(List<TreeNode> totalLogTreeNodes, QuoteInnerLogProxy quoteLogProxy) {
        // Builds logs for price calculation by formula, on the same row layout as createQuoteLog.
        // It adds calculation strategy, scheme group and feature value fields to each row.
        DynamicObject[] logArray = new DynamicObject[totalLogTreeNodes.size()];
        String[] logKeys = new String[totalLogTreeNodes.size()];
        MainEntityType headType = EntityMetadataCache.getDataEntityType("plat_quotelog");
        String quoteDetailInfo = ResManager.loadKDString("取价详细信息", "QuoteLogTreeNodeHelper_0",
                "mpscmm-msbd-pricemodel", new Object[0]);
        String quoteSuccess = ResManager.loadKDString("取价服务成功", "QuoteLogTreeNodeHelper_1",
                "mpscmm-msbd-pricemodel", new Object[0]);
        String quoteMethod = ResManager.loadKDString("取价触发方式", "QuoteLogTreeNodeHelper_2",
                "mpscmm-msbd-pricemodel", new Object[0]);
        // These labels describe a scheme group under a calculation factor rather than a quoting
        // strategy. The general labels share resource keys with createQuoteLog.
        String fetchSchemeGroup = ResManager.loadKDString("获取“计算因子”下的取价方案组",
                "QuoteLogTreeNodeHelper_12", "mpscmm-msbd-pricemodel", new Object[0]);
        String schemeGroup = ResManager.loadKDString("取价方案组：", "QuoteLogTreeNodeHelper_13",
                "mpscmm-msbd-pricemodel", new Object[0]);
        String quoteAuto = ResManager.loadKDString("自动取价", "QuoteLogTreeNodeHelper_6",
                "mpscmm-msbd-pricemodel", new Object[0]);
        String quoteManu = ResManager.loadKDString("手工取价", "QuoteLogTreeNodeHelper_7",
                "mpscmm-msbd-pricemodel", new Object[0]);
        String readStarage = ResManager.loadKDString("解析取价方案组", "QuoteLogTreeNodeHelper_14",
                "mpscmm-msbd-pricemodel", new Object[0]);
        String quoteStarageResult = ResManager.loadKDString("取价方案组价格结果：", "QuoteLogTreeNodeHelper_15",
                "mpscmm-msbd-pricemodel", new Object[0]);

        for (int i = 0; i < totalLogTreeNodes.size(); i++) {
            TreeNode rootNode = totalLogTreeNodes.get(i);
            DynamicObject quoteLog = new DynamicObject(headType);
            quoteLog.set("quoteorg", quoteLogProxy.getQuoteOrgID());
            quoteLog.set("quotestarttime", quoteLogProxy.getStartTime());
            quoteLog.set("quoteendtime", quoteLogProxy.getEndTime());
            quoteLog.set("quotebill", quoteLogProxy.getQuoteBill());
            // As in createQuoteLog, the root data must be a QuoteLogNode, and a non-numeric source
            // sequence throws NumberFormatException.
            QuoteLogNode node = (QuoteLogNode) rootNode.getData();
            quoteLog.set("quotesrcbill", node.getQuoteSrcBill());
            quoteLog.set("quotesrcno", node.getQuoteSrcNo());
            if (StringUtils.isNotEmpty(node.getQuoteSrcSeq())) {
                quoteLog.set("quotesrcseq", Integer.valueOf(node.getQuoteSrcSeq()));
            }
            quoteLog.set("logresult", node.getResultDesc());

            // 取价日志详细信息拼装
            StringBuilder logText = new StringBuilder(" ");
            List<TreeNode> schemeNodes = rootNode.getChildren();
            // The detail text is assembled only when the proxy has a scheme group and the root has
            // at least one child. Otherwise the single-space placeholder is stored.
            QuoteSchemeGroupInfo schemeGroupInfo = quoteLogProxy.getQuoteSchemeGroupInfo();
            // 没有方案组或方案节点时不拼装详细信息
            if (schemeGroupInfo != null && schemeNodes != null && schemeNodes.size() > 0) {
                // A fresh builder drops the placeholder space before the first heading is written.
                logText = new StringBuilder();
                logText.append(MarkDownHelper.getFourLevel(new StringBuilder(quoteDetailInfo)));
                logText.append("\n\n");
                logText.append(MarkDownHelper.putTwoSpace(new StringBuilder(quoteSuccess)));
                logText.append("\n\n");

                logText.append(MarkDownHelper.getFourLevel(new StringBuilder(quoteMethod)));
                logText.append("\n\n");
                if (quoteLogProxy.isAuto()) {
                    logText.append(MarkDownHelper.putTwoSpace(new StringBuilder(quoteAuto)));
                    logText.append("\n\n");
                } else {
                    logText.append(MarkDownHelper.putTwoSpace(new StringBuilder(quoteManu)));
                    logText.append("\n\n");
                }

                logText.append(MarkDownHelper.getFourLevel(new StringBuilder(fetchSchemeGroup)));
                logText.append("\n\n");
                // The group number and name are joined by two em-space entities, matching the
                // strategy line in createQuoteLog.
                logText.append(MarkDownHelper.putTwoSpace(new StringBuilder(schemeGroup)));
                logText.append(schemeGroupInfo.getNumber()).append("&emsp;&emsp;")
                        .append(schemeGroupInfo.getName());
                logText.append("\n\n");

                logText.append(MarkDownHelper.getFourLevel(new StringBuilder(readStarage)));
                logText.append("\n\n");

                // The children are handled as in createQuoteLog, but builder input comes from
                // quoteLogProxy.getQuoteStratege(). The inner proxy must therefore also supply a
                // strategy and its collection.
                for (TreeNode schemeNode : schemeNodes) {
                    // 取出节点的序号
                    String[] idSeq = schemeNode.getId().split("__");
                    // Same sequence rule as createQuoteLog: longNumber must parse, and the second
                    // "__" part of the id overrides it when present.
                    int seq = Integer.parseInt(schemeNode.getLongNumber());
                    if (idSeq.length > 1) {
                        seq = Integer.parseInt(idSeq[1]);
                    }

                    String sceneType = schemeNode.getType();
                    QuoteLogBuilder schemeLogBuilder = SchemeLogBuilderFactory.getBuilder(sceneType);
                    // Scheme builders are tried first. The strategy factory is used only when none
                    // matches, and it must then return a builder.
                    if (schemeLogBuilder != null) {
                        if (schemeNode.getData() == null) {
                            logText.append(schemeLogBuilder.build(
                                    quoteLogProxy.getQuoteStrategeColl()
                                            .getQuoteSchemeColl(quoteLogProxy.getQuoteStratege()),
                                    schemeNode.getId(), seq, null));
                        } else {
                            logText.append(schemeLogBuilder.build(
                                    quoteLogProxy.getQuoteStrategeColl()
                                            .getQuoteSchemeColl(quoteLogProxy.getQuoteStratege()),
                                    schemeNode.getId(), seq, (List<String>) schemeNode.getData()));
                        }
                    } else {
                        QuoteCalLogBuilder calLogbuilder = StrategyLogBuilderFactory.getBuilder(sceneType);

                        if (schemeNode.getData() == null) {
                            logText.append(calLogbuilder.build(
                                    quoteLogProxy.getQuoteStrategeColl()
                                            .getQuoteCalcColl(quoteLogProxy.getQuoteStratege()),
                                    schemeNode.getId(), seq, null));
                        } else {
                            logText.append(calLogbuilder.build(
                                    quoteLogProxy.getQuoteStrategeColl()
                                            .getQuoteCalcColl(quoteLogProxy.getQuoteStratege()),
                                    schemeNode.getId(), seq, (List<String>) schemeNode.getData()));
                        }
                    }
                    logText.append("\n\n");
                }

                logText.append(MarkDownHelper.getFourLevel(new StringBuilder(quoteStarageResult)));
                logText.append("\n\n");
                // The result line repeats logresult from the row, wrapped by thicker and then
                // putTwoSpace.
                String starageResult = MarkDownHelper
                        .putTwoSpace(
                                MarkDownHelper.thicker(new StringBuilder(quoteLog.getString("logresult"))))
                        .toString();
                logText.append(starageResult);
            }

            quoteLog.set("logjson_tag", logText.toString());

            // Same key layout as createQuoteLog: three "__" parts set bill id, entry id and seq,
            // and one part sets only the bill id.
            String key = rootNode.getType();
            String[] subKeys = key.split("__");
            if (subKeys.length == 3) {
                quoteLog.set("quotebillid", Long.valueOf(subKeys[0]));
                quoteLog.set("quotebillentryid", Long.valueOf(subKeys[1]));
                quoteLog.set("quotebillseq", Integer.parseInt(subKeys[2]));
            } else if (subKeys.length == 1) {
                quoteLog.set("quotebillid", Long.valueOf(subKeys[0]));
            }

            Long billID = quoteLog.getLong("quotebillid");
            Long billEntryID = quoteLog.getLong("quotebillentryid");
            // The log key is kept in logKeys as in the other create methods.
            String logKey = QuoteLogHelper.generateUniqueKey(billID, billEntryID);
            logKeys[i] = logKey;
            quoteLog.set("logkey", logKey);

            quoteLog.set("logtype", LogTypeEnum.NORMAL.getValue());
            quoteLog.set("quoteuser", Long.valueOf(RequestContext.get().getUserId()));

            // 计算策略、方案组、特征值字段
            String calcID = quoteLogProxy.getQuoteCalcInfo().getId();
            // 进入计算逻辑，取第一级
            calcID = calcID.split("__")[0];
            // The calc id keeps only the part before the first "__". For example, "7001__2" is
            // stored as 7001, so that part must be numeric.
            quoteLog.set("calstrategy", Long.valueOf(calcID));
            // Scheme group and calc info are read here without a null check. The proxy must
            // provide both even when the detail block above was skipped for a missing group.
            Long groupID = quoteLogProxy.getQuoteSchemeGroupInfo().getId();
            quoteLog.set("quoteschemegroup", groupID);
            // Only this method writes the feature value, taken from the root's QuoteLogNode.
            quoteLog.set("featurevalue", node.getFeatureValue());
            logArray[i] = quoteLog;
        }

        // Before saving, only EXCEPTION-type rows with an empty log key for this organisation and
        // host bill are deleted. Earlier NORMAL rows are not removed here.
        TXHandle txHandle = TX.requiresNew("QuoteLogTreeNodeHelper");
        Throwable error = null;
        try {
            try {
                // 删除该组织及宿主单据下的异常日志
                QFilter orgFilter = new QFilter("quoteorg", "=", quoteLogProxy.getQuoteOrgID());
                QFilter quoteBillFilter = new QFilter("quotebill", "=", quoteLogProxy.getQuoteBill());

                QFilter logDelKeyFilter = new QFilter("logkey", "=", "");
                QFilter lotTypeFilter = new QFilter("logtype", "=", LogTypeEnum.EXCEPTION.getValue());
                DeleteServiceHelper.delete("plat_quotelog",
                        new QFilter[]{logDelKeyFilter, lotTypeFilter, orgFilter, quoteBillFilter});

                // 日志持久化
                SaveServiceHelper.save(headType, logArray);
            } catch (KDBizException kde) {
                // Either exception path marks the transaction for rollback, so the delete is
                // undone when the save fails, and then rethrows.
                txHandle.markRollback();
                throw kde;
            } catch (Exception kde) {
                txHandle.markRollback();
                throw kde;
            }
        } catch (Throwable ex) {
            error = ex;
            throw ex;
        } finally {
            // Closing follows the same pattern as createQuoteLog, adding a close failure as
            // suppressed when an error is already pending.
            if (txHandle != null) {
                if (error != null) {
                    try {
                        txHandle.close();
                    } catch (Throwable closeEx) {
                        error.addSuppressed(closeEx);
                    }
                } else {
                    txHandle.close();
                }
            }
        }
    }

    /**
     * 创建取价方案组日志
     *
     * @param totalLogTreeNodes 传入的日志树节点集合
     * @param quoteLogProxy 取价日志对象
     */
    public static void createSchemeGrpQuoteLog(List<TreeNode> totalLogTreeNodes, QuoteSchemeGrpLogProxy quoteLogProxy) {
        // Builds logs for a scheme group whose price is taken from a field of the quoting bill.
        // There are no per-child builder sections; the field is named by the root node's text.
        DynamicObject[] logArray = new DynamicObject[totalLogTreeNodes.size()];
        String[] logKeys = new String[totalLogTreeNodes.size()];
        MainEntityType headType = EntityMetadataCache.getDataEntityType("plat_quotelog");
        String quoteDetailInfo = ResManager.loadKDString("取价详细信息", "QuoteLogTreeNodeHelper_0",
                "mpscmm-msbd-pricemodel", new Object[0]);
        String quoteSuccess = ResManager.loadKDString("取价服务成功", "QuoteLogTreeNodeHelper_1",
                "mpscmm-msbd-pricemodel", new Object[0]);
        String quoteMethod = ResManager.loadKDString("取价触发方式", "QuoteLogTreeNodeHelper_2",
                "mpscmm-msbd-pricemodel", new Object[0]);
        String fetchSchemeGroup = ResManager.loadKDString("获取“计算因子”下的取价方案组",
                "QuoteLogTreeNodeHelper_12", "mpscmm-msbd-pricemodel", new Object[0]);
        String schemeGroup = ResManager.loadKDString("取价方案组：", "QuoteLogTreeNodeHelper_13",
                "mpscmm-msbd-pricemodel", new Object[0]);
        String quoteAuto = ResManager.loadKDString("自动取价", "QuoteLogTreeNodeHelper_6",
                "mpscmm-msbd-pricemodel", new Object[0]);
        String quoteManu = ResManager.loadKDString("手工取价", "QuoteLogTreeNodeHelper_7",
                "mpscmm-msbd-pricemodel", new Object[0]);
        String readStarage = ResManager.loadKDString("解析取价方案组", "QuoteLogTreeNodeHelper_14",
                "mpscmm-msbd-pricemodel", new Object[0]);
        String quoteStarageResult = ResManager.loadKDString("取价方案组价格结果：", "QuoteLogTreeNodeHelper_15",
                "mpscmm-msbd-pricemodel", new Object[0]);
        // This extra label introduces the bill field that the group price came from.
        String quoteSchemeGroupInfo = ResManager.loadKDString("方案组价格结果来自取价单据字段：",
                "QuoteLogTreeNodeHelper_16", "mpscmm-msbd-pricemodel", new Object[0]);

        for (int i = 0; i < totalLogTreeNodes.size(); i++) {
            TreeNode rootNode = totalLogTreeNodes.get(i);
            DynamicObject quoteLog = new DynamicObject(headType);
            quoteLog.set("quoteorg", quoteLogProxy.getQuoteOrgID());
            quoteLog.set("quotestarttime", quoteLogProxy.getStartTime());
            quoteLog.set("quoteendtime", quoteLogProxy.getEndTime());
            quoteLog.set("quotebill", quoteLogProxy.getQuoteBill());
            // The root data must again be a QuoteLogNode. The source fields are copied as in the
            // other create methods.
            QuoteLogNode node = (QuoteLogNode) rootNode.getData();
            quoteLog.set("quotesrcbill", node.getQuoteSrcBill());
            quoteLog.set("quotesrcno", node.getQuoteSrcNo());
            if (StringUtils.isNotEmpty(node.getQuoteSrcSeq())) {
                quoteLog.set("quotesrcseq", Integer.valueOf(node.getQuoteSrcSeq()));
            }
            quoteLog.set("logresult", node.getResultDesc());

            // 取价日志详细信息拼装
            StringBuilder logText = new StringBuilder();
            // The builder starts empty here, not with a space, so a proxy without a scheme group
            // stores no detail text.
            QuoteSchemeGroupInfo schemeGroupInfo = quoteLogProxy.getQuoteSchemeGroupInfo();
            // 没有方案组时不拼装详细信息
            if (schemeGroupInfo != null) {
                // The detail sections are built only when the proxy has a scheme group, whether or
                // not the root has children.
                logText = new StringBuilder();
                logText.append(MarkDownHelper.getFourLevel(new StringBuilder(quoteDetailInfo)));
                logText.append("\n\n");
                logText.append(MarkDownHelper.putTwoSpace(new StringBuilder(quoteSuccess)));
                logText.append("\n\n");

                logText.append(MarkDownHelper.getFourLevel(new StringBuilder(quoteMethod)));
                logText.append("\n\n");
                if (quoteLogProxy.isAuto()) {
                    logText.append(MarkDownHelper.putTwoSpace(new StringBuilder(quoteAuto)));
                    logText.append("\n\n");
                } else {
                    logText.append(MarkDownHelper.putTwoSpace(new StringBuilder(quoteManu)));
                    logText.append("\n\n");
                }

                logText.append(MarkDownHelper.getFourLevel(new StringBuilder(fetchSchemeGroup)));
                logText.append("\n\n");
                logText.append(MarkDownHelper.putTwoSpace(new StringBuilder(schemeGroup)));
                logText.append(schemeGroupInfo.getNumber()).append("&emsp;&emsp;")
                        .append(schemeGroupInfo.getName());
                logText.append("\n\n");

                logText.append(MarkDownHelper.getFourLevel(new StringBuilder(readStarage)));
                logText.append("\n\n");
                // In place of per-child blocks, one indented line joins the field-source label and
                // rootNode.getText(). The root's text must therefore name that field.
                logText.append(MarkDownHelper.putTwoSpace(new StringBuilder(quoteSchemeGroupInfo).append(rootNode.getText())));
                logText.append("\n\n");

                logText.append(MarkDownHelper.getFourLevel(new StringBuilder(quoteStarageResult)));
                logText.append("\n\n");
                // The result section has the same layout as the other methods and repeats
                // logresult from the row.
                String starageResult = MarkDownHelper
                        .putTwoSpace(
                                MarkDownHelper.thicker(new StringBuilder(quoteLog.getString("logresult"))))
                        .toString();
                logText.append(starageResult);
            }

            quoteLog.set("logjson_tag", logText.toString());

            // The bill id, entry id and seq are parsed from the root type with the same three-part
            // or one-part rule.
            String key = rootNode.getType();
            String[] subKeys = key.split("__");
            if (subKeys.length == 3) {
                quoteLog.set("quotebillid", Long.valueOf(subKeys[0]));
                quoteLog.set("quotebillentryid", Long.valueOf(subKeys[1]));
                quoteLog.set("quotebillseq", Integer.parseInt(subKeys[2]));
            } else if (subKeys.length == 1) {
                quoteLog.set("quotebillid", Long.valueOf(subKeys[0]));
            }

            Long billID = quoteLog.getLong("quotebillid");
            Long billEntryID = quoteLog.getLong("quotebillentryid");
            // The log key is derived from the bill and entry ids read back from the row.
            String logKey = QuoteLogHelper.generateUniqueKey(billID, billEntryID);
            logKeys[i] = logKey;
            quoteLog.set("logkey", logKey);

            quoteLog.set("logtype", LogTypeEnum.NORMAL.getValue());
            quoteLog.set("quoteuser", Long.valueOf(RequestContext.get().getUserId()));

            // 计算策略、方案组字段
            String calcID = quoteLogProxy.getQuoteCalcInfo().getId();
            // 进入计算逻辑，取第一级
            calcID = calcID.split("__")[0];
            // Only the part of the calc id before the first "__" is stored, so "7001__2" becomes
            // 7001.
            quoteLog.set("calstrategy", Long.valueOf(calcID));
            // The group id is read without a null check, so a proxy without a scheme group throws
            // NullPointerException here even though the text block above skipped it.
            Long groupID = quoteLogProxy.getQuoteSchemeGroupInfo().getId();
            quoteLog.set("quoteschemegroup", groupID);
            logArray[i] = quoteLog;
        }

        // As in createInnerQuoteLog, only EXCEPTION-type rows with an empty log key for this
        // organisation and bill are deleted before saving.
        TXHandle txHandle = TX.requiresNew("QuoteLogTreeNodeHelper");
        Throwable error = null;
        try {
            try {
                // 删除该组织及宿主单据下的异常日志
                QFilter orgFilter = new QFilter("quoteorg", "=", quoteLogProxy.getQuoteOrgID());
                QFilter quoteBillFilter = new QFilter("quotebill", "=", quoteLogProxy.getQuoteBill());

                QFilter logDelKeyFilter = new QFilter("logkey", "=", "");
                QFilter lotTypeFilter = new QFilter("logtype", "=", LogTypeEnum.EXCEPTION.getValue());
                DeleteServiceHelper.delete("plat_quotelog",
                        new QFilter[]{logDelKeyFilter, lotTypeFilter, orgFilter, quoteBillFilter});

                // 日志持久化
                SaveServiceHelper.save(headType, logArray);
            } catch (KDBizException kde) {
                // A failure in the delete or the save marks the new transaction for rollback, and
                // the exception is rethrown to the caller.
                txHandle.markRollback();
                throw kde;
            } catch (Exception kde) {
                txHandle.markRollback();
                throw kde;
            }
        } catch (Throwable ex) {
            error = ex;
            throw ex;
        } finally {
            // A close failure is suppressed onto a pending error; otherwise it propagates.
            if (txHandle != null) {
                if (error != null) {
                    try {
                        txHandle.close();
                    } catch (Throwable closeEx) {
                        error.addSuppressed(closeEx);
                    }
                } else {
                    txHandle.close();
                }
            }
        }
    }

    /**
     * 创建取价策略日志
     * @param totalLogTreeNodes 传入的日志树节点集合
     * @param strategeLogProxy 取价日志对象
     * @param reasonType 取价策略无结果类型
     */
    public static void createQuoteStrategeLog(List<TreeNode> totalLogTreeNodes, QuoteStrategeLogProxy strategeLogProxy,
                                              String reasonType) {
        // Writes logs for the case where no single quoting strategy was found. The text holds only
        // the general header and a failure heading chosen by reasonType.
        DynamicObject[] logArray = new DynamicObject[totalLogTreeNodes.size()];
        String[] logKeys = new String[totalLogTreeNodes.size()];
        MainEntityType headType = EntityMetadataCache.getDataEntityType("plat_quotelog");
        String quoteDetailInfo = ResManager.loadKDString("取价详细信息", "QuoteLogTreeNodeHelper_0",
                "mpscmm-msbd-pricemodel", new Object[0]);
        String quoteSuccess = ResManager.loadKDString("取价服务成功", "QuoteLogTreeNodeHelper_1",
                "mpscmm-msbd-pricemodel", new Object[0]);
        // "MULTI" selects the several-strategies-hit message and "NONE" the no-strategy-hit
        // message. Any other value leaves the failure heading text empty.
        String fetchStarage = "";
        if ("MULTI".equals(reasonType)) {
            fetchStarage = ResManager.loadKDString("获取取价策略失败，命中多条取价策略。", "QuoteLogTreeNodeHelper_10",
                    "mpscmm-msbd-pricemodel", new Object[0]);
        } else  if ("NONE".equals(reasonType)) {
            fetchStarage = ResManager.loadKDString("获取取价策略失败，没有命中取价策略。", "QuoteLogTreeNodeHelper_11",
                    "mpscmm-msbd-pricemodel", new Object[0]);
        }

        for (int i = 0; i < totalLogTreeNodes.size(); i++) {
            TreeNode rootNode = totalLogTreeNodes.get(i);
            DynamicObject quoteLog = new DynamicObject(headType);
            quoteLog.set("quoteorg", strategeLogProxy.getQuoteOrgID());
            quoteLog.set("quotestarttime", strategeLogProxy.getStartTime());
            quoteLog.set("quoteendtime", strategeLogProxy.getEndTime());
            quoteLog.set("quotebill", strategeLogProxy.getQuoteBill());
            // Only the result description is taken from the root's QuoteLogNode. No source bill,
            // number or sequence is written here.
            QuoteLogNode node = (QuoteLogNode) rootNode.getData();
            quoteLog.set("logresult", node.getResultDesc());

            // 取价日志详细信息拼装
            StringBuilder logText = new StringBuilder();
            // Unlike the other create methods, the detail text is built for every root with no
            // precondition. It is the general header followed by the failure heading.
            logText.append(MarkDownHelper.getFourLevel(new StringBuilder(quoteDetailInfo)));
            logText.append("\n\n");
            logText.append(MarkDownHelper.putTwoSpace(new StringBuilder(quoteSuccess)));
            logText.append("\n\n");

            logText.append(MarkDownHelper.getFourLevel(new StringBuilder(fetchStarage)));
            logText.append("\n\n");

            quoteLog.set("logjson_tag", logText.toString());

            // The key layout is the same: three "__" parts set bill id, entry id and seq, and one
            // part sets only the bill id.
            String key = rootNode.getType();
            String[] subKeys = key.split("__");
            if (subKeys.length == 3) {
                quoteLog.set("quotebillid", Long.valueOf(subKeys[0]));
                quoteLog.set("quotebillentryid", Long.valueOf(subKeys[1]));
                quoteLog.set("quotebillseq", Integer.parseInt(subKeys[2]));
            } else if (subKeys.length == 1) {
                quoteLog.set("quotebillid", Long.valueOf(subKeys[0]));
            }

            Long billID = quoteLog.getLong("quotebillid");
            Long billEntryID = quoteLog.getLong("quotebillentryid");
            // The log key is derived from the bill and entry ids and kept in logKeys for the
            // NORMAL-row delete.
            String logKey = QuoteLogHelper.generateUniqueKey(billID, billEntryID);
            logKeys[i] = logKey;
            quoteLog.set("logkey", logKey);
            quoteLog.set("logtype", LogTypeEnum.NORMAL.getValue());
            quoteLog.set("quoteuser", Long.valueOf(RequestContext.get().getUserId()));
            logArray[i] = quoteLog;
        }

        // With no root nodes, no transaction is opened and nothing is deleted or saved.
        if (logArray.length > 0) {
            TXHandle txHandle = TX.requiresNew("QuoteLogTreeNodeHelper");
            Throwable error = null;
            try {
                try {
                    // 数据库日志删除(取值范围缩小至宿主单据+宿主单据分录范围)
                    QFilter orgFilter = new QFilter("quoteorg", "=", strategeLogProxy.getQuoteOrgID());
                    QFilter quoteBillFilter = new QFilter("quotebill", "=", strategeLogProxy.getQuoteBill());

                    // There is no start-time filter in this delete, so any NORMAL row for this
                    // organisation, bill and key set is removed, whenever it was written.
                    QFilter logKeyFilter = new QFilter("logkey", "in", logKeys);
                    QFilter lotTypeFilter = new QFilter("logtype", "=", LogTypeEnum.NORMAL.getValue());
                    DeleteServiceHelper.delete("plat_quotelog",
                            new QFilter[]{orgFilter, quoteBillFilter, logKeyFilter, lotTypeFilter});

                    // EXCEPTION-type rows with an empty log key for the same organisation and bill
                    // are cleared next, before the new rows are saved.
                    QFilter logDelKeyFilter = new QFilter("logkey", "=", "");
                    lotTypeFilter = new QFilter("logtype", "=", LogTypeEnum.EXCEPTION.getValue());
                    DeleteServiceHelper.delete("plat_quotelog",
                            new QFilter[]{logDelKeyFilter, lotTypeFilter, orgFilter, quoteBillFilter});

                    // 日志持久化
                    SaveServiceHelper.save(headType, logArray);
                } catch (KDBizException kde) {
                    // Both catch branches mark the transaction for rollback before rethrowing, so
                    // the deletes do not persist without the save.
                    txHandle.markRollback();
                    throw kde;
                } catch (Exception kde) {
                    txHandle.markRollback();
                    throw kde;
                }
            } catch (Throwable ex) {
                error = ex;
                throw ex;
            } finally {
                // The handle is closed in every case, and a close failure is attached as
                // suppressed when an exception is already propagating.
                if (txHandle != null) {
                    if (error != null) {
                        try {
                            txHandle.close();
                        } catch (Throwable closeEx) {
                            error.addSuppressed(closeEx);
                        }
                    } else {
                        txHandle.close();
                    }
                }
            }
        }
    }
}
