/*
 * Evaluates reserve strategies against request bills and expands a strategy entry into its
 * inventory rules. isUsable converts the strategy's filter into a query restricted to the bill's
 * id and checks whether a row comes back. getRuleList reloads the referenced strategy from cache
 * and returns its reserve_inv_rule objects ordered by rule_seq.
 */
package kd.mpscmm.msbd.reserve.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.reserve.business.strategy.engine.parser.FilterParser;

public class StrategyHelper {

	// 判断预留策略是否可用
	public static boolean isUsable(DynamicObject strategy, DynamicObject requestBill) {
		String billName = requestBill.getDynamicObjectType().getName();
		String strategyFilter = strategy.getString("filter_value_tag");
		// The filter is parsed for the bill's entity. The strategy counts as usable exactly when a
		// cached load with this filter finds a record.
		QFilter qFilter = FilterParser.parseFilter(strategyFilter, billName);
		qFilter.and(new QFilter("id", "=", requestBill.getPkValue()));
		DynamicObject data = BusinessDataServiceHelper.loadSingleFromCache(billName, qFilter.toArray());
		return data != null;
	}

	// 获取预留策略对应的预留库存规则
	public static DynamicObjectCollection getRuleList(DynamicObject strategy) {
		DynamicObjectCollection ruleList = new DynamicObjectCollection();
		if (strategy != null) {
			// The argument is a strategy entry row, not a strategy; its "strategy" reference is
			// reloaded to reach rule_entry. A null argument yields an empty collection.
			strategy = strategy.getDynamicObject("strategy");
			strategy = BusinessDataServiceHelper.loadSingleFromCache(strategy.getPkValue(),
					strategy.getDynamicObjectType().getName());
			DynamicObjectCollection ruleColl = strategy.getDynamicObjectCollection("rule_entry");
			ruleColl = SchemeHelper.sortCollectionByField(ruleColl, "rule_seq");
			if (ruleColl != null && ruleColl.size() > 0) {
				ruleColl.forEach(value -> {
					DynamicObject tmpRule = value.getDynamicObject("reserve_inv_rule");
					DynamicObject rule = BusinessDataServiceHelper
							.loadSingleFromCache(tmpRule.getPkValue(), "msmod_reserve_inv_rule");
					ruleList.add(rule);
				});
			}
		}
		return ruleList;
	}

}
