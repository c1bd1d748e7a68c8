/*
 * Chooses the reserve scheme for each request bill and orders bills inside each scheme. Candidate
 * schemes come from a cached query filtered by bill type, status, auto-reserve and the aggregate
 * mode returned by ReserveAggregateHelper. getScheme walks them and returns the first whose
 * organization range admits the bill's main organization and whose request filter formula holds.
 * For ranges that include sub-organizations, getOrgLotNumMap first fetches long numbers from the
 * organization structure so that checkApplyorg can test ancestry by prefix. getSortRequestBillList
 * groups bills by chosen scheme and sorts each group by the scheme's sort entries.
 */
package kd.mpscmm.msbd.reserve.business;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.business.strategy.engine.parser.FilterParser;
import kd.mpscmm.msbd.reserve.common.util.ListSortUtils;
import kd.mpscmm.msbd.reserve.common.util.ResUtil;

public class SchemeHelper {

	/**
	 * 以单个单据为维度，获取其可用的预留方案
	 */
	public static DynamicObject getUsableSchemeForReqBill(DynamicObject bill) {
		// The bill type name is the key used to load the candidate schemes.
		MainEntityType billType = (MainEntityType) bill.getDataEntityType();
		String billName = billType.getName();
		Map<Object, DynamicObject> schemeMap = getAllSchemeByBillType(billName);
		return getScheme(schemeMap, bill);
	}
	
	/**
	 * 获得单据类型对应的可用方案
	 */
	public static Map<Object, DynamicObject> getAllSchemeByBillType(String billName) {
		QFilter fs = new QFilter("require_bill", "=", billName);
		fs = fs.and(new QFilter("status", "=", "A"));
		fs = fs.and(new QFilter("autoreserve", "=", Boolean.TRUE));
		final String cacheKey = "msmod_reserve_scheme";
		Map<String, Object> aggCfg = ReserveAggregateHelper.getAggregateConfig();
		// When aggregation is on, detail schemes are also allowed only if compatibleDetail is set;
		// when it is off, only schemes not flagged as aggregate qualify.
		if ((boolean) aggCfg.get("isAggregate")) {
			if (!(boolean) aggCfg.get("compatibleDetail")) {
				fs = fs.and(new QFilter("aggregate", "=", Boolean.TRUE));
			}
		} else {
			fs = fs.and(new QFilter("aggregate", "!=", Boolean.TRUE));
		}
		// Schemes come from the platform cache keyed by entity name and filter, so repeated calls
		// for the same bill type avoid a fresh database load.
		return BusinessDataServiceHelper.loadFromCache(cacheKey, fs.toArray());
	}
	
	/**
	 * 获得单据ID-回填预留可用方案（未建立可用预留可用方案的单据，回填null）
	 */
	public static Map<Long, DynamicObject> getBillSchemeMap(String billName, DynamicObject[] requestBillArray) {
		Map<Object, DynamicObject> schemeMap = getAllSchemeByBillType(billName);
		Map<Long, DynamicObject> schemeBillMap = new HashMap<Long, DynamicObject>(requestBillArray.length);
		for (DynamicObject requestBill : requestBillArray) {
			// Schemes are loaded once for the whole array; bills that no scheme fits map to null.
			schemeBillMap.put(requestBill.getLong("id"), getScheme(schemeMap, requestBill));
		}
		return schemeBillMap;
	}
	
	/**
	 * 仅加载单据类型对应的可用方案，不做分组
	 */
	public static void groupRequestBillByScheme(String billName, DynamicObject[] requestBillArray) {
		getAllSchemeByBillType(billName);
	}
	
	// 获取每个单据的可用预留方案
	public static DynamicObject getScheme(Map<Object, DynamicObject> schemeMap, DynamicObject requestBill) {
		MainEntityType billType = (MainEntityType) requestBill.getDataEntityType();
		// The main organization property name comes from entity metadata. When the entity defines
		// none, org stays null and the organization check is skipped for every scheme.
		String mainOrg = billType.getMainOrg();
		// 使用组织没有值可能：非分录平台单据（无使用组织字段），第三方接口单据没有使用组织
		DynamicObject org = null;
		// 先有使用组织(排查第三方没有使用组织的单据)
		if (mainOrg != null) {
			org = requestBill.getDynamicObject(mainOrg);
		}
		// Long numbers are fetched once per bill, before the loop, for all schemes at once.
		Map<Long, String> orgLotNum = getOrgLotNumMap(org, schemeMap.values());
		Iterator<DynamicObject> it = schemeMap.values().iterator();
		DynamicObject scheme;
		String schemeFilterStr;
		while (it.hasNext()) {
			scheme = it.next();
			if (org != null) {
				// 有使用组织的才走使用组织过滤（第三方接口无使用组织，不进行使用组织过滤）
				if (!checkApplyorg(scheme, (Long) org.getPkValue(), orgLotNum)) {
					continue;
				}
			}
			schemeFilterStr = scheme.getString("req_filter_value");
			// The first scheme, in the map's iteration order, that passes the organization check
			// and the formula is returned; later schemes are not tested.
			if (FilterParser.execExcelFormula(schemeFilterStr, requestBill)) {
				return scheme;
			}
		}
		return null;
	}

