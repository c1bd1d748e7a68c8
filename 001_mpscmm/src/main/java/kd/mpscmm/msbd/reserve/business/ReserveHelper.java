/*
 * Reserves stock for demand bills and reports how each entry fared. Each bill gets a
 * ReserveContext. The scheme's result-handler type then sends it either to whole-bill reservation
 * (ReserveForSuit) or to per-entry reservation driven by the scheme's ordered strategies. Entry
 * outcomes are rolled up into a bill outcome and passed to the default result handler, plus a
 * plugin handler when the scheme asks for one. The batch entry points load schemes and strategies
 * once, group bills by scheme, and reserve each bill after logically removing its earlier records;
 * ThreadCache keys ReserveOpType and reserveHighHotTransId carry per-thread state through that
 * step. Other helpers cover BOTP upstream lookup, filtering bills whose upstream bills already
 * hold reservations, unit conversion, reading field paths, and building difference messages.
 */
package kd.mpscmm.msbd.reserve.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.business.record.RequestBillEntryParam;
import kd.mpscmm.msbd.reserve.business.strategy.StrategyEngine;
import kd.mpscmm.msbd.reserve.business.strategy.engine.parser.FilterParser;
import kd.mpscmm.msbd.reserve.business.strategy.engine.scene.ReserveForSuit;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.ReserveResultType;
import kd.mpscmm.msbd.reserve.business.strategy.result.handler.billresult.BillResultHandlerFactory;
import kd.mpscmm.msbd.reserve.common.colsAssist.SelectParams;
import kd.mpscmm.msbd.reserve.common.constant.ReserveSpuDiff;
import kd.mpscmm.msbd.reserve.common.constant.StdRequestBillConst;
import kd.mpscmm.msbd.reserve.common.util.FormUtil;
import kd.mpscmm.msbd.reserve.common.util.ResUtil;

/**
 * 预留相关处理帮助类
 *
 */
public class ReserveHelper {

	/**
	 * Shared logger; the filtering and batch methods use it to record skipped bills and swallowed
	 * exceptions instead of failing the call.
	 */
	private static final Log logger = LogFactory.getLog(ReserveHelper.class);
	
	/**
	 * 需求预留,需求单仅出现在 单据保存/提交/审核 时
	 * 不单独对外暴露入口
	 * @param requestBill
	 * @return
	 */
	public static BillReserveResult reserveBill(DynamicObject requestBill) {

		// The context picks the scheme for the bill itself, using the aggregate-reservation
		// settings read fresh here.
		ReserveContext context = new ReserveContext(requestBill,ReserveAggregateHelper.getAggregateConfig());
		// This path takes the entry-first route in reserve, where each entry tries every strategy
		// in turn. The batch path uses the strategy-first route instead.
		BillReserveResult result = reserve(context);

		// 检验单据预留结果类型
		validateBillResult(result);

		// 执行需求单据回写等操作
		handleBillResult(result, context);

		// At this point the default handler, and the plugin handler if enabled, have already acted
		// on the result.
		return result;
	}

	/**
	 * 处理需求单据预留
	 * @param requestBill
	 * @return
	 */
	public static BillReserveResult reserveOneBill(DynamicObject requestBill) {
		// No scheme and no aggregate config are passed, so each attempt in
		// reserveSingleBillForBatch resolves both itself and saves the result (needSaveResult is
		// true).
		return ReserveHelper.reserveSingleBillForBatch(requestBill,true,null,null);
	}
	
	/**
	 * 处理需求单据预留
	 * @param requestBill
	 * @param schemeFilter
	 * @param parentContext
	 * @return
	 */
	public static BillReserveResult reserveBill(DynamicObject requestBill, QFilter schemeFilter, ReserveContext parentContext) {

		// The child context is derived from the parent, so the extension parameters it collects
		// can be copied back below.
		ReserveContext context = new ReserveContext(requestBill,parentContext);
		// The scheme filter is the given filter when the context has none; otherwise the two are
		// combined with AND, so only schemes passing both are considered.
		context.setSchemeFilter(context.getSchemeFilter()==null?schemeFilter:context.getSchemeFilter().and(schemeFilter));
		// Unlike reserveBill(DynamicObject), no result handler runs here; the caller that owns the
		// parent context decides what to save.
		BillReserveResult result = reserve(context);
		// 检验单据预留结果类型
		validateBillResult(result);

		// 继承子流程扩展参数
		parentContext.getExtensionContext().putAll(context.getExtensionContext());

		// The child's extension entries have already been merged into the parent, overwriting
		// parent keys with the same name.
		return result;
	}

	/**
	 * 处理批量需求单据预留
	 * @param requestBill
	 * @param needSaveResult
	 * @param usableScheme
	 * @param aggregateCfg
	 * @return
	 */
	private static BillReserveResult reserveSingleBillForBatch(DynamicObject requestBill, boolean needSaveResult,DynamicObject usableScheme,Map<String, Object> aggregateCfg) {
		//高热处理
		ReserveCommonHelper.dealHighHotInfo(requestBill.getDynamicObjectType().getName());
		
		// Placeholder only; every loop pass replaces it with a freshly computed result.
		BillReserveResult result = new BillReserveResult();
		// The loop repeats only when saving fails. tryCount counts failures, and the fifth failure
		// (tryCount 5 > 4) is rethrown.
		boolean isTryFlag = true;
		int tryCount = 0;
		
		// Each pass rebuilds the context and removes the bill's records again, so a retry after a
		// failed save starts from the same state as the first attempt.
		while(isTryFlag)
		{
			ReserveContext context = null;
			// Without a preselected scheme the aggregate config is reloaded on every pass and the
			// context finds the scheme; batch callers pass both the scheme and the config so they
			// are reused.
			if (usableScheme==null){
				//不用单据2级预留，单次进入都要重新判断生效方案
				aggregateCfg = ReserveAggregateHelper.getAggregateConfig();
				
				// Aggregate reservation switched on but not initialised is a hard stop; no
				// reservation is attempted.
				if(((Boolean)aggregateCfg.get("isAggregate")) && !((Boolean)aggregateCfg.get("isAggregateInit"))) {
					throw new KDBizException(ResManager.loadKDString("总量预留设置启用后未完成初始化，请进行初始化。","ReserveHelper_1", "mpscmm-mscommon-reserve", new Object[0]));
				}
				
				context = new ReserveContext(requestBill,aggregateCfg);
			}else{
				context = new ReserveContext(requestBill,usableScheme,aggregateCfg);
			}
			// 若单据预留过,先清单先抹零
			ThreadCache.put("ReserveOpType", "delete");
			// The removal API takes a set of bill ids; here the set holds only this bill's id.
			Set<Object> idSet = new HashSet<>(1);
			idSet.add(requestBill.getLong("id"));
			// When a high-hot transaction id is cached, it is taken out of ThreadCache for the
			// removal and put back afterwards. The removal therefore runs without it, while the
			// reservation that follows still sees it.
			if(ThreadCache.get("reserveHighHotTransId")==null){
				ReserveRecordHandler.batchReserveRemoveByBillId(idSet);//逻辑上删除已有预留
			}else{
				long transId = (long) ThreadCache.get("reserveHighHotTransId");
				ThreadCache.remove("reserveHighHotTransId");
				ReserveRecordHandler.batchReserveRemoveByBillId(idSet);//逻辑上删除已有预留
				ThreadCache.put("reserveHighHotTransId", transId);
			}
			ThreadCache.put("ReserveOpType", "autoreserve");
			// Batch reservation uses the strategy-first route: each strategy reserves the group of
			// entries its filter selects.
			result = ReserveHelper.batchEntryReserve(context);

			// 检验单据预留结果类型
			validateBillResult(result);
			
			// Only when saving is any exception from the handlers retried; a predict run has no
			// save step and leaves after one pass.
			if(needSaveResult){
				try {
					handleBillResult(result, context);
					isTryFlag = false;
				} catch(Exception e) {
					// 失败后重试，超过次数则抛出
					tryCount++;
					if(tryCount>4) {
						isTryFlag = false;
						throw e;
					}
				}
			}else{
				// One pass is enough when nothing is saved, because no handler can fail and
				// trigger a retry.
				isTryFlag = false;
			}
			
		}

		
		// The result of the last attempt, which is the one whose save succeeded when saving was
		// requested.
		return result;
	}

