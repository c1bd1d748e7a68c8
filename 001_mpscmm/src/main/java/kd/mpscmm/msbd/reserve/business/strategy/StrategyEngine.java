/*
 * Runs a reservation strategy. Its rule entries are sorted by rule_seq, and each referenced
 * inventory rule is applied in turn: RuleEngine produces a DataSet of candidate stock, and a
 * handler chosen by the entry's rule_way turns that DataSet into reservation results. The
 * deprecated per-entry execute builds one EntryReserveResult. After each rule it merges the rule's
 * result if that result did not fail, then re-grades the total against the entry's required base
 * quantity. The batch execute works on a list of RequestBillEntryParam, loads all rules in one
 * cached query, runs handlers and optional rule plugins over the params, then calls calQtyStore on
 * each.
 */
package kd.mpscmm.msbd.reserve.business.strategy;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.SchemeHelper;
import kd.mpscmm.msbd.reserve.business.record.RequestBillEntryParam;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.ReserveResultType;
import kd.mpscmm.msbd.reserve.business.strategy.result.ResultHandlerFactory;
import kd.mpscmm.msbd.reserve.business.strategy.result.StdInvResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.handler.billresult.RuleResultHandlerFactory;

/**
 * <p>说明<p>
 * 策略引擎
 *
 */
public final class StrategyEngine {

    /**
     * @param context 上下文
     * @param strategy 策略
     * @param requestEntry 请求单分录
     * @return kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult
     * @Description 执行策略
     */
    @Deprecated
    public static EntryReserveResult execute(ReserveContext context, DynamicObject strategy, DynamicObject requestEntry) {
        // The trace span is closed by try-with-resources whether the loop returns normally or
        // throws.
        try (TraceSpan trace = Tracer.create("StrategyEngine", "execute")) {
            // 按规则分录（rule_entry）的 规则优先级（rule_seq） 升序进行排序，并取出所有分录执行规则引擎
            DynamicObjectCollection ruleEntryList = strategy.getDynamicObjectCollection("rule_entry");
            // Rules run in ascending rule_seq order, so results from lower-sequence rules are
            // merged into the strategy result first.
            DynamicObjectCollection orderRuleEntryList = SchemeHelper.sortCollectionByField(ruleEntryList,
                    "rule_seq");
            EntryReserveResult strategyResult = new EntryReserveResult();
            // The result is identified by the request entry's seq and primary key.
            strategyResult.setSeq(requestEntry.getInt("seq"));
            strategyResult.setEntryId(requestEntry.getPkValue());
            for (int i = 0; i < orderRuleEntryList.size(); i++) {
                DynamicObject value = ((DynamicObject) orderRuleEntryList.get(i)).getDynamicObject("reserve_inv_rule");
                // 规则引擎执行
                DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache(value.getPkValue(), "msmod_reserve_inv_rule");
                DataSet ruleDataSet = RuleEngine.execute(context, rule, requestEntry);
                // 执行规则结果处理，并将结果放入策略级别结果集中
                processRuleResult(context, strategyResult, (DynamicObject) orderRuleEntryList.get(i), requestEntry, ruleDataSet, rule);
            }
            // With no rule entries the loop never calls validation, so the result keeps its
            // initial type and quantities.
            return strategyResult;

        }
    }