	/**
	 * 批量获取所有可能组织对应的组织树结构长编码
	 * @param org 使用组织
	 * @param values 预留方案
	 * @return 组织ID-长编码
	 */
	public static Map<Long, String> getOrgLotNumMap(DynamicObject org, Collection<DynamicObject> values) {
		Map<Long, String> orgLongNumMap = new HashMap<Long, String>(16);
		// Without an organization, no long numbers are needed, because checkApplyorg is never
		// called.
		if (org == null) {
			return orgLongNumMap;
		}
		Set<Long> orgIds = new HashSet<Long>(16);
		DynamicObjectCollection orgentrys;
		for (DynamicObject scheme : values) {
			orgentrys = scheme.getDynamicObjectCollection("orgentry");
			if (orgentrys.isEmpty()) {
				continue;
			}
			for (DynamicObject orgentry : orgentrys) {
				boolean isInclude = orgentry.getBoolean("isincludesuborg");
				// Only entries that include sub-organizations need a long number; exact-match
				// entries are compared by id alone.
				if (isInclude) {
					DynamicObject entryOrg = orgentry.getDynamicObject("orgid");
					if (entryOrg != null && entryOrg.getPkValue() != null) {
						orgIds.add((Long) entryOrg.getPkValue());
					}
				}
			}
		}
		if (orgIds.isEmpty()) {
			return orgLongNumMap;
		}
		// The bill's own organization is added so that its long number can be compared with those
		// of the range organizations.
		orgIds.add((Long) org.getPkValue());
		QFilter qFilter = new QFilter("isfreeze", "=", Boolean.FALSE);
		qFilter = qFilter.and(new QFilter("org", "in", orgIds));
		// Long numbers are read from the default view numbered "15", and frozen organizations are
		// excluded; an organization missing from that view gets no entry.
		qFilter = qFilter.and(new QFilter("view.number", "=", "15"));
		qFilter = qFilter.and(new QFilter("view.isdefault", "=", "1"));
		DataSet orgData = QueryServiceHelper.queryDataSet("SchemeHelper:getOrgLotNumMap()", "bos_org_structure", "org,longnumber",
				qFilter.toArray(), null);
		Row row;
		try {
			while (orgData.hasNext()) {
				row = orgData.next();
				orgLongNumMap.put(row.getLong("org"), row.getString("longnumber"));
			}
		} finally {
			orgData.close();
		}
		return orgLongNumMap;
	}

	/**
	 * 判断使用组织是否匹配方案预留组织
	 * @param scheme
	 * @param orgId
	 * @param orgLotNum
	 * @return
	 */
	public static boolean checkApplyorg(DynamicObject scheme, Long orgId, Map<Long, String> orgLotNum) {
		boolean isMatch = false;
		DynamicObjectCollection orgentrys = scheme.getDynamicObjectCollection("orgentry");
		// A scheme with no organization entries applies to every organization.
		if (orgentrys.isEmpty()) {
			// 如果适用组织为空，则都适用
			return true;
		}
		Long entryOrgId;
		for (DynamicObject orgentry : orgentrys) {
			entryOrgId = orgentry.getLong("orgid.id");
			// 先判断包含当前组织本身
			isMatch = orgId.equals(entryOrgId);
			if (isMatch) {
				// 判断到肯定结果就返回
				break;
			}
			// 如果范围包含子组织，判断使用组织是否是下级
			boolean isInclude = orgentry.getBoolean("isincludesuborg");
			if (isInclude) {
				String subOrgLongNum = orgLotNum.get(orgId);
				String supOrgLongNum = orgLotNum.get(entryOrgId);
				// If either long number is absent, for example because the organization is frozen,
				// the sub-organization test fails for this entry.
				if (!StringUtils.isEmpty(subOrgLongNum) && !StringUtils.isEmpty(supOrgLongNum)) {
					// The '!' separator keeps sibling codes apart. For example, with range
					// "01!02", the bill organization "01!02!05" matches, while "01!020" does not.
					isMatch = subOrgLongNum.startsWith(supOrgLongNum + '!');
				}
			}
			if (isMatch) {
				// 判断到肯定结果就返回
				break;
			}
		}
		return isMatch;
	}