	/**
	 * 需求单预留处理
	 * @param context
	 * @return
	 */
	private static BillReserveResult reserve(ReserveContext context) {

		// Result of whichever route the handler type selects; supdiff and the handler type are
		// stamped on it before returning.
		BillReserveResult result;
		// The switch needs a non-null value, since switching on a null String throws
		// NullPointerException. Types "4" and "6" both reserve the whole bill through
		// ReserveForSuit; every other value takes the entry-first route.
		String billResultHandler = context.getSchemeResultHandlerType();
		switch (billResultHandler) {
			// 整单预留
			case "4": {
				try (TraceSpan span = Tracer.create("ReserveHelper","reserveForSuit")) {
					result = ReserveForSuit.reserve(context);
				}
				break;
			}
			// 整单预留2
			case "6": {
				try (TraceSpan span = Tracer.create("ReserveHelper","reserveForSuit")) {
					result = ReserveForSuit.reserve(context);
				}
				break;
			}
			// 标准一级
			default: {
				try (TraceSpan span = Tracer.create("ReserveHelper","reserveForEntryList")) {
					result = ReserveHelper.reserveForEntryList(context);
				}
				break;
			}
		}

		// 记录方案差异配置
		result.setSupDiff(context.getScheme().getString("supdiff"));

		result.setBillResultHandler(billResultHandler);

		return result;
	}
	
	/**
	 * Same dispatch as reserve, except the default route is reserveForStrategy, where strategies
	 * are the outer loop and entries are grouped under them.
	 */
	private static BillReserveResult batchEntryReserve(ReserveContext context) {

		BillReserveResult result;
		String billResultHandler = context.getSchemeResultHandlerType();
		switch (billResultHandler) {
			// 整单预留
			case "4": {
				try (TraceSpan span = Tracer.create("ReserveHelper","reserveForSuit")) {
					result = ReserveForSuit.reserve(context);
				}
				break;
			}
			// 整单预留2
			case "6": {
				try (TraceSpan span = Tracer.create("ReserveHelper","reserveForSuit")) {
					result = ReserveForSuit.reserve(context);
				}
				break;
			}
			// 标准一级
			default: {
				try (TraceSpan span = Tracer.create("ReserveHelper","reserveForStrategy")) {
					result = ReserveHelper.reserveForStrategy(context);
				}
				break;
			}
		}

		// 记录方案差异配置
		result.setSupDiff(context.getScheme().getString("supdiff"));

		result.setBillResultHandler(billResultHandler);

		return result;
	}

	/**
	 * 分录预留处理
	 * @param context
	 * @return
	 */
	private static BillReserveResult reserveForEntryList(ReserveContext context) {

		// The result object belongs to the context; entry results are appended to its own list
		// rather than to a copy.
		BillReserveResult result = context.getCurBillResult();
		DynamicObjectCollection requestEntryList = context.getRequestEntryList();

		result.setBillId(context.getRequestBillId());
		// 分录预留结果
		List<EntryReserveResult> entryReserveResultList = result.getEntryResultList();
		// Entries are processed in collection order, and their results are appended in the same
		// order.
		for (int i = 0; i < requestEntryList.size(); i++) {
			DynamicObject requestEntry = (DynamicObject) requestEntryList.get(i);
			try (TraceSpan span = Tracer.create("ReserveHelper","reserveEntry")) {
				// 分录预留
				EntryReserveResult entryResult = reserveEntry(context, requestEntry);
				entryReserveResultList.add(entryResult);
			}
		}

		return result;
	}

	/**
	 * 分录预留处理,策略优先
	 * @param context
	 * @return
	 */
	private static BillReserveResult reserveForStrategy(ReserveContext context) {

		// The context's result object is filled in place; its entry list is rebuilt at the end
		// from the per-entry map.
		BillReserveResult result = context.getCurBillResult();

		result.setBillId(context.getRequestBillId());
		// 分录预留结果
		List<EntryReserveResult> entryReserveResultList = result.getEntryResultList();

		// 方案策略
		DynamicObjectCollection strategyList = context.getScheme().getDynamicObjectCollection("strategy_entry");
		// Sorting by strategy_seq makes strategies run in priority order, so earlier strategies
		// claim supply before later ones.
		DynamicObjectCollection orderStrategyCollection = SchemeHelper.sortCollectionByField(strategyList,
				"strategy_seq");

		// 策略分组的单据分录
		// 分组参数：需求单据数据、分组数量
		Map<Object, List<RequestBillEntryParam>> strategyToEntrysMap = 
				ReserveHelper.getStrategyToEntriesMap(context.getRequestBillEntryParams(), orderStrategyCollection);

		// 根据分录优先级记录结果
		Map<Object,EntryReserveResult> entryResultMap = new HashMap<>();
		// getStrategyToEntriesMap puts a list, possibly empty, under every strategy's pk, so the
		// lookup below finds one for each strategy in the scheme. An entry matched by several
		// strategies is reserved by each of them in turn.
		for (DynamicObject orderStrategy : orderStrategyCollection) {
			// 方案引用的策略
			DynamicObject strategy = orderStrategy.getDynamicObject("strategy");
			// 单据分录分组
			List<RequestBillEntryParam> entryParams = strategyToEntrysMap.get(strategy.getPkValue());

			// 无分组单据分录，无需执行预留
			if(entryParams.isEmpty()) {
				continue;
			}
			
			// Runs before the engine so that a rule missing an aggregate-dimension relation stops
			// the bill before anything is reserved for this strategy.
			checkAggregateConfig(context,strategy);
			// 预留处理，传参：需求单据数据、单据分录参数（分录），单据方案，策略
			reserveStrategyEntrys(context, entryParams, strategy);
			// 记录预留结果
			for(RequestBillEntryParam entryParam : entryParams) {
				// Keyed by entry pk, so each entry keeps the result read after the last strategy
				// that covered it.
				entryResultMap.put(entryParam.getPkvalue(), entryParam.getResult());
			}
		}
		// 保留分录预留结果优先级
		entryReserveResultList.clear();
		entryReserveResultList.addAll(entryResultMap.values());

		return result;
	}

	/**
	 * 启用了总量预留但方案未启用总量时，校验策略中的非预计入预留规则是否都配置了总量维度的供需匹配关系
	 * @param context
	 * @param strategy
	 **/
	public static void checkAggregateConfig(ReserveContext context, DynamicObject strategy) {

		// Compare types "=", "A" and "F" count as linking a demand field to a supply field; other
		// compare types do not satisfy the aggregate check.
		List<String> compareList = new ArrayList<>(Arrays.asList("=", "A", "F"));

		//启用了总量预留 但方案中却特例了
		if(context.isAggregate() && !context.getScheme().getBoolean("aggregate"))	{

			boolean allFind = true;
			StringBuilder errSb = new StringBuilder();
			// The message starts with the strategy number, and each rule then adds "rule: missing
			// fields". For example, strategy S1 with rule R1 lacking warehouse gives "S1.R1:
			// warehouse, ".
			errSb.append(strategy.getString("number")).append('.');

			DynamicObjectCollection ruleList = strategy.getDynamicObjectCollection("rule_entry");
			Map<Object, DynamicObject> ruleMap = StrategyEngine.getRuleMap(ruleList);
			for (DynamicObject rule : ruleMap.values()) {
				if(!rule.getBoolean("ispredict")) {

					boolean isFind;
					DynamicObjectCollection ruleEntryList = rule.getDynamicObjectCollection("rule_entry");
					errSb.append(rule.getString("number")).append(": ");
					// Each aggregate field needs at least one rule row whose std_inv_col_no equals
					// it and whose compare type is in compareList.
					for (String field : context.getAggregateField()) {
						isFind = false;
						for (DynamicObject ruleRow : ruleEntryList) {
							if (compareList.contains(ruleRow.getString("compare_type")) && field.equals(ruleRow.getString("std_inv_col_no"))) {
								isFind = true;
								break;
							}
						}
						if(!isFind) {
							errSb.append(field).append(", ");
							allFind = false;
						}
					}
				}
				// Once a field is missing, allFind stays false, so the exception is raised right
				// after the rule that lacked it has been examined.
				if(!allFind) {
					throw new KDBizException(String.format(ResManager.loadKDString("预留失败，预留规则没有配置总量预留维度的供需匹配关系：%1$s请检查预留方案.预留策略.非预计入预留规则。", "ReserveHelper_0", "mpscmm-mscommon-reserve", new Object[0]), errSb.toString()));
				}
			}

		}
	}
	/**
	 * 第一级预留
	 * @param context 预留上下文
	 * @param entryParams 预留参数
	 * @param strategy 执行的策略
	 */
	private static void reserveStrategyEntrys(ReserveContext context, List<RequestBillEntryParam> entryParams, DynamicObject strategy) {

		// StrategyEngine writes each entry's outcome into its RequestBillEntryParam, which
		// reserveForStrategy reads back through getResult.
		StrategyEngine.execute(context,entryParams,strategy);
	}