    /**
     * @param context 上下文
     * @param strategyResult 策略级别结果集
     * @param ruleEntry 规则分录
     * @param requestEntry 当前操作分录
     * @param ruleDataSet 规则的结果集
     * @Description 规则结果处理
     */
    private static void processRuleResult(ReserveContext context, EntryReserveResult strategyResult,
            DynamicObject ruleEntry, DynamicObject requestEntry, DataSet ruleDataSet, DynamicObject rule) {

        // rule_way selects the result handler, which receives the accumulated strategyResult as
        // well as the context, the rule's DataSet, the request entry and the rule.
        String ruleWay = ruleEntry.getString("rule_way");

        // 获取当前规则的结果
        EntryReserveResult ruleResult = ResultHandlerFactory.getHandler(ruleWay).handle(strategyResult, context, ruleDataSet, requestEntry, rule);

        // A Failed rule result is not merged, but grading still runs afterwards on every rule, so
        // quantities from earlier rules stay in the total and the type reflects the totals merged
        // so far.
        if (ReserveResultType.Failed != ruleResult.getReserveResultType()) {
            /*
             *  EntryReserveResult, 是一个请求的处理结果, StdInvResult是规则拆分的比例结果
             * 1. 这个分录拆成了多个规则, 比如有两个： EntryReserveResult1, EntryReserveResult2
             * 2. 每个规则拆成了多个标准来源：EntryReserveResult1: StdInvResult11, StdInvResult12
             *                           EntryReserveResult2: StdInvResult21, StdInvResult22
             */
            mergeResult(strategyResult, ruleResult);
        }
        //判断分录是否完全匹配
        validateStrategyResult(context, strategyResult, requestEntry);
    }

    /**
     * 将多个规则结果数据合并
     *
     * @param strategyResult 策略级别结果集
     * @param ruleResult 当前规则级别结果集
     */
    private static void mergeResult(EntryReserveResult strategyResult, EntryReserveResult ruleResult) {
        List<StdInvResult> strategyResults = strategyResult.getStdInvResultList();
        List<StdInvResult> ruleResults = ruleResult.getStdInvResultList();
        for (int j = 0; j < ruleResults.size(); j++) {
            // Only sources with a positive base quantity are kept; e.g. rule sources with base
            // quantities 4 and 0 add one entry to the list and raise reservedBaseQty by 4.
            if (ruleResults.get(j).getBaseQty().compareTo(BigDecimal.ZERO) > 0) {
                strategyResults.add(ruleResults.get(j));
                // The three reserved totals move together: each kept source adds its qty, base qty
                // and second qty from the same StdInvResult.
                strategyResult.setReservedQty(strategyResult.getReservedQty().add(ruleResults.get(j).getQty()));
                strategyResult.setReservedBaseQty(strategyResult.getReservedBaseQty().add(ruleResults.get(j).getBaseQty()));
                strategyResult.setReservedQty2nd(strategyResult.getReservedQty2nd().add(ruleResults.get(j).getQty2nd()));
            }
        }
    }

    /**
     * 验证当前分录的预留结果是否完全成功
     *
     * @param strategyResult 策略级别结果集
     * @param requestEntry 请求单分录
     */
    private static void validateStrategyResult(ReserveContext context, EntryReserveResult strategyResult,
            DynamicObject requestEntry) {
        // Compares the merged base quantity with the entry's full required base_qty obtained from
        // the context.
        int compareResult = strategyResult.getReservedBaseQty().compareTo(context.getAllQty(requestEntry, "base_qty"));
        int isReserved = strategyResult.getReservedBaseQty().compareTo(BigDecimal.ZERO);
        // Checked in this order: nothing reserved is Failed with a "no available stock" message;
        // otherwise, e.g. required 10 base units, reserved 6 gives PartSuccess, and reserved 10 or
        // 12 gives FullSuccess. Both success cases clear the message.
        if (isReserved <= 0) {
            strategyResult.setErrorMsg(ResManager.loadKDString("未找到可用库存。",
                    "StrategyEngine_0", "mpscmm-mscommon-reserve", new Object[0]));
            strategyResult.setReserveResultType(ReserveResultType.Failed);
        } else if (compareResult < 0) {
            strategyResult.setReserveResultType(ReserveResultType.PartSuccess);
            strategyResult.setErrorMsg("");
        } else if (compareResult >= 0) {
            strategyResult.setReserveResultType(ReserveResultType.FullSuccess);
            strategyResult.setErrorMsg("");
        }
    }