	/**
	 * @param collection 待排序的DynamicObjectCollection集合
	 * @param field 排序字段（按字段整数值升序排序）
	 * @return 指定字段排序后的DynamicObjectCollection集合
	 */
	public static DynamicObjectCollection sortCollectionByField(DynamicObjectCollection collection, String field) {
		// The input collection is cloned, so its own order is left unchanged.
		DynamicObjectCollection cloneStrategyCollection = (DynamicObjectCollection) collection.clone();
		cloneStrategyCollection.sort(new Comparator<DynamicObject>() {
			@Override
			public int compare(DynamicObject arg0, DynamicObject arg1) {
				// Sorting is ascending by the field's int value. For example, rule_seq values 3,
				// 1, 2 come out as 1, 2, 3.
				return arg0.getInt(field) - arg1.getInt(field);
			}
		});
		return cloneStrategyCollection;
	}
	
	/**
	 * 获取预留方案的第一个预留策略的第一条库存规则
	 * @param scheme 预留方案
	 * @return 返回预留方案的第一个预留策略里的第一条库存规则，找不到时返回null
	 */
	public static DynamicObject getFirstRule(DynamicObject scheme) {
		DynamicObjectCollection strategyColl = scheme.getDynamicObjectCollection("strategy_entry");
		DynamicObject strategy, value, rule;
		if (strategyColl != null && strategyColl.size() > 0) {
			// The strategy and rule are taken at position 0 as stored, without sorting by
			// rule_seq. Each is then reloaded from cache so that its full fields and entries are
			// available.
			strategy = ((DynamicObject)strategyColl.get(0)).getDynamicObject("strategy");
			strategy = BusinessDataServiceHelper.loadSingleFromCache(strategy.getPkValue(),
					strategy.getDynamicObjectType().getName());
			DynamicObjectCollection ruleColl = strategy.getDynamicObjectCollection("rule_entry");
			if (ruleColl != null && ruleColl.size() > 0) {
				value = ((DynamicObject)ruleColl.get(0)).getDynamicObject("reserve_inv_rule");
				rule = BusinessDataServiceHelper.loadSingleFromCache(value.getPkValue(), "msmod_reserve_inv_rule");
				return rule;
			}	
		}
		// The method returns null when the scheme has no strategy entries or the first strategy
		// has no rules.
		return null;
	}
	
	/**
	 * 对单据按方案转换并按方案排序字段排序
	 */
	static Map<Long, List<DynamicObject>> getSortRequestBillList(DynamicObject[] requestBillArray, Map<Object, DynamicObject> schemeMap){
		// 方案ID-单据
		Map<Long, List<DynamicObject>> schemeBillListMap = new HashMap<>(8);
		for (DynamicObject requestBill : requestBillArray) {
			DynamicObject usableScheme = SchemeHelper.getScheme(schemeMap, requestBill);
			if (usableScheme == null) {
				// A bill that no scheme fits stops the whole batch, and the message includes that
				// bill's pk.
				throw new KDBizException(
						ResUtil.formatMsg(
								ResManager.loadKDString("未找到合适预留方案，请先增加预留方案。", "ReserveContext_0",
										"mpscmm-mscommon-reserve", new Object[0]),
								"ReserveContext_0", requestBill.getPkValue()));
			}
			long schemeId = usableScheme.getLong("id");
			
			// Bills are grouped by scheme id, and within a group they keep their input order until
			// sorting.
			List<DynamicObject> billList = schemeBillListMap.get(schemeId);
			if (billList == null) {
				billList = new ArrayList<>(8);
				schemeBillListMap.put(schemeId, billList);
			}
			billList.add(requestBill);
		}
		
		for (Map.Entry<Long, List<DynamicObject>> entry : schemeBillListMap.entrySet()) {
			long schemeId = entry.getKey();
			List<DynamicObject> billList = entry.getValue();
			DynamicObject usableScheme = schemeMap.get(schemeId);
			DynamicObjectCollection sortRuleCol = usableScheme.getDynamicObjectCollection("sort_entry");
			// Each group is sorted in place by the scheme's sort entries in entry order. A
			// sort_way of "asc" means ascending, and any other value means descending.
			if (sortRuleCol != null && sortRuleCol.size() > 0) {
				String[] sortNameArr = new String[sortRuleCol.size()];
				boolean[] ascArr = new boolean[sortRuleCol.size()];
				for (int i = 0; i < sortRuleCol.size(); i++) {
					DynamicObject sortRule = sortRuleCol.get(i);
					sortNameArr[i] = sortRule.getString("sort_field_no");
					ascArr[i] = "asc".equals(sortRule.getString("sort_way"));
				}
				ListSortUtils.sort(billList, sortNameArr, ascArr);
			}
		}
		
		return schemeBillListMap;
	}
}