	/**
	 * 根据策略过滤数据分组
	 * @param billEntryParams     单据分录
	 * @param orderStrategyCollection 单据方案策略集合
	 * @return 策略分组方法单据分录
	 */
	public static Map<Object, List<RequestBillEntryParam>> getStrategyToEntriesMap(
			List<RequestBillEntryParam> billEntryParams, DynamicObjectCollection orderStrategyCollection) {

		// Every strategy gets a key even when nothing matches, so callers can look up any strategy
		// pk. An empty strategy collection gives an empty map.
		Map<Object, List<RequestBillEntryParam>> strategyToEntriesMap = new HashMap<>();

		// 分组
		if (orderStrategyCollection.size() > 0) {
			for (int i = 0; i < orderStrategyCollection.size(); i++) {
				DynamicObject orderStrategyCol = (DynamicObject) orderStrategyCollection.get(i);
				DynamicObject strategy = orderStrategyCol.getDynamicObject("strategy");
				// The strategy's stored filter expression is evaluated against each bill entry. An
				// entry can land in several strategies' lists, or in none.
				String strategyFilter = strategy.getString("filter_value_tag");
				List<RequestBillEntryParam> strategyToEntries = new ArrayList<>(billEntryParams.size());
				// 过滤分录
				for (RequestBillEntryParam entryParam : billEntryParams) {
					if (FilterParser.execExcelFormulaHasNoEntry(strategyFilter, entryParam.getBillEntry())) {
						strategyToEntries.add(entryParam);
					}
				}
				// If the same strategy appears twice in the collection, the second pass rebuilds
				// an identical list and replaces the first.
				strategyToEntriesMap.put(strategy.getPkValue(),strategyToEntries);
			}
		}

		return strategyToEntriesMap;
	}

	/**
	 * 获取策略map，key：id，value：dynamic
	 * @param orderStrategyCollection
	 * @return
	 */
	public static Map<Object, DynamicObject> getStrategyMap(DynamicObjectCollection orderStrategyCollection) {
		// Pks are gathered in collection order and loaded with one cache call. The map is keyed by
		// pk, so a strategy listed twice yields one entry.
		Object [] idArray = new Object[orderStrategyCollection.size()];
		for (int i = 0; i < orderStrategyCollection.size(); i++) {
			DynamicObject orderStrategyCol = (DynamicObject) orderStrategyCollection.get(i);
			DynamicObject strategy = orderStrategyCol.getDynamicObject("strategy");
			idArray[i] = strategy.getPkValue();
		}
		return BusinessDataServiceHelper.loadFromCache(
				idArray, "msmod_reserve_strategy");
	}
	
	/**
	 * 校验单据结果
	 * @param result
	 */
	public static void validateBillResult(BillReserveResult result) {

		List<EntryReserveResult> entryReserveResultList = result.getEntryResultList();
		// Counts full and partial successes. For example, with 3 entries, 2 full and 1 failed,
		// fullSuccessCount is 2, which is not 3, so the bill is PartSuccess.
		int fullSuccessCount = 0;
		int partSuccessCount = 0;
		for (int i = 0; i < entryReserveResultList.size(); i++) {
			if (ReserveResultType.FullSuccess == entryReserveResultList.get(i).getReserveResultType())
			{ 
				fullSuccessCount++;
			} 
			else if (ReserveResultType.PartSuccess == entryReserveResultList.get(i).getReserveResultType()) {
				partSuccessCount++;
			}
		}
		// Zero successes of either kind, including an empty entry list, marks the bill Failed and
		// keeps its error message.
		if (fullSuccessCount == 0 && partSuccessCount == 0) {
			// 完全失败
			result.setReserveResultType(ReserveResultType.Failed);
		} else if (fullSuccessCount != entryReserveResultList.size()) {
			// 部分预留成功
			result.setErrorMsg("");
			result.setReserveResultType(ReserveResultType.PartSuccess);
		} else {
			// 完全成功
			result.setReserveResultType(ReserveResultType.FullSuccess);
			result.setErrorMsg("");
		}
	}

	/**
	 * 预留结果处理
	 * @param result
	 * @param context
	 */
	public static void handleBillResult(BillReserveResult result, ReserveContext context) {

		// The default handler always runs first; the scheme's custom plugin handler runs after it
		// only when custom_result_plugin is set.
		boolean usePlugin = context.getScheme().getBoolean("custom_result_plugin");

		// 默认预留结果处理器
		BillResultHandlerFactory.getDefaultResultHandler(context).handle(result, context);
		if(usePlugin) {
			// 调用自定义结果处理插件
			BillResultHandlerFactory.getResultHandlerPlugin(context).handle(result, context);
		}
	}

	/**
	 * 分录预留处理
	 * @param context
	 * @param requestEntry
	 * @return
	 */
	public static EntryReserveResult reserveEntry(ReserveContext context, DynamicObject requestEntry) {

		// 方案策略
		DynamicObjectCollection strategyList = context.getScheme().getDynamicObjectCollection("strategy_entry");
		// Strategies are tried in strategy_seq order, and the loop stops at the first one that
		// fully reserves the entry.
		DynamicObjectCollection orderStrategyCollection = SchemeHelper.sortCollectionByField(strategyList,
				"strategy_seq");
		// Starts as an empty result, so the final entryId and seq are set even when no strategy is
		// usable.
		EntryReserveResult entryResult = new EntryReserveResult();

		// 依次尝试使用各个策略
		for (int i = 0; i < orderStrategyCollection.size(); i++) {
			DynamicObject strategy = ((DynamicObject) orderStrategyCollection.get(i))
					.getDynamicObject("strategy");
			// 重新读取策略 更新内存值
			strategy = BusinessDataServiceHelper.loadSingleFromCache(strategy.getPkValue(), strategy.getDynamicObjectType().getName());
			if(StrategyHelper.isUsable(strategy, context.getRequestBill())) {
				EntryReserveResult entryStrategyResult = StrategyEngine.execute(context, strategy, requestEntry);
				// Because && binds tighter than ||, the current result is replaced when the new
				// one is FullSuccess and the current is not PartSuccess, or when the new one is
				// PartSuccess and the current is Failed. For example, Failed then PartSuccess
				// keeps PartSuccess; PartSuccess then FullSuccess keeps PartSuccess and moves on
				// to the next strategy.
				if (entryResult == null ||
						(ReserveResultType.FullSuccess == entryStrategyResult.getReserveResultType()
								// 仅在分录未完成预留前 使用完全成功等预留结果，否则仅替换部分成功结果
								&&
								ReserveResultType.PartSuccess != entryResult.getReserveResultType()
										// 分录预留完全失败时使用部分成功结果替换
										|| (ReserveResultType.PartSuccess == entryStrategyResult.getReserveResultType()
										&& ReserveResultType.Failed == entryResult.getReserveResultType()))) {
					entryResult = entryStrategyResult;
				}
				if (ReserveResultType.FullSuccess == entryResult.getReserveResultType()) {
					// 分录预留完全成功
					break;
				}
			}
		}
		// Entry id and seq are stamped after the loop because the kept result may come from any
		// strategy, or be the initial empty result.
		entryResult.setEntryId(context.getEntryId(requestEntry));
		entryResult.setSeq(requestEntry.getInt("seq"));

		return entryResult;
	}

	/**
	 * 获取botp上游单据路径
	 * key 目标单据id ，value 上游单据id
	 * @param entityName  单据实体id
	 * @param rowEntityName   分录实体id （无分录时就用单据id就好）
	 * @param targetBillIdArray   目标单据id
	 * @return Map<Object, List<Object>>
	 */
	@Deprecated
	public static Map<Object, List<Object>> getBotpUpPath4BillIds(String entityName,String rowEntityName,Long[] targetBillIdArray) {

		// Bill-id variant: keys and values are bill ids, not entry ids.
		return ReserveHelper.getBotpUpPath (entityName, rowEntityName, targetBillIdArray,true);
	}