    /**
     * Mutates the caller's list: entries that already succeeded in an earlier round are removed,
     * and the rest have their previous results cleared before any rule runs.
     */
    public static void execute(ReserveContext context, List<RequestBillEntryParam> entryParams, DynamicObject strategy) {
        // 上轮已成功的分录不再执行策略
        Iterator<RequestBillEntryParam> it = entryParams.iterator();
        while (it.hasNext()) {
            RequestBillEntryParam next = it.next();
            if (next.isSuccess()) {
                it.remove();
            } else {
                next.clearResult();
            }
        }
        // When every entry had already succeeded, no rules are loaded or queried.
        if (entryParams.isEmpty()) {
            return;
        }
        DynamicObjectCollection ruleEntryList = strategy.getDynamicObjectCollection("rule_entry");
        // All referenced rules are fetched in one cached query keyed by primary key; the sort
        // below only orders the rule entries.
        Map<Object, DynamicObject> ruleMap = getRuleMap(ruleEntryList);
        DynamicObjectCollection orderRuleEntryList = SchemeHelper.sortCollectionByField(ruleEntryList, "rule_seq");

        for (int i = 0; i < orderRuleEntryList.size(); i++) {
            DynamicObject value = ((DynamicObject) orderRuleEntryList.get(i)).getDynamicObject("reserve_inv_rule");
            String ruleWay = ((DynamicObject) orderRuleEntryList.get(i)).getString("rule_way");
            // A rule entry whose rule is missing from the loaded map is skipped instead of failing
            // the strategy.
            DynamicObject rule = ruleMap.get(value.getPkValue());
            if (rule == null) {
                continue;
            }
            //规则引擎批量查询
            DataSet invDataSet = RuleEngine.executeBatch(context, rule, entryParams);
            //规则引擎处理
            processRuleResult(context, entryParams, invDataSet, ruleWay, rule, strategy.getLong("id"));
            // For each rule, one batch query covers every remaining entry and the rule_way handler
            // processes it. When use_plugin is set, the plugin named by rule_plugin then runs on
            // the same params the handler just processed.
            boolean userPlugin = rule.getBoolean("use_plugin");
            if (userPlugin) {
                RuleResultHandlerFactory.getResultHandlerPlugin(rule.getString("rule_plugin")).handle(context, entryParams);
            }
        }
        // calQtyStore runs once per entry, after all rules have been applied.
        for (RequestBillEntryParam entryParam : entryParams) {
            entryParam.calQtyStore();
        }
    }

    /**
     * Duplicate rule references collapse in the Set, so each rule is requested once, and null
     * references are ignored. With no ids the cache is not queried and an empty map is returned.
     */
    public static Map<Object, DynamicObject> getRuleMap(DynamicObjectCollection ruleEntryList) {
        Set<Object> ruleIds = new HashSet<>(ruleEntryList.size());
        for (DynamicObject ruleEntry : ruleEntryList) {
            DynamicObject rule = ruleEntry.getDynamicObject("reserve_inv_rule");
            if (rule != null) {
                ruleIds.add(rule.getPkValue());
            }
        }
        if (ruleIds.isEmpty()) {
            return new HashMap<>(0);
        }
        return BusinessDataServiceHelper.loadFromCache("msmod_reserve_inv_rule", new QFilter("id", "in", ruleIds).toArray());
    }

    /**
     * Unlike the single-entry overload this returns nothing; the handler picked by ruleWay
     * receives the whole params list together with the DataSet, the rule and the strategy id.
     */
    private static void processRuleResult(ReserveContext context, List<RequestBillEntryParam> entryParams,
            DataSet readData, String ruleWay, DynamicObject rule, Long strategyId) {
        // 获取当前规则的结果： 一条规则就是一条规则处理器
        ResultHandlerFactory.getHandler(ruleWay).handle(entryParams, context, readData, rule, strategyId);
    }

}