	/**
	 * 获取botp上游单据路径
	 * key 目标分录id ，value 上游分录id集合
	 * @param entityName  			单据实体id
	 * @param rowEntityName   	分录实体id （无分录时就用单据id）
	 * @param targetEntryIdArray   目标分录id
	 * @return Map<Object, List<Object>>
	 */
	@Deprecated
	public static Map<Object, List<Object>> getBotpUpPath4EntryId(String entityName,String rowEntityName,Long[] targetEntryIdArray) {

		// Entry-id variant: the target ids are passed where the bill-id overload expects bill ids,
		// and keys and values are entry ids.
		return ReserveHelper.getBotpUpPath (entityName, rowEntityName, targetEntryIdArray,false);
	}
	/**
	* 获取botp上游单据路径
	* key 目标分录id ，value 上游分录id集合
	* @param entityName  			单据实体id
	* @param rowEntityName   	分录实体id （无分录时就用单据id）
	* @param targetEntryIdArray   目标分录id
	* @param targetBillIdArray   目标单据id
	* @return Map<Object, List<Object>>
	*/
	public static Map<Object, List<Object>> getBotpUpPath4EntryId(String entityName,String rowEntityName,Long[] targetEntryIdArray,Long[] targetBillIdArray) {

		// Passes both entry and bill ids to the link lookup; false selects entry ids for the keys
		// and values.
		return ReserveHelper.getBotpUpPath (entityName, rowEntityName, targetEntryIdArray,targetBillIdArray,false);
	}
	@Deprecated
	private static Map<Object, List<Object>> getBotpUpPath(String entityName,String rowEntityName,Long[] targetBillIdArray,boolean isBillIdPath)
	{
		// Each target row maps to every source node found by findAllSourceNodes. When two rows
		// give the same key, as several rows of one bill can in bill-id mode, the later list
		// replaces the earlier one.
		List<BFRowLinkUpNode> rows = BFTrackerServiceHelper.loadLinkUpNodes(entityName, rowEntityName, targetBillIdArray);
		HashMap<Object, List<Object>> map = new HashMap(rows.size());

		for (BFRowLinkUpNode row : rows) {
			List<BFRowLinkUpNode> nodes = row.findAllSourceNodes();
			List<Object> ids = new ArrayList(nodes.size());

			for (BFRowLinkUpNode node : nodes) {
				ids.add(getNodeId(node, isBillIdPath));
			}

			map.put(getNodeId(row, isBillIdPath), ids);
		}

		return map;

	}
	
	private static Map<Object, List<Object>> getBotpUpPath(String entityName,String rowEntityName,Long[] targetEntryIdArray,Long[] targetBillIdArray,boolean isBillIdPath)
	{
		// Same mapping as the bill-only overload, but the lookup is narrowed by both bill ids and
		// entry ids and uses a fresh OperateOption.
		List<BFRowLinkUpNode> rows = BFTrackerServiceHelper.loadLinkUpNodes(entityName, rowEntityName, targetBillIdArray,targetEntryIdArray, OperateOption.create());
		HashMap<Object, List<Object>> map = new HashMap(rows.size());

		for (BFRowLinkUpNode row : rows) {
			List<BFRowLinkUpNode> nodes = row.findAllSourceNodes();
			List<Object> ids = new ArrayList(nodes.size());

			for (BFRowLinkUpNode node : nodes) {
				ids.add(getNodeId(node, isBillIdPath));
			}

			map.put(getNodeId(row, isBillIdPath), ids);
		}

		return map;

	}

	/**
	 * 获取单据上游单据id
	 * @param targetBillName   单据实体id
	 * @param targetBillIdArray     目标单据id
	 * @return 上游单据id及目标单据id
	 */
	public static Set<Object> getBotpLinkBillIds(String targetBillName, Long[] targetBillIdArray) {

		// Source bill ids of every upstream entity type are merged into one set, and the target
		// ids themselves are added too. Callers that want only upstream ids must remove the
		// targets.
		Set<Object> ids = new HashSet<>(16);
		Map<String, HashSet<Long>> srcBills = BFTrackerServiceHelper.findSourceBills(targetBillName, targetBillIdArray);
		for (HashSet<Long> srcId : srcBills.values()) {
			ids.addAll(srcId);
		}

		ids.addAll(Arrays.asList(targetBillIdArray));
		return ids;
	}

	/**
	 * Picks the bill id or the entry id from the node's row id, depending on which path the caller
	 * asked for.
	 */
	private static Object getNodeId(BFRowLinkUpNode node, boolean isBillIdPath) {

		return isBillIdPath ? node.getRowId().getBillId() : node.getRowId().getEntryId();
	}

	/**
	 * 显示字段树形选择页面
	 * @param view  界面
	 * @param plugInModule  回调插件
	 * @param entityName   实体id
	 * @param propBoId  回调标识
	 */
	public static void showColsTreePage(IFormView view, IFormPlugin plugInModule, String entityName, String propBoId) {

		// Builds the entity's property tree with entry-entity keys as prefixes. The tree is
		// serialised to JSON for the selection page, and the page reports back to plugInModule
		// under the propBoId callback key.
		MainEntityType type = MetadataServiceHelper.getDataEntityType(entityName);

		PropTreeBuildOption option = new PropTreeBuildOption();
		option.setIncludeEntryEntityAsKeyPrefix(true);
		TreeNode node = FormTreeBuilder.buildDynamicPropertyTree(type, option);

		SelectParams params = new SelectParams();
		params.setJsonTree(SerializationUtils.toJsonString(node));

		FormShowParameter fp = FormUtil.readyColsTreePage(params, new CloseCallBack(plugInModule, propBoId));
		view.showForm(fp);

	}

	/**
	 * 根据实体id和需求字段，查询所有单据信息
	 * @param algoKey
	 * @param objIdMap
	 * @param objSelectMap
	 * @return
	 */
	public static DataSet queryObjData(String algoKey, Map<String, Set<Object>> objIdMap,
			Map<String, String> objSelectMap) {

		// One ORM input is created per form that has both select fields and a non-empty id set;
		// forms without ids are skipped silently.
		List<OrmInput> ormList = new ArrayList<>(objSelectMap.size());
		OrmInput orm = null;

		Set<Object> ids = null;
		for (Map.Entry<String, String> selectEntry : objSelectMap.entrySet()) {
			String formId = selectEntry.getKey();
			String selectField = selectEntry.getValue();
			ids = objIdMap.get(formId);
			if (ids != null && !ids.isEmpty()) {
				orm = new OrmInput(algoKey, formId, selectField, new QFilter("id", "in", ids).toArray());
				ormList.add(orm);
			}
		}

		// Returns null rather than an empty DataSet when no form had ids, so callers must check
		// for null.
		if (ormList.isEmpty()) {
			return null;
		}

		Algo algo = Algo.create(algoKey);
		DataSet data = algo.createDataSet(ormList.toArray(new OrmInput[ormList.size()]));

		return data;
	}

	/**
	 * 获取物料单位转换率，将子单位转换为主单位
	 * @param material
	 * @param srcUnit
	 * @param desUnit
	 * @return
	 */
	public static BigDecimal getUnitRateConv(DynamicObject material, DynamicObject srcUnit, DynamicObject desUnit) {
		// Returns 0 when any argument is null, or when no conversion exists or its numerator is 0.
		// Returns 1 when both units share a pk.
		BigDecimal unitRate = BigDecimal.ZERO;
		if (material == null || srcUnit == null || desUnit == null) {
			return unitRate;
		} else {
			Long srcUnitId = (Long) srcUnit.getPkValue();
			Long desUnitId = (Long) desUnit.getPkValue();
			// 物料单位转换获取转化率
			if (srcUnitId.longValue() == desUnitId.longValue()) {
				unitRate = BigDecimal.ONE;
			} else {
				DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long) material.getPkValue(), srcUnitId, desUnitId);
				// The rate is numerator/denominator at 10 decimal places, rounded half up. For
				// example, 1/3 gives 0.3333333333.
				if(muConv != null && muConv.getInt("numerator")!= 0){
					unitRate = new BigDecimal(muConv.getInt("numerator"))
					.divide(new BigDecimal(muConv.getInt("denominator")), 10, BigDecimal.ROUND_HALF_UP);
				}
			}
		}
		return unitRate;
	}

	/**
	 * 获取预留余额默认字段，预留余额表中的值
	 * @return 返回字段映射参数，默认从(需求单号-分录id)关联中获取(需求单号-单据id）关联数据
	 */
	public static Map<String,Object> getBalDefaultMap(){
		// The only default is the balance field id mapped to itself.
		Map<String,Object> fieldCloneMap = new HashMap<>(8);
		// 默认值
		fieldCloneMap.put("id","id");
		return fieldCloneMap;
	}

	/**
	 * 获取需求默认字段，需求表中的值
	 * @return 返回字段映射参数，默认从(一级对比库存)关联中获取(二级对比库存)关联数据
	 */
	public static Map<String,Object> getBillDefaultMap(){
		// Header-level request fields default to 0L, the id used for an empty base-data reference.
		Map<String,Object> fieldCloneMap = new HashMap<>(8);
		// 默认值
		fieldCloneMap.put("sale_org", 0L);
		fieldCloneMap.put("sale_dept", 0L);
		fieldCloneMap.put("customer", 0L);
		fieldCloneMap.put("sale_operator", 0L);
		fieldCloneMap.put("bill_entry", 0L);
		return fieldCloneMap;
	}

	/**
	 *
	 * 根据属性路径和单据、分录获取属性值
	 * @param fieldPath 属性路径
	 * @param requestBill 单据
	 * @param requestEntry 分录
	 * @return 属性值
	 */
	public static Object getProValue(String fieldPath, DynamicObject requestBill, DynamicObject requestEntry) {

		// Base-data values are reduced to their pk, so callers compare ids rather than whole
		// objects.
		Object value = getSpiltValue(fieldPath, requestBill, requestEntry);
		if(value instanceof DynamicObject) {
			value = ((DynamicObject)value).getPkValue();
		}

		return value;
	}

	/**
	 * 从分录、单据、获取对应字段值
	 * @param fieldPath
	 * @param requestBill
	 * @param requestEntry
	 * @return
	 */
	public static Object getSpiltValue(String fieldPath, DynamicObject requestBill, DynamicObject requestEntry) {

		// A single-segment path is read from the bill header. Longer paths skip the first segment,
		// read the second from the entry and walk nested objects for the rest. For example,
		// "bill_entry.material.number" reads entry.material, then its number.
		String [] parts = fieldPath.split("\\.");
		// 旧版本在单据头获取数据，新版本在分录获取数据
		if(parts.length == 1) {
			return requestBill.get(parts[0]);
		}else {
			Object value = null;
			for (int i = 1; i < parts.length; i++) {
				if(i == 1) {
					value = requestEntry.get(parts[i]);
				}else{
					// A null link ends the walk early and returns null instead of dereferencing
					// it.
					if(null == value) {
						return value;
					}
					value = ((DynamicObject)value).get(parts[i]);
				}
			}
			// Multilingual values on entry paths are turned into the current locale's text; header
			// values are returned as stored.
			if(value instanceof OrmLocaleValue) {
				value = ((OrmLocaleValue)value).getLocaleValue();
			}
			return value;
		}
	}

	/**
	 * 查询单据是否为预计入
	 * @param formIds
	 * @return
	 */
	public static Map<String,Boolean> getIsPredictMap(Collection<String> formIds) {

		// Each form's entity metadata is loaded by id. A form counts as predicted unless its model
		// type is BalanceModel, and forms not found are left out of the map.
		Map<Object, DynamicObject> objMap =
				BusinessDataServiceHelper.loadFromCache("bos_entityobject", "id,modeltype",new QFilter("id", "in", formIds).toArray());
		Map<String,Boolean> isPredictMap =  new HashMap<>(objMap.size());
		for(DynamicObject obj : objMap.values()) {
			String modelType = obj.getString("modeltype");
			isPredictMap.put(obj.getString("id"), !"BalanceModel".equals(modelType));
		}

		return isPredictMap;
	}

	/**
	 * 修复需求单数据
	 * @param formId 需求单据id
	 * @param reserveBills 需要预留单据
	 * @return 有效单据数据
	 */
	public static DynamicObject[] filterValidateReserveBills(String formId, DynamicObject[] reserveBills) {

		// 源需求单据
		Set<Long> srcBillIds = new HashSet<>(16);
		// 需求单据
		Set<Long> reserveBillIdsSet = new HashSet<>(16);
		// Ids of the bills to reserve, used to fetch their full upstream chain in one call.
		for (DynamicObject reserveBill : reserveBills) {
			Long pkValue = (Long) reserveBill.getPkValue();
			reserveBillIdsSet.add(pkValue);
		}

		// 需要预留单据元数据
		Map<Long, Set<Long>> srcIdsMap = getSrcBotpIds(formId,
				reserveBillIdsSet.toArray(new Long[reserveBillIdsSet.size()]));
		// 需求单据
		for (Set<Long> srcIds : srcIdsMap.values()) {
			// Union of all upstream bill ids across the batch, so reservation records are queried
			// once.
			srcBillIds.addAll(srcIds);
		}

		// 上游单据为空，不需要过滤单据，返回原来需要预留单据即可
		if (srcBillIds.isEmpty()) {
			// No bill has an upstream bill, so the same array instance is returned unfiltered.
			return reserveBills;
		}

		// 有效上游数据信息
		QFilter reF = new QFilter("bill_id", "in", srcBillIds);
		// Only records with a positive base quantity count as an upstream reservation.
		reF = reF.and(new QFilter("base_qty", ">", BigDecimal.ZERO));
		DynamicObjectCollection reserveRecords = QueryServiceHelper.query("msmod_reserve_record", "bill_id", reF.toArray());
		// 需要过滤单据元数据
		Set<Long> reserveBillIds = new HashSet<>(16);
		for (DynamicObject reserveRecord : reserveRecords) {
			reserveBillIds.add(reserveRecord.getLong("bill_id"));
		}

		// 不存在需要过滤上游单据，则返回原区间
		if (reserveBillIds.isEmpty()) {
			return reserveBills;
		}

		// 有效预留标记 ，上游单据有预留，则不预留
		List<DynamicObject> resBillDynamic = new ArrayList<>(reserveRecords.size());
		StringBuilder errSb = new StringBuilder();

		// A bill is dropped when any of its upstream bills holds a reservation record. For
		// example, bill 10 with sources {1,2} and a record on 2 is dropped, while bill 11 with
		// source {3} and no record is kept. removeAll changes only the local source set.
		for (DynamicObject reserveBill : reserveBills) {
			Long pkValue = (Long) reserveBill.getPkValue();
			Set<Long> srcIds = srcIdsMap.get(pkValue);
			if (srcIds!=null&&!srcIds.isEmpty()){
				errSb.append("srcIds:").append(srcIds).append(",");
				errSb.append("reserveBillIds:").append(reserveBillIds).append(",");
				if(srcIds.removeAll(reserveBillIds)) {
					// 存在上游单据已经预留 不预留当前单据
					errSb.append("Src have reserve record");
				} else {
					resBillDynamic.add(reserveBill);
				}
			}else{
				// 没有上游单据，能够进行预留
				resBillDynamic.add(reserveBill);
			}
		}

		// Dropped and kept decisions are logged together with the source ids behind them.
		if(errSb.length()>0){
			logger.info(errSb.toString());
		}
		return resBillDynamic.toArray(new DynamicObject[resBillDynamic.size()]);
	}

	/**
	 * 查询当前单据botp对应源单据
	 * @param formId
	 * @param pkValues
	 * @return
	 */
	public static Map<Long,Set<Long>> getSrcBotpIds(String formId,Long[] pkValues) {

		// Key is the target bill id and value is every upstream bill id along its whole chain;
		// bills with no link node do not appear.
		Map<Long,Set<Long>> srcBillIds = new HashMap<>(16);
		Map<Long, BFRowLinkUpNode> linkUpNodes = BFTrackerServiceHelper.loadBillLinkUpNodes(formId, pkValues, false);

		for (Map.Entry<Long, BFRowLinkUpNode> upNode : linkUpNodes.entrySet()) {
			List<BFRowLinkUpNode> srcNodes = upNode.getValue().findAllSourceNodes();
			Set<Long> ids = new HashSet<>(srcNodes.size());
			for (BFRowLinkUpNode row : srcNodes) {
				ids.add(row.getRowId().getBillId());
			}
			srcBillIds.put(upNode.getKey(), ids);
		}

		return srcBillIds;
	}

	/**
	 * 查询当前单据botp对应源单据是否存在预留记录
	 * @param billFormId
	 * @param pkvalue
	 * @return
	 */
	public static String checkBOTPExitReserveRecord(String billFormId, long pkvalue) {
		// getBotpLinkBillIds also returns the target itself, so its id is removed with the
		// iterator to leave only upstream bills.
		Set<Object> srcIds = getBotpLinkBillIds(billFormId, new Long[] { pkvalue });

		Iterator<Object> it = srcIds.iterator();
		while (it.hasNext()) {
			if (pkvalue == ((Long) it.next()).longValue()) {
				it.remove();
			}
		}
		// Only upstream records with a positive base quantity count, matching
		// filterValidateReserveBills.
		QFilter recordFilter = new QFilter("bill_id", "in", srcIds);
		recordFilter = recordFilter.and(new QFilter("base_qty", ">", BigDecimal.ZERO));
		DataSet recordDataSet = QueryServiceHelper.queryDataSet("ReserveHelper:checkBOTPExitReserveRecord",
				"msmod_reserve_record", "bill_no", recordFilter.toArray(), null);
		String exitReserveRecordMsg = null;
		StringBuilder upperBillNoSb = new StringBuilder();
		Set<String> billNoSet = new HashSet<>(16);
		// Bill numbers are de-duplicated, since one upstream bill can have many reservation
		// records.
		while (recordDataSet.hasNext()) {
			String recordBillNo = recordDataSet.next().getString("bill_no");
			billNoSet.add(recordBillNo);
		}
		// 拼接消息返回
		for (String billNo : billNoSet) {
			upperBillNoSb.append(billNo).append(',');
		}
		// The trailing comma is removed before formatting. For example, A and B give "A,B", in set
		// order. With no records the method returns null, meaning nothing blocks reservation.
		if (upperBillNoSb.length() > 0) {
			exitReserveRecordMsg = String.format(ReserveHelper.getBOTPExitRecordErrMsg(), upperBillNoSb.deleteCharAt(upperBillNoSb.length() - 1));
		}
		return exitReserveRecordMsg;
	}
	/**
	 * botp存在预留记录错误消息
	 * @return
	 */
	private static String getBOTPExitRecordErrMsg() {
		// The %s placeholder receives the comma-joined upstream bill numbers.
		return ResManager.loadKDString("当前单据的上游单据%s存在预留记录，不允许重复预留。", "ManualReserveMainPlugin_15", "mpscmm-mscommon-reserve",
				new Object[] {});
	}
	/**
	 * 过滤掉botp上游单据没有预留记录的单据
	 * @param targetBillName
	 * @param targetBillIds
	 * @return
	 */
	public static Set<Long> filterNoBOTPReserveBill(String targetBillName, Set<Long> targetBillIds) {
		// Keeps only targets that have at least one upstream bill holding any reservation record,
		// without the positive-quantity condition used elsewhere.
		Set<Long> srcBillIds = new HashSet<>(16);
		Map<Long, Set<Long>> srcIdsMap = getSrcBotpIds(targetBillName,
				targetBillIds.toArray(new Long[targetBillIds.size()]));

		for (Set<Long> srcIds : srcIdsMap.values()) {
			srcBillIds.addAll(srcIds);
		}
		// With no upstream bills at all, a new empty set is returned and the caller's set is left
		// unchanged.
		if (srcBillIds.isEmpty()) {
			return new HashSet<>(16);
		}

		// 查询上游单据的预留记录
		QFilter reF = new QFilter("bill_id", "in", srcBillIds);

		DynamicObjectCollection reserveRecords = QueryServiceHelper.query("msmod_reserve_record",
				"bill_id", reF.toArray());
		Set<Long> reservedSrcIds = new HashSet<>(16);
		for (DynamicObject reserveRecord : reserveRecords) {
			reservedSrcIds.add(reserveRecord.getLong("bill_id"));
		}
		// Otherwise the caller's set is changed in place and returned, so it must be mutable.
		// Targets with no sources, or with no reserved source, are removed.
		targetBillIds.removeIf(id -> {
			Set<Long> srcIds = srcIdsMap.get(id);
			return srcIds == null || Collections.disjoint(srcIds, reservedSrcIds);
		});
		return targetBillIds;
	}

	private static ColsMap getColsMapForAutoReserve(String billName) {

		// Looks up the mapping from this bill type to the standard request bill; without one no
		// demand quantity can be read, so reservation stops.
		ColsMap colMap = ColsMapHelper.findBillColMap(billName, "msmod_std_request_bill");
		if (colMap == null)
		{
			throw new KDBizException(String.format(
					ResManager.loadKDString("未找到相应的预留映射配置：%1$s。", "ReserveContext_3",
							"mpscmm-mscommon-reserve", new Object[0]),
					billName));
		}
		else {
			Map<String, String> balColMap = colMap.getBalColMap();
			// Base quantity and unit must both be mapped. Missing ones are listed comma-separated,
			// for example "bill_entry.base_qty,bill_entry.unit".
			List<String> mustSetFieldList = Arrays.asList("bill_entry.base_qty", "bill_entry.unit");
			StringBuilder sb = new StringBuilder();
			for (String field : mustSetFieldList) {
				if (balColMap.get(field) == null) {
					sb.append(field).append(",");
				}
			}
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
				throw new KDBizException(String.format(
						ResManager.loadKDString("预留失败，%1$s没有配置，请检查预留需求单据的预留映射配置（预留需求模型）。",
								"ReserveService_8", "mpscmm-mscommon-reserve", new Object[] {}),
						sb));
			}
			return colMap;
		}

	}

	/**
	 * 预留接口，用于预估预留
	 * @param billName
	 * @param requestBillList
	 * @return
	 */
	public static List<BillReserveResult> autoReservePredict(String billName, DynamicObject[] requestBillList) {

		// One result per bill that reserves without throwing; nothing is saved, because
		// reserveSingleBillForBatch is called with needSaveResult false.
		List<BillReserveResult> resultList = new ArrayList<>(requestBillList.length);

		ColsMap colMap = ReserveHelper.getColsMapForAutoReserve(billName);

		SchemeHelper.getBillSchemeMap(billName,requestBillList);
		//此处不用单据2级预留，单次进入都要重新判断生效方案
		Map<String, Object> aggregateCfg = ReserveAggregateHelper.getAggregateConfig();

		// The same initialisation guard as reserveSingleBillForBatch, checked once for the whole
		// batch before any bill is touched.
		if(((Boolean)aggregateCfg.get("isAggregate")) && !((Boolean)aggregateCfg.get("isAggregateInit"))) {
			throw new KDBizException(ResManager.loadKDString("总量预留设置启用后未完成初始化，请进行初始化。","ReserveHelper_1", "mpscmm-mscommon-reserve", new Object[0]));
		}

		Map<Object, DynamicObject> schemeMap = null;
		Map<Long, List<DynamicObject>> schemeBillListMap = null;
		// If schemes or strategies cannot be loaded, the error is logged and an empty list is
		// returned rather than thrown.
		try {
			schemeMap = SchemeHelper.getAllSchemeByBillType(billName);
			getAllStrategyForScheme(schemeMap);
			schemeBillListMap = SchemeHelper.getSortRequestBillList(requestBillList,schemeMap);
		}catch (Exception e) {
			logger.error(e);
			return resultList;
		}

		StringBuilder errSb = new StringBuilder();
		// Bills are handled scheme by scheme using the grouping from getSortRequestBillList; a
		// group whose scheme id is not in schemeMap fails bill by bill.
		for(Map.Entry<Long, List<DynamicObject>> schemeEntry:schemeBillListMap.entrySet()) {

			long schemeId = schemeEntry.getKey();
			List<DynamicObject> billList = schemeEntry.getValue();
			DynamicObject usableScheme = schemeMap.get(schemeId);
			for(DynamicObject requestBill : billList){

				try {
					if(usableScheme==null){
						throw new KDBizException(ResUtil.formatMsg(
								ResManager.loadKDString("未找到合适预留方案，请先增加预留方案。",
										"ReserveContext_0", "mpscmm-mscommon-reserve", new Object[0]),
								"ReserveContext_0", requestBill.getPkValue()));
					}

					BillReserveResult reserveResult = ReserveHelper.reserveSingleBillForBatch(requestBill,false,usableScheme,aggregateCfg);

					// Fully reserved bills drop their entry list so only shortfalls are reported.
					if(ReserveResultType.FullSuccess == reserveResult.getReserveResultType()) {
						reserveResult.setEntryResultList(null);
					} else {
						Map<Long, DynamicObject> entryMap = ReserveHelper.getEntryMap(requestBill,colMap);
						List<EntryReserveResult> entryList = new ArrayList<>(reserveResult.getEntryResultList());
						String baseQtyKey = colMap.getByBalCol(StdRequestBillConst.getEntryField("base_qty"));
						for(EntryReserveResult entryResult : entryList) {
							String error = (String) entryResult.getErrorMsg();
							if(StringUtils.isBlank(error)) {
								Object entryId = entryResult.getEntryId();
								DynamicObject entry = entryMap.get(entryId);
								BigDecimal baseQty = ColsMapHelper.getMpingQty(entry, baseQtyKey);
								BigDecimal reservedBaseQty = entryResult.getReservedBaseQty();
								// For error-free entries, reservedQty is overwritten with the
								// demand base quantity and reservedQty2nd with the absolute
								// shortfall. For example, demand 10 with 6 reserved gives 10 and
								// 4.
								BigDecimal subQty = baseQty.subtract(reservedBaseQty).abs();
								entryResult.setReservedQty(baseQty);
								entryResult.setReservedQty2nd(subQty);
							}
							// Supply detail lists are cleared on every entry, including entries
							// with errors.
							entryResult.setStdInvResultList(null);
						}
					}
					resultList.add(reserveResult);
				}catch (Exception e) {
					// A failing bill is left out of the result list; its stack trace is logged
					// with the others after the loop.
					if(e.getStackTrace() != null)
						errSb.append(Arrays.toString(e.getStackTrace())).append(",");
				}
			}
		}

		if(errSb.length()>0){
			logger.info(errSb.toString());
		}
		return resultList;
	}

	/**
	 * 构造预留各种提示信息
	 * @param reserveResult
	 * @param requestBill
	 * @param colMap
	 * @param entryMsg
	 * @return
	 */
	private static List<String> getReserveMsg(BillReserveResult reserveResult,DynamicObject requestBill,
			ColsMap colMap,String entryMsg){
		// One message per entry error, or per entry whose demand and reserved quantities differ,
		// ordered by entry seq.
		List<String> msgList = new ArrayList<>(16);
		Map<Long, DynamicObject> entryMap = ReserveHelper.getEntryMap(requestBill,colMap);

		List<EntryReserveResult> entryResultList = reserveResult.getEntryResultList();
		List<EntryReserveResult> entryList = new ArrayList<>(entryResultList);
		
		entryList.sort(new Comparator<EntryReserveResult>() {
			@Override
			public int compare(EntryReserveResult o1, EntryReserveResult o2) {

				return o1.getSeq()-o2.getSeq();
			}});

		String matrialKey = colMap.getByBalCol(StdRequestBillConst.getEntryField("material"));
		String baseQtyKey = colMap.getByBalCol(StdRequestBillConst.getEntryField("base_qty"));
		String billNoKey = colMap.getByBalCol("bill_no");
		// Without mapped material and base-quantity fields no difference can be computed, so no
		// messages are produced.
		if(StringUtils.isEmpty(matrialKey) || StringUtils.isEmpty(baseQtyKey)) {
			return msgList;
		}else {
			String billNo = "";
			if(StringUtils.isNotEmpty(billNoKey)) {
				billNo = (String) requestBill.getString(billNoKey);
			}
			for(EntryReserveResult entryResult : entryList) {
				String error = (String) entryResult.getErrorMsg();
				// Entries that carry an error contribute that error text unchanged.
				if(StringUtils.isNotBlank(error)) {
					msgList.add(error);
				}else {
					Object entryId = entryResult.getEntryId();
					DynamicObject entry = entryMap.get(entryId);
					DynamicObject material = (DynamicObject) ReserveHelper.getSpiltValue(matrialKey, requestBill, entry);
					if(material == null) {
						continue;
					}
					// 特殊处理型号物料，反查到基础物料
					if(!"bd_material".equals(material.getDynamicObjectType().getName())) {
						material = (DynamicObject)material.getDynamicObject("masterid");
					}
					// Quantities are compared as absolute values. For example, demand 10 and
					// reserved 7 give a difference of 3, and equal quantities produce no message.
					BigDecimal baseQty = ColsMapHelper.getMpingQty(entry, baseQtyKey).abs();
					BigDecimal reservedBaseQty = entryResult.getReservedBaseQty().abs();
					BigDecimal subQty = baseQty.subtract(reservedBaseQty).abs();
					if(BigDecimal.ZERO.compareTo(subQty) == 0) {
						continue;
					}
					// The seven arguments fill the template's %1$s to %7$s. stripTrailingZeros
					// with toPlainString prints 10.000 as 10.
					msgList.add(String.format(entryMsg,billNo,entryResult.getSeq(),material.getString("number")
							,material.getString("name"),baseQty.stripTrailingZeros().toPlainString(),reservedBaseQty.stripTrailingZeros().toPlainString(),subQty.stripTrailingZeros().toPlainString()));
				}
			}
			return msgList;
		}
	}

	/**
	 * 获取分录映射，key：分录id（物料在单据头时为单据id），value：分录
	 * @param requestBill
	 * @param colMap
	 * @return
	 */
	private static Map<Long, DynamicObject> getEntryMap(DynamicObject requestBill,ColsMap colMap){

		// A single-segment material path means the material sits on the header, so the bill itself
		// is stored under its own id as the only "entry".
		String matrial = colMap.getBalColMap().get("bill_entry.material");
		String[] materials = matrial.split("\\.");
		Map<Long, DynamicObject> entryMap = new HashMap<>(6);
		if (materials.length == 1) {
			entryMap.put(requestBill.getLong("id"), requestBill);
		}else {
			String entryKey = colMap.getByBalCol("bill_entry");
			DynamicObjectCollection entrys = requestBill.getDynamicObjectCollection(entryKey);
			for (DynamicObject entry : entrys) {
				entryMap.put(entry.getLong("id"), entry);
			}
		}
		return entryMap;
	}

	/**
	 * 合并高热物料数据
	 * @param barNumber
	 * @param col
	 */
	public static void mergeQtyForHighHot(String barNumber,DynamicObjectCollection col) {
		//未启用INV0007参数时不处理
		if(!ReserveCommonHelper.getScmParam("INV0007")) return;
		// Runs only when parameter INV0007 is on. Objects in col are updated in place, keyed by
		// their id.
		List<Long> invIdList = new ArrayList<>(col.size());
		Map<Long,DynamicObject> invMap = new HashMap<Long,DynamicObject>(col.size());
		for (DynamicObject obj : col) invIdList.add(obj.getLong("id"));
		for(DynamicObject obj: col) {
			invMap.put(obj.getLong("id"), obj);
		}
		if(invIdList.size()==0) return;
		QFilter spFilter = new QFilter("invid","in",invIdList);
		DataSet spDataSet= QueryServiceHelper.queryDataSet("getDetailInventoryAvbQty", "msmod_reserve_bal_sp",
				"invid,baseqty,qty,qty2nd", spFilter.toArray(), null);
		// Sums base, main and secondary quantities per invid across all matching
		// msmod_reserve_bal_sp rows.
		spDataSet = spDataSet.groupBy(new String[] {"invid"}).sum("baseqty").sum("qty").sum("qty2nd").finish();
		ColsMap colsMap = ColsMapHelper.findBillColMaps(barNumber,"msmod_std_inv_field");
		Map<String,String> balColMap = colsMap.getBalColMap();

		while(spDataSet.hasNext()) {
			Row row = spDataSet.next();
			long invId = row.getLong("invid");
			DynamicObject invObj = invMap.get(invId);
			if(invObj == null) continue;
			BigDecimal baseQty = row.getBigDecimal("baseqty")==null?BigDecimal.ZERO:row.getBigDecimal("baseqty");
			BigDecimal qty = row.getBigDecimal("qty")==null?BigDecimal.ZERO:row.getBigDecimal("qty");
			BigDecimal qty2nd = row.getBigDecimal("qty2nd")==null?BigDecimal.ZERO:row.getBigDecimal("qty2nd");
			// The summed quantity is added to the object's mapped reserve field. For example,
			// reserve base 2 plus rows of 3 and 4 gives 9. Null sums count as zero, and quantity
			// and secondary quantity are updated only when mapped.
			invObj.set(balColMap.get("reserve_base_qty"),invObj.getBigDecimal(balColMap.get("reserve_base_qty")).add(baseQty));
			if(balColMap.get("reserve_qty")!=null)
				invObj.set(balColMap.get("reserve_qty"),invObj.getBigDecimal(balColMap.get("reserve_qty")).add(qty));
			if(balColMap.get("reserve_qty2nd")!=null)
				invObj.set(balColMap.get("reserve_qty2nd"),invObj.getBigDecimal(balColMap.get("reserve_qty2nd")).add(qty2nd));
		}
	}

	/**
	 * 批量自动预留
	 * @param billName
	 * @param requestBillArray
	 * @return
	 */
	public static OperationResult autoReserve(String billName,DynamicObject[] requestBillArray) {
		// Reserves and saves each bill and collects readable shortfall messages. Depending on the
		// scheme's supdiff, a failure can abort the whole batch with an exception.
		OperationResult result = new OperationResult();
		//此处不用单据2级预留，单次进入都要重新判断生效方案
		Map<String, Object> aggregateCfg = ReserveAggregateHelper.getAggregateConfig();

		// The guard runs before anything is loaded, so a misconfigured aggregate setup fails the
		// whole call.
		if(((Boolean)aggregateCfg.get("isAggregate")) && !((Boolean)aggregateCfg.get("isAggregateInit"))) {
			throw new KDBizException(ResManager.loadKDString("总量预留设置启用后未完成初始化，请进行初始化。","ReserveHelper_1", "mpscmm-mscommon-reserve", new Object[0]));
		}

		ColsMap colMap = ReserveHelper.getColsMapForAutoReserve(billName);
		List<String> showMsgList = new ArrayList<>();
		List<String> errMsgList = new ArrayList<>();
		Map<Object, DynamicObject> schemeMap = null;
		Map<Long, List<DynamicObject>> schemeBillListMap = null;
		// Failure to load schemes or strategies returns an unsuccessful result carrying the
		// exception message, with nothing reserved.
		try {
			schemeMap = SchemeHelper.getAllSchemeByBillType(billName);
			getAllStrategyForScheme(schemeMap);
			schemeBillListMap = SchemeHelper.getSortRequestBillList(requestBillArray,schemeMap);
		}catch (Exception e) {
			logger.error(e);
			result.setSuccess(false);
			result.setMessage(e.getMessage());
			return result;
		}

		for(Map.Entry<Long, List<DynamicObject>> entry:schemeBillListMap.entrySet()) {

			long schemeId = entry.getKey();
			List<DynamicObject> billList = entry.getValue();
			DynamicObject usableScheme = schemeMap.get(schemeId);
			for(DynamicObject requestBill : billList){
				BillReserveResult reserveResult = null;
				try {
					// needSaveResult is true, so handlers persist each bill as it finishes; bills
					// handled earlier in the loop stay saved if a later one aborts the batch.
					reserveResult = ReserveHelper.reserveSingleBillForBatch(requestBill,true,usableScheme,aggregateCfg);
				}catch (Exception e) {
					result.setSuccess(false);
					if(usableScheme!= null) {
						String supDiff = usableScheme.getString("supdiff");
						// A scheme set to fail the operation on differences turns any bill
						// exception into a batch-wide KDBizException; otherwise the message is
						// collected and the loop continues.
						if(ReserveSpuDiff.ERRORMSG_OP.getValue().equals(supDiff)) {
							throw new KDBizException(e.getMessage());
						}
					}
					logger.error(e);
					showMsgList.add(e.getMessage());
					continue;
				}
				ReserveHelper.dealResultForAutoReserve(result,colMap,showMsgList,errMsgList,requestBill,reserveResult);
			}
		}

		// Messages are joined without separators. success is set to true only when no message was
		// collected.
		if(showMsgList.size()>0) {
			StringBuilder showMsyStringBuilder = new StringBuilder();
			for(String s:showMsgList) {
				showMsyStringBuilder.append(s);
			}
			result.setMessage(showMsyStringBuilder.toString());
		}else {
			result.setSuccess(true);
		}

		return result;
	}

	private static void getAllStrategyForScheme(Map<Object, DynamicObject> schemeMap){
		// All schemes' strategy rows are gathered so the strategies load in one cache call.
		DynamicObjectCollection allStrategyList = new DynamicObjectCollection();
		for(DynamicObject scheme: schemeMap.values()) {
			DynamicObjectCollection strategyList = scheme.getDynamicObjectCollection("strategy_entry");
			allStrategyList.addAll(strategyList);
		}
		Map<Object, DynamicObject> strategyMap = getStrategyMap(allStrategyList);
		for(DynamicObject scheme: schemeMap.values()) {
			DynamicObjectCollection strategyList = scheme.getDynamicObjectCollection("strategy_entry");
			// Each scheme row's strategy reference is replaced in place by the loaded object, so
			// schemes that share a strategy pk share one object.
			for (DynamicObject strategy : strategyList) {
				DynamicObject temp = strategyMap.get(strategy.getDynamicObject("strategy").getPkValue());
				strategy.set("strategy", temp);
			}
		}
	}
	private static void dealResultForAutoReserve(OperationResult result,ColsMap colMap,List<String> showMsgList,List<String> errMsgList,DynamicObject requestBill,
			BillReserveResult reserveResult) {
		//无预留结果时不处理
		if(reserveResult == null)
		{ 
			return;
		}
		//总量预留相关错误
		if(reserveResult.getErrorMsg()!= null
				&& reserveResult.getErrorMsg().contains("msmod_reserveaggre")) {

			if(ReserveSpuDiff.ERRORMSG_OP.getValue().equals(reserveResult.getSupDiff())) {
				throw new KDBizException(reserveResult.getErrorMsg());
			}
			result.setSuccess(false);
			showMsgList.add(reserveResult.getErrorMsg());
			return ;
		}

		ReserveResultType resultType = reserveResult.getReserveResultType();
		// Fully reserved bills need no message.
		if(ReserveResultType.FullSuccess == resultType) {
			return ;
		}
		String supDiff = reserveResult.getSupDiff();
		try {
			// The two show-message settings add to showMsgList and never stop the batch; the
			// fail-operation setting adds to errMsgList, which triggers the throw below. Other
			// settings add nothing.
			if(ReserveSpuDiff.SHOWMSG_NORESERVE.getValue().equals(supDiff)){

				// a)差异处理方式选择显示信息，不预留时显示 ==》 消息格式内容
				String entryMsg = ResManager.loadKDString("单据%1$s：分录%2$s，物料（%3$s、%4$s）需求基本数量%5$s，可用基本数量%6$s，差异%7$s，整单预留处理失败。", "MpsReserveService_4",
						"mpscmm-mscommon-reserve", new Object[]{});
				showMsgList.addAll(ReserveHelper.getReserveMsg(reserveResult,requestBill,colMap,entryMsg));
			}else if(ReserveSpuDiff.SHOWMSG_RESERVE.getValue().equals(supDiff)){
				//b)差异处理方式选择显示信息，会预留时显示 ==》 格式内容
				String entryMsg = ResManager.loadKDString("单据%1$s：分录%2$s，物料（%3$s、%4$s）需求基本数量%5$s，已预留基本数量%6$s，差异%7$s", "MpsReserveService_3",
						"mpscmm-mscommon-reserve", new Object[]{});
				showMsgList.addAll(ReserveHelper.getReserveMsg(reserveResult,requestBill,colMap,entryMsg));
			}else if(ReserveSpuDiff.ERRORMSG_OP.getValue().equals(supDiff)){
				//c)差异处理方式选择操作失败，不预留时显示 ==》 格式内容
				String entryMsg = ResManager.loadKDString("单据%1$s：分录%2$s，物料（%3$s、%4$s）需求基本数量%5$s，可用基本数量%6$s，差异%7$s，整单预留处理失败。", "MpsReserveService_4",
						"mpscmm-mscommon-reserve", new Object[]{});
				errMsgList.addAll(ReserveHelper.getReserveMsg(reserveResult,requestBill,colMap,entryMsg));
			}
		}catch (Exception e){
			// A failure while building messages is itself treated as a blocking error.
			errMsgList.add(e.getMessage());
		}
		
		//存在错误消息则一并抛出
		if(!errMsgList.isEmpty()) {

			// errMsgList is shared across the batch, so once it holds anything the throw carries
			// every error plus all shown messages collected so far.
			errMsgList.addAll(showMsgList);
			StringBuilder errMsyStringBuilder = new StringBuilder();
			for(String s : errMsgList) {
				errMsyStringBuilder.append(s);
			} 
			throw new KDBizException(errMsyStringBuilder.toString());
		}
		
	}
}
