/*
 * Builds release records (objects of msmod_release_record) for the entry lines of source bills by
 * matching them against reserve records in msmod_reserve_record. Each public match method first
 * runs initModel once, which loads the bill entries and the release rule's match and sort settings
 * into instance state. The method then queries reserve records reached through linked bills,
 * reserve objects or reserve transactions, joins them with detail-ledger or aggregate-ledger rows,
 * orders them by the rule and turns the rows into RecordData. createReleaseRecord then walks the
 * entries in order over that shared list, so earlier entries take quantity first and exhausted
 * records drop out. matchUnReleaseRecord instead rebuilds release records from the bill's stored
 * release records, and matchReleaseRecordForCheck runs the same matching as matchReleaseRecord
 * while filling grids of a form view.
 */
package kd.mpscmm.msbd.reserve.business.record;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.business.ConvRateContext;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.mservice.ReserveService;

/**
 * State is filled lazily and changes as matching runs: createReleaseRecord reduces the entry
 * quantities in entryList, and the aggregate pass can remove keys from ruleMatchKeyMap, so a
 * second match call on the same instance sees those reduced values.
 */
public class RecordReleaseModle {
	/** 源头单据标识 */
	private String formId;
	/** 释放规则 */
	private DynamicObject releaseRule;
	/** 源头单据明细记录 */
	private List<RecordBillEntryModel> entryList = new ArrayList<>(16);
	/** 源头单据ID */
	private Collection<Object> ids;
	/** 所有源头单据明细ID，如果为空则取所有 */
	private Collection<Object> entryIds;
	/**
	 * 源头单据映射字段设置（单据字段、明细字段等对应）
	 */
	private ColsMap colsMap;
	/**
	 * 其他业务字段条件Map，Key为需要匹配的余额字段编码，值为单据明细字段（可能是业务字段、单位字段等）
	 */
	private Map<String, String> ruleMatchKeyMap;
	/**
	 * 排序规则
	 */
	private Map<String, String> ruleSortKeyMap;

	/**
	 * Maps a rule's releasetype to its priority, filled by recordSelectFields from the rule's
	 * entryentity; when it is non-null and a rule data set is given, the merge methods add a
	 * priority asc sort right after reservemethod.
	 */
	private Map<String, String> ruleObjSortKeyMap;

	/**
	 * Field names on the source bill (releasebillfield_no of the rule's objresentity) whose
	 * referenced objects give the reserveobj ids for object-based matching; it stays null until
	 * recordSelectFields runs.
	 */
	private Set<String> selectKey;

	/**
	 * Converts a released base quantity into a unit quantity for partial releases in
	 * createReleaseRecord and createUnReleaseRecord; one context serves the whole instance.
	 */
	private ConvRateContext convRate = new ConvRateContext();

	/**
	 * 单位编码固定集合，查询台账时补充取出
	 */
	private static final String[] unitKeys = { "materiel", "baseunit", "unit" };

	private static Log logger = LogFactory.getLog(RecordReleaseModle.class);

	/**
	 * @param formId 源头单据
	 * @param ids  源头单据
	 * @param releaseRule 自定义释放规则
	 * @param entryIds 源头单据明细
	 */
	private RecordReleaseModle(String formId, Collection<Object> ids, DynamicObject releaseRule, Collection<Object> entryIds) {
		// The constructor only stores its arguments; nothing is queried until the first match call
		// runs initModel while colsMap is still null.
		this.formId = formId;
		this.ids = ids;
		this.releaseRule = releaseRule;
		this.entryIds = entryIds;
	}
	
	/**
	 * @param formId 源头单据formid
	 * @param ids 源头单据
	 * @param entryIds 源头单据明细，为null则匹配所有
	 */
	public static RecordReleaseModle getInstance(String formId, Collection<Object> ids, DynamicObject releaseRule, Collection<Object> entryIds) {
		// ids must hold Long values, because the match methods copy them into a Long array;
		// entryIds is checked against Long entry ids, so elements of other numeric types never
		// match.
		return new RecordReleaseModle(formId, ids, releaseRule, entryIds);
	}

	/**
	 * 实例化来源模型，完整获得单据字段
	 * @param formId
	 * @param ids
	 * @param releaseRule
	 */
	public static RecordReleaseModle getInstance(String formId, Collection<Object> ids, DynamicObject releaseRule) {
		// With null entryIds, initModel keeps every entry row of the given bills.
		return new RecordReleaseModle(formId, ids, releaseRule, null);
	}

	/**
	 * 初始化释放单据关联相关字段及明细
	 */
	private void initModel() {
		// colsMap doubles as the initialised flag: the public match methods call initModel only
		// while it is null, so entry rows are loaded once per instance.
		colsMap = ColsMapHelper.findReleaseBillColMap(formId);
		String algoKey = this.getClass().getName() + ":initModel";
		
		// Both rule maps must exist before getBillCols4Select runs, because it adds one aliased
		// column per match key and later steps read ruleSortKeyMap.
		initRuleMatchKeyMap();
		initRuleSortKeyMap();

		// 单据字段集合
		DataSet billDatas = QueryServiceHelper.queryDataSet(algoKey, formId, getBillCols4Select(), new QFilter("id", "in", ids).toArray(), null);
		while (billDatas.hasNext()) {
			Row next = billDatas.next();
			// The id is read as a Long so the contains check below compares it with the Long
			// elements of entryIds.
			Long enrtyId = next.getLong("entryid");
			// 判断是否导入该明细
			if (entryIds != null && !entryIds.contains(enrtyId)) {
				continue;
			}
			RecordBillEntryModel entry = new RecordBillEntryModel();
			entry.setBillId(next.getLong("billid"));
			entry.setEntryId(enrtyId);
			entry.setBillNo(next.getString("billNum"));
			// Missing quantities default to zero, so createReleaseRecord can call abs without a
			// null check; an entry whose base quantity is zero releases nothing.
			entry.setBaseQty(next.getBigDecimal("baseqty") == null ? BigDecimal.ZERO : next.getBigDecimal("baseqty"));
			entry.setQty(next.getBigDecimal("qty") == null ? BigDecimal.ZERO : next.getBigDecimal("qty"));
			entry.setQty2nd(next.getBigDecimal("qty2nd") == null ? BigDecimal.ZERO : next.getBigDecimal("qty2nd"));
			Map<String, Object> params = entry.getParams();
			if (params == null) {
				// Only a fresh entry model reaches this branch with null params, so the map is
				// sized to the number of match keys.
				params = new HashMap<>(ruleMatchKeyMap.size());
			}
			// 取出单据字段集合
			for (String ruleMatchKey : ruleMatchKeyMap.keySet()) {
				// Each param is read under its ledger field code, the alias given in the select;
				// the keys baseqty, qty and qty2nd resolve to the quantity columns added at the
				// end of the select rather than to a rule-mapped column.
				params.put(ruleMatchKey, next.get(ruleMatchKey));
			}
			entry.setParams(params);
			entryList.add(entry);
		}
	}

	/**
	 * 释放规则释放库存字段的排序方式
	 */
	private void initRuleSortKeyMap() {
		// Reset on every call; with no rule it stays empty, and the merge methods only read it
		// when a rule exists.
		ruleSortKeyMap = new HashMap<>(16);
		if (releaseRule == null) {
			return;
		}
		DynamicObjectCollection sortEntry = releaseRule.getDynamicObjectCollection("sort_entry");
		// A repeated sort_field_no keeps only its last sort_way, and the sort_way text is appended
		// as is after the field name in orderBy strings.
		for (DynamicObject rule : sortEntry) {
			// 取出单据字段集合
			ruleSortKeyMap.put(rule.getString("sort_field_no"), rule.getString("sort_way"));
		}
	}

	/**
	 * 将方案中的一些需要匹配的字段放到map中<br/>
	 * 初始化预留记录匹配key
	 */
	private void initRuleMatchKeyMap() {
		// Keys are ledger field codes (std_inv_col_no) and values are release bill columns; a
		// repeated std_inv_col_no keeps its last column, and the aggregate pass may later remove
		// keys.
		ruleMatchKeyMap = new HashMap<>(16);
		// 数量单独列
		if (releaseRule == null) {
			return;
		}
		// 取出其他字段集合
		DynamicObjectCollection ruleEntry = releaseRule.getDynamicObjectCollection("rule_entry");
		for (DynamicObject rule : ruleEntry) {
			// 取出单据字段集合
			ruleMatchKeyMap.put(rule.getString("std_inv_col_no"), rule.getString("release_col_no"));
		}
	}

	/**
	 * 释放记录model集合记录
	 */
	private List<RecordData> buildReleaseRecordData(DataSet recordDatas, List<String> aggregateField) {
		List<RecordData> records = new ArrayList<>(16);
		// Reading the rows uses up recordDatas, so callers pass a merged set or a copy.
		while (recordDatas.hasNext()) {
			Row next = recordDatas.next();
			Long entryId = next.getLong("billentry_id");
			RecordData record = new RecordData();
			record.setPkValue(next.getLong("id"));
			record.setEntryId(entryId);
			record.setBillObjId(formId);
			// Quantities are copied as read and may be null; the partial branch of
			// createReleaseRecord treats null qty and qty2nd as zero.
			record.setBaseQty(next.getBigDecimal("base_qty"));
			record.setQty(next.getBigDecimal("qty"));
			record.setQty2nd(next.getBigDecimal("qty2nd"));
			// materiel, baseunit and unit must be columns of the row: without a rule they are the
			// s_* aliases added to the record query, with a rule they come from the ledger join
			// through unitKeys or the rule's own keys.
			record.setMaterialId(next.getLong("materiel"));
			record.setBaseUnitId(next.getLong("baseunit"));
			record.setUnitId(next.getLong("unit"));
			record.setReserveMethod(next.getString("reservemethod"));
			record.setBalObj(next.getString("bal_obj"));
			record.setBalId(next.getLong("bal_id"));
			record.setAggregateId(next.getLong("aggregateid"));
			Map<String, Object> params = record.getParams();
			if (params == null) {
				params = new HashMap<>(ruleMatchKeyMap.size());
			}
			
			for (String ruleMatchKey : ruleMatchKeyMap.keySet()) {
				// In the aggregate pass only match keys that are aggregate fields are copied,
				// because the aggregate ledger join selects no other match columns; in the detail
				// pass aggregateField is null and every key is copied.
				if (aggregateField !=null && !aggregateField.contains(ruleMatchKey)) {
					continue;
				}
				params.put(ruleMatchKey, next.get(ruleMatchKey));
			}
			record.setParams(params);
			records.add(record);
		}
		return records;
	}

	/**
	 * 生成查询Query
	 */
	private String getBillCols4Select() {
		StringBuilder srcSelectCols = new StringBuilder();
		// colsMap here is the release bill map loaded in initModel, which must have run first.
		Map<String, String> billColMap = colsMap.getBalColMap();
		// 获得字段
		srcSelectCols.append("id").append(" AS ").append("billid"); // 主键
		// Each rule match becomes "release column AS ledger code", e.g. a rule mapping lot to
		// lotnumber adds ",lotnumber AS lot", so params are later read under the ledger code.
		for (Entry<String, String> ruleMatch : ruleMatchKeyMap.entrySet()) {
			// The three quantity keys are skipped because the quantity columns below already use
			// those aliases, and a repeated alias would clash.
			if (!"baseqty".equals(ruleMatch.getKey()) && !"qty".equals(ruleMatch.getKey()) && !"qty2nd".equals(ruleMatch.getKey())) {
				srcSelectCols.append(',').append(ruleMatch.getValue()).append(" AS ").append(ruleMatch.getKey());
			}
		}

		// Entry id, the three quantities and the bill number are always selected, each taken from
		// the column map by its fixed key, so the entry model fields are filled even without a
		// rule.
		srcSelectCols.append(',').append(billColMap.get("entryentity")).append('.').append("id").append(" AS ").append("entryid"); // 分录ID
		srcSelectCols.append(',').append(billColMap.get(MsmodReleasebillEntryConst.getEntryField("qty"))).append(" AS ").append("qty"); // 数量
		srcSelectCols.append(',').append(billColMap.get(MsmodReleasebillEntryConst.getEntryField("baseqty"))).append(" AS ").append("baseqty"); // 基本数量
		srcSelectCols.append(',').append(billColMap.get(MsmodReleasebillEntryConst.getEntryField("qty2nd"))).append(" AS ").append("qty2nd"); // 第二数量
		srcSelectCols.append(',').append(billColMap.get("billno")).append(" AS ").append("billNum"); // 单据编号
		return srcSelectCols.toString();
	}

	/**
	 * 匹配预留数据，准备释放
	 * @return 释放记录集合
	 */
	public List<DynamicObject> matchReleaseRecord(DataSet releaseRuleDataSet) {
		// Same lazy initialisation as the other public match methods.
		if (colsMap == null) {
			initModel();
		}
		// No entries, from empty bills or from entryIds filtering out every row, gives an empty
		// list before any reserve record is queried.
		if (entryList.isEmpty()) {
			return new ArrayList<>(entryList.size());
		}
		// 源头单据明细集合
		Set<Long> outEntryIDset = new HashSet<>(entryList.size());
		// 目标单据分录
		Map<String, String> balColMap = colsMap.getBalColMap();
		String entryName = balColMap.get("entryentity");
		for (RecordBillEntryModel recordBillEntryModel : entryList) {
			outEntryIDset.add(recordBillEntryModel.getEntryId());	
		}
		// 目标ID
		Set<Object> srcIds = ReserveHelper.getBotpLinkBillIds(formId, ids.toArray(new Long[ids.size()])); // 获取下游
		QFilter recordFilter = new QFilter("bill_id", "in", srcIds); // 标准库存记录模型 源头单据字段
		recordFilter = recordFilter.and(new QFilter("base_qty", ">", BigDecimal.ZERO)); // 基本数量
		
		// Without a rule the s_* columns are aliased to materiel, unit, baseunit and unit2nd so
		// buildReleaseRecordData finds them; with a rule these columns come from the ledger join
		// in mergeReleaseRecord instead.
		String selectCols="id,bal_obj,bal_id,billentry_id,base_qty,qty,qty2nd,aggregateid,reservemethod,reserveobjtype,bal_entryid";
		if (releaseRule == null) {
			selectCols = selectCols+",s_materiel as materiel,s_unit as unit,s_baseunit as baseunit,s_unit2nd as unit2nd";
		}
		// Rows are ordered by id; without a rule no merge re-sorts them, so this id order is the
		// order in which entries consume records.
		DataSet recordDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ":matchReleaseRecord", "msmod_reserve_record", selectCols, recordFilter.toArray(), "id");
		//如果有释放规则，以及释放规则中的对象类型有值，
		if (releaseRule != null) {
			//记录需要select的单位字段、业务字段、排序字段（物料在单位字段中）
			recordSelectFields(releaseRule);
			//查询记录所属的单据是否存在，查询筛选字段的selectKey为空的情况下，取单据失败，查询不出来数据。所以这里需要判断预留记录是否有数据
			DataSet hasReserveBill = QueryServiceHelper.queryDataSet(this.getClass().getName() + ":msmod_reservebill", "msmod_reservebill", "id", null, null).top(1);
			
			if (hasReserveBill.hasNext()) {
				// Ids of the objects that the bills reference through selectKey; null or empty
				// skips the object-based query.
				List<Long> reserveObjList = selectReleaseObjList(entryList);
				QFilter objFilter = null;
				if (reserveObjList != null && reserveObjList.size() != 0) {
					// These rows are found by reserve object instead of by bill link and are
					// unioned with the bill-linked rows, only when the query returns something.
					objFilter = new QFilter("reservemethod", "=", "2");
					objFilter.and(new QFilter("reserveobj", "in", reserveObjList)).and(new QFilter("base_qty", ">", BigDecimal.ZERO));//1.按绩效规则2.业务匹配条件 ·
				}
				if (objFilter != null) {
					DataSet objRecordDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ":matchReleaseRecord", "msmod_reserve_record", selectCols, objFilter.toArray(), "id");
					if (objRecordDataSet.hasNext()) {
						recordDataSet = recordDataSet.union(objRecordDataSet);
					}
				}
			}
			
		}

		List<DynamicObject> releaseList = new ArrayList<>(entryList.size());
		// Nothing to release when neither query returned rows, so the link lookup below is
		// skipped.
		if (!recordDataSet.hasNext()) {
			return releaseList;
		}
		//取所有的单据都有哪些下游单据
		Map<Object, List<Object>> bOTPEntryIdMap = ReserveHelper.getBotpUpPath4EntryId(formId, entryName, outEntryIDset.toArray(new Long[outEntryIDset.size()]),ids.toArray(new Long[ids.size()]));
		// Rows with a ledger id are detail reservations joined through their ledger; rows with
		// bal_id 0 go to the aggregate pass. Each pass filters its own copy so recordDataSet
		// itself stays unread for the other.
		DataSet detailRecordDataSet = recordDataSet.copy().filter("bal_id != 0");

		// The detail pass gets a copy of the rule data set, leaving the original unread for the
		// aggregate pass.
		if (releaseRuleDataSet == null) {
			releaseList = dealReleaseList(null, detailRecordDataSet, bOTPEntryIdMap,null);
		} else {
			releaseList = dealReleaseList(releaseRuleDataSet.copy(), detailRecordDataSet, bOTPEntryIdMap,null);
		}

		DataSet aggRecordDataSet = recordDataSet.copy().filter("bal_id ==0");
		if (aggRecordDataSet.hasNext()) {//如果有聚合的匹配
			List<String> aggregateField = ReserveAggregateHelper.getAggregateField();//目标台账的聚合字段
			// Rule fields that are not aggregate fields are removed from ruleMatchKeyMap before
			// the aggregate pass, since aggregate rows carry no such columns; it runs after the
			// detail pass so that pass still used every key, and the removal stays on the
			// instance.
			if (ReserveAggregateHelper.isAggregate() && releaseRule != null) {
				DynamicObjectCollection ruleEntry = releaseRule.getDynamicObjectCollection("rule_entry");
				for (DynamicObject rule : ruleEntry) {
					//aggregateField 为目标台账的聚合字段，当目标台账的字段和释放规则中的字段相同且不是聚合字段,就需要把这个字段移除
					if (!aggregateField.contains(rule.getString("std_inv_col_no"))) {
						ruleMatchKeyMap.keySet().removeIf(key -> key.equals(rule.getString("std_inv_col_no")));
					}
				}
			}
			// Aggregate results are appended after the detail results.
			releaseList.addAll(dealAggReleaseList(releaseRuleDataSet,aggRecordDataSet,bOTPEntryIdMap,null));
		}
		return releaseList;
	}


	/**
	 *
	 * @param releaseRuleDataSetCopy 释放规则匹配对象
	 * @param recordDataSet 预留数据
	 * @param bOTPEntryIdMap 有预留的单据下游
	 * @param showRecordList 可用的预留记录
	 */
	private List<DynamicObject> dealReleaseList(DataSet releaseRuleDataSetCopy, DataSet recordDataSet, Map<Object, List<Object>> bOTPEntryIdMap, List<RecordData> showRecordList) {
		List<DynamicObject> releaseList = new ArrayList<>(entryList.size());
		//取所有预留方向的字段
		Set<String> supplierIdSet = new HashSet<>(16);
		// 根据资源编号和资源业务ID取得，去掉重复的资源
		Map<String, Set<Object>> balIdMap = getReleaseBalIdMap(recordDataSet.copy(), supplierIdSet);
		// supplierIdSet collects every bal_obj seen, so an empty set means the input had no rows.
		if (supplierIdSet.isEmpty()) {
			return releaseList;
		}
		MainEntityType dt = MetadataServiceHelper.getDataEntityType("msmod_release_record");
		// With a rule this joins ledger data and sorts by the rule; without one the rows keep
		// their query order.
		DataSet recordDetailDataSet = mergeReleaseRecord(recordDataSet.copy(), supplierIdSet, balIdMap, releaseRule, releaseRuleDataSetCopy);
		List<RecordData> recordDatas = buildReleaseRecordData(recordDetailDataSet, null);
		logger.info("matchReleaseRecord=====recordMap.size()==" + recordDatas.size());
		// The display list is filled before any release is created, because createReleaseRecord
		// removes exhausted records from recordDatas and would hide them.
		getCanReleaseRecordList(bOTPEntryIdMap, showRecordList, recordDatas);
		// Entries share recordDatas and consume it in list order. Example: records of base 4 and 8
		// and two entries of 6 each; the first entry takes 4 and then 2, and the second takes the
		// 6 left on the second record.
		for (RecordBillEntryModel entry : entryList) {
			createReleaseRecord(releaseList, entry, dt, recordDatas, bOTPEntryIdMap);
		}
		return releaseList;
	}

	/**
	 *
	 * @param bOTPEntryIdMap 预留单据下游业务集合
	 * @param showRecordList 可用的预留记录集合
	 * @param recordDatas 所有预留记录
	 */
	private void getCanReleaseRecordList(Map<Object, List<Object>> bOTPEntryIdMap, List<RecordData> showRecordList, List<RecordData> recordDatas) {
		// Only the check tool passes a list; for a normal release this method does nothing.
		if(showRecordList!=null){
			//跟单据相关的预留记录和绩效台账会被两次匹配上，进而导致预留记录被占用两次
			Map<Long, Integer> recordMap = new HashMap<>(16);

			for (RecordBillEntryModel entry : entryList) {
				Iterator<RecordData> it = recordDatas.iterator();
				// Field metadata of msmod_std_inv_field that isMatch uses to compare params.
				Map<String, IDataEntityProperty> invFieldMap = MetadataServiceHelper.getDataEntityType("msmod_std_inv_field").getAllFields();
				while (it.hasNext()) {
					RecordData record = it.next();
					long recordId =record.getPkValue();
					// Unlike createReleaseRecord, this only tests matching and leaves all
					// quantities untouched.
					if (recordMap.get(recordId)==null && entry.isMatch(ruleMatchKeyMap.keySet(), entry.getEntryId(), record, bOTPEntryIdMap, invFieldMap)) {
						showRecordList.add(record);
						recordMap.put(recordId, 1);
					}
				}
			}
		}
	}

	/**
	 * 聚合释放
	 * @param releaseRuleDataSet 释放规则匹配业务对象明细表
	 * @param recordDataSet 聚合预留记录明细表
	 * @param bOTPEntryIdMap 单据下游
	 * @param showRecordList 可使用的预留记录
	 * @return 释放记录集合
	 */
	private List<DynamicObject> dealAggReleaseList(DataSet releaseRuleDataSet, DataSet recordDataSet, Map<Object, List<Object>> bOTPEntryIdMap, List<RecordData> showRecordList) {
		List<DynamicObject> releaseList = new ArrayList<>(entryList.size());

		//取所有预留方向的字段
		Set<String> supplierIdSet = new HashSet<>(16);
		//聚合不考虑业务对象，也就是说业务对象集合是空的
		getReleaseBalIdMap(recordDataSet.copy(), supplierIdSet);
		if (supplierIdSet.isEmpty()) {
			return releaseList;
		}
		MainEntityType dt = MetadataServiceHelper.getDataEntityType("msmod_release_record");
		List<String> aggregateField = ReserveAggregateHelper.getAggregateField();//目标台账的聚合字段
		// Joins each record to its aggregate ledger row through aggregateid and orders by the
		// rule's sort fields that are aggregate fields.
		DataSet recordDetailDataSet = mergeReleaseRecordForAgg(recordDataSet.copy(), aggregateField, releaseRule,releaseRuleDataSet);
		// Passing aggregateField limits params to the aggregated keys.
		List<RecordData> recordDatas = buildReleaseRecordData(recordDetailDataSet, aggregateField);
		logger.info("matchReleaseRecord=====recordMap.size()==" + recordDatas.size());
		getCanReleaseRecordList(bOTPEntryIdMap, showRecordList, recordDatas);
		for (RecordBillEntryModel entry : entryList) {
			createReleaseRecord(releaseList, entry, dt, recordDatas, bOTPEntryIdMap);
		}
		return releaseList;
	}

	/**
	 * 获取匹配规则中的业务对象，一般用于绩效释放
	 * @param entryList 目标单据信息
	 * @return 目标单据指定的业务对象
	 */
	private List<Long> selectReleaseObjList(List<RecordBillEntryModel> entryList) {
		// One bill id per entry, so a bill with several entries appears several times in the IN
		// list.
		List<Long> billIdList = new ArrayList<>(entryList.size());
		for (RecordBillEntryModel recordBillEntryModel : entryList) {
			billIdList.add(recordBillEntryModel.getBillId());
		}
		List<Long> reserveObjList = null;
		// selectKey is only set by recordSelectFields; without it null is returned and callers
		// skip object matching.
		if (selectKey != null) {
			String[] objects = new String[selectKey.size()];
			selectKey.toArray(objects);
			String selectKeyString = StringUtils.join(objects, ",");
			QFilter filter = new QFilter("id", "in", billIdList);
			//加载指定的业务字段数据，一般是绩效
			Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(formId, selectKeyString, filter.toArray());
			reserveObjList = new ArrayList<>(dynamicObjectMap.size());
			long pkValue = 0;

			for (Entry<Object, DynamicObject> dynamicObjectEntry : dynamicObjectMap.entrySet()) {
				for (String select : selectKey) {
					// Each selected field is read as a referenced object; empty references are
					// skipped, and the object's primary key is cast to long, so it must be a Long.
					DynamicObject reserveObjDyn = dynamicObjectEntry.getValue().getDynamicObject(select);
					if (reserveObjDyn != null) {
						pkValue = (long) reserveObjDyn.getPkValue();
						reserveObjList.add(pkValue);
					}
				}
			}
		}
		return reserveObjList;
	}

	/**
	 * 释放规则关联的业务字段，一般用于绩效
	 * @param releaseRule 释放规则
	 */
	private void recordSelectFields(DynamicObject releaseRule) {
		// The rule's entryentity holds release-type priorities, separate from the sort_entry read
		// by initRuleSortKeyMap; both maps are replaced on every call.
		DynamicObjectCollection sortEntry = releaseRule.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection matObjEntry = releaseRule.getDynamicObjectCollection("objresentity");

		ruleObjSortKeyMap = new HashMap<>(sortEntry.size());
		selectKey = new HashSet<>(matObjEntry.size());
		if (sortEntry.size() > 0) {
			for (DynamicObject rule : sortEntry) {

				// A repeated releasetype keeps its last priority.
				ruleObjSortKeyMap.put(rule.getString("releasetype"), rule.getString("priority"));
			}
		}
		if (matObjEntry.size() > 0) {
			for (DynamicObject matObj : matObjEntry) {
				selectKey.add(matObj.getString("releasebillfield_no"));
			}
		}

	}

	/**
	 * 替换释放单资源业务ID并重新排序
	 * @param supplierIdSet 预留方向集合
	 * @param balIdMap 预留方向和方向参照ID
	 * @param releaseRule 释放规则
	 * @param releaseRuleDataSet 释放规则业务明细
	 * @return 替换后的释放数据
	 */
	private DataSet mergeReleaseRecord(DataSet recordDataSet, Set<String> supplierIdSet, Map<String, Set<Object>> balIdMap, DynamicObject releaseRule, DataSet releaseRuleDataSet) {
		// Without a rule the set is returned unchanged: no ledger columns are joined in and
		// records keep the order of the query.
		if (releaseRule != null) {
			// 分录ID改用资源业务ID（资源业务指向库存所在业务，比如销售出库中库存指向采购入库，这个资源业务ID就是采购入库分录ID，资源业务信息中会写明资源和资源业务）
			DataSet supplierDataSet = getReleaseSupplierDataSet(supplierIdSet, balIdMap);
			// distinct removes repeated ledger rows so the inner join below does not repeat a
			// record for identical rows.
			supplierDataSet = supplierDataSet.distinct();

			// reservetyperelord "1" sorts reservemethod ascending; any other value, null included,
			// sorts it descending.
			String resTypeSort = releaseRule.getString("reservetyperelord");
			// sortArray holds reservemethod, the rule's sort fields, then id; resPriority has one
			// more slot after reservemethod for priority. Example with one sort field qty asc and
			// reservetyperelord "1": sortArray is reservemethod asc, invqty asc, id asc, and
			// resPriority is reservemethod asc, priority asc, invqty asc, id asc.
			String[] sortArray = new String[ruleSortKeyMap.size() + 2];
			String[] resPriority = new String[ruleSortKeyMap.size() + 3];
			if ("1".equals(resTypeSort)) {
				sortArray[0] = "reservemethod " + "asc";
				resPriority[0] = "reservemethod " + "asc";
			} else {
				sortArray[0] = "reservemethod " + "desc";
				resPriority[0] = "reservemethod " + "desc";
			}

			// resPriority is only used under this same condition, so the slot is left unset
			// otherwise.
			if (ruleObjSortKeyMap != null && releaseRuleDataSet != null) {
				resPriority[1] = "priority asc";
			}
			int i = 0;
			// Sort fields follow the iteration order of the HashMap ruleSortKeyMap, not the order
			// of the rule's entries.
			for (Entry<String, String> ruleSortEntry : ruleSortKeyMap.entrySet()) {
				String key = ruleSortEntry.getKey();
				// qty、base_qty、qty2nd的字段都改为invqty、invbase_qty、invqty2nd带前缀
				if ("qty".equals(key) || "base_qty".equals(key) || "qty2nd".equals(key)) {
					// The prefix matches the inv aliases given to ledger quantity columns in
					// getReleaseSupplierDataSet, which keep them apart from the record's own qty,
					// base_qty and qty2nd.
					key = "inv" + key;
				}
				sortArray[i + 1] = key + " " + ruleSortEntry.getValue();
				resPriority[i + 2] = key + " " + ruleSortEntry.getValue();
				i++;
			}
			// id asc is the final tie-breaker after the rule fields.
			sortArray[ruleSortKeyMap.size() + 1] = "id" + " asc";
			resPriority[ruleSortKeyMap.size() + 2] = "id" + " asc";
			// Inner join of the record's bal_entryid with the ledger's barId: a record whose
			// ledger row is not found drops out and is not released.
			recordDataSet = recordDataSet.join(supplierDataSet, JoinType.INNER).on("bal_entryid", "barId").select(recordDataSet.getRowMeta().getFieldNames(), supplierDataSet.getRowMeta().getFieldNames()).finish().orderBy(sortArray);
			if (ruleObjSortKeyMap != null && releaseRuleDataSet != null) {
				// The left join keeps records whose reserveobjtype has no priority entry; priority
				// then decides order right after reservemethod.
				recordDataSet = recordDataSet.join(releaseRuleDataSet, JoinType.LEFT).on("reserveobjtype", "releasetype").select(recordDataSet.getRowMeta().getFieldNames(), releaseRuleDataSet.getRowMeta().getFieldNames()).finish().orderBy(resPriority);
			}

		}
		return recordDataSet;
	}

	/**
	 * 替换释放单资源业务ID并重新排序
	 * @param aggregateField 聚合的字段
	 * @param releaseRule 释放规则
	 * @param releaseRuleDataSet 释放规则业务明细
	 * @return 替换后的释放数据
	 */
	private DataSet mergeReleaseRecordForAgg(DataSet recordDataSet, List<String> aggregateField, DynamicObject releaseRule, DataSet releaseRuleDataSet) {
		if (releaseRule != null) {
			String balNum = "msmod_reserveaggre";
			// getAggregateDataSet reads its own copy, so the set joined below is still unread.
			DataSet supplierDataSet = getAggregateDataSet(recordDataSet.copy(), aggregateField, balNum);
			String resTypeSort = releaseRule.getString("reservetyperelord");
			String[] sortArray = new String[ruleSortKeyMap.size() + 2];
			String[] resPriority = new String[ruleSortKeyMap.size() + 3];
			if ("1".equals(resTypeSort)) {
				sortArray[0] = "reservemethod " + "asc";
				resPriority[0] = "reservemethod " + "asc";
			} else {
				sortArray[0] = "reservemethod " + "desc";
				resPriority[0] = "reservemethod " + "desc";
			}

			if (ruleObjSortKeyMap != null && releaseRuleDataSet != null) {
				resPriority[1] = "priority asc";
			}
			int i = 0;
			for (Entry<String, String> ruleSortEntry : ruleSortKeyMap.entrySet()) {
				// Only aggregated sort fields are selected from the aggregate ledger, so the
				// others are skipped, and the columns use plain names without the inv prefix.
				if (aggregateField.contains(ruleSortEntry.getKey())) {
					sortArray[i + 1] = ruleSortEntry.getKey() + " " + ruleSortEntry.getValue();
					resPriority[i + 2] = ruleSortEntry.getKey() + " " + ruleSortEntry.getValue();
					i++;
				}
			}
			// id asc goes right after the last used sort field and copyOf trims the unused slots.
			// Example: three sort fields of which one is aggregated give i = 1, so sortArray has
			// length 3 and resPriority length 4.
			sortArray[i + 1] = "id" + " asc";
			resPriority[i + 2] = "id" + " asc";
			sortArray = Arrays.copyOf(sortArray, i + 2);
			resPriority = Arrays.copyOf(resPriority, i + 3);
			// 聚合字段关联聚合台账
			recordDataSet = recordDataSet.join(supplierDataSet, JoinType.INNER).on("aggregateid", "barId").select(recordDataSet.getRowMeta().getFieldNames(), supplierDataSet.getRowMeta().getFieldNames()).finish().orderBy(sortArray);
			if (ruleObjSortKeyMap != null && releaseRuleDataSet != null) {
				recordDataSet = recordDataSet.join(releaseRuleDataSet, JoinType.LEFT).on("reserveobjtype", "releasetype").select(recordDataSet.getRowMeta().getFieldNames(), releaseRuleDataSet.getRowMeta().getFieldNames()).finish().orderBy(resPriority);
			}

		}
		return recordDataSet;
	}

	/**
	 * 聚合台账需要取的字段
	 * @param aggregateField 聚合的字段
	 * @param balNum 台账名称，即 msmod_reserveaggre
	 * @return 聚合字段的数据集
	 */
	private DataSet getAggregateDataSet(DataSet recordDataSet, List<String> aggregateField, String balNum) {
		Map<String, String> billSelectSqlMap = new HashMap<>(16);
		// Column map that turns each ledger field code into a column of the aggregate ledger.
		ColsMap colsMap = ColsMapHelper.findBillColMaps(balNum, "msmod_std_inv_field");
		StringBuilder supplierSelectField = new StringBuilder();

		// barId is the aggregate ledger id, the join key for the record's aggregateid.
		supplierSelectField.append("id as barId");
		for (String matchKey : ruleMatchKeyMap.keySet()) {
			if (aggregateField.contains(matchKey)) {
				supplierSelectField.append(',').append(colsMap.getByBalCol(matchKey)).append(" as ").append(matchKey);
			}
		}
		// Unit keys are added unless already present as match or sort keys, so each alias is
		// selected once; buildReleaseRecordData reads these columns.
		for (String unitKey : unitKeys) {
			if (!ruleMatchKeyMap.containsKey(unitKey) && !ruleSortKeyMap.containsKey(unitKey)) {
				supplierSelectField.append(',').append(colsMap.getByBalCol(unitKey)).append(" as ").append(unitKey);
			}
		}
		for (Entry<String, String> ruleSortEntry : ruleSortKeyMap.entrySet()) {
			String sortKey = ruleSortEntry.getKey();
			if (!ruleMatchKeyMap.containsKey(sortKey)) {
				if (aggregateField.contains(sortKey)) {
					supplierSelectField.append(',').append(colsMap.getByBalCol(sortKey)).append(" as ").append(sortKey);
				}
			}
		}
		billSelectSqlMap.put(balNum, supplierSelectField.toString());
		// All aggregate ids sit under the single key msmod_reserveaggre, matching the one entry in
		// billSelectSqlMap.
		Map<String, Set<Object>> balIdMap = getAggregateBalIdMap(recordDataSet, balNum);
		return ReserveHelper.queryObjData(this.getClass().getName() + ":getReleaseSupplierDataSet", balIdMap, billSelectSqlMap);
	}

	/**
	 * Collects the distinct non-zero aggregate ids of the rows under balNum; it reads the whole
	 * set, so the caller passes a copy.
	 */
	private Map<String, Set<Object>> getAggregateBalIdMap(DataSet recordDataSet, String balNum) {
		Map<String, Set<Object>> balIdMap = new HashMap<>(16);

		// Rows with a null or zero aggregateid are skipped, so an empty map means no aggregate row
		// to load.
		while (recordDataSet.hasNext()) {
			Row next = recordDataSet.next();
			//过滤掉aggregateid 没有值的预留台账
			if (next.get("aggregateid") == null || next.getLong("aggregateid") == 0) {
				continue;
			}
			Set<Object> balIds = balIdMap.get(balNum);
			if (balIds == null) {
				balIds = new HashSet<>(16);
				balIdMap.put(balNum, balIds);
			}
			balIds.add(next.get("aggregateid"));
		}
		return balIdMap;
	}

	/**
	 * Groups the rows' ledger ids by ledger form (bal_obj) and adds each form to supplierIdSet;
	 * repeated ids collapse in the sets, and the whole set is read, so callers pass a copy.
	 */
	private Map<String, Set<Object>> getReleaseBalIdMap(DataSet recordSetCopy, Set<String> supplierIdSet) {
		Map<String, Set<Object>> balIdMap = new HashMap<>(16);

		while (recordSetCopy.hasNext()) {
			Row next = recordSetCopy.next();
			String balNum = next.getString("bal_obj");
			supplierIdSet.add(balNum);
			Set<Object> balIds = balIdMap.get(balNum);
			if (balIds == null) {
				balIds = new HashSet<>(16);
				balIdMap.put(balNum, balIds);
			}
			balIds.add(next.get("bal_id"));
		}
		return balIdMap;
	}

	/**
	 * 得出预留台账的数据集
	 * @param supplierIdSet 预留方向集合
	 * @param balIdMap 预留方向以及方向的参照ID
	 */
	private DataSet getReleaseSupplierDataSet(Set<String> supplierIdSet, Map<String, Set<Object>> balIdMap) {
		// One column map per ledger form in supplierIdSet; each form gets its own select list, and
		// balIdMap gives the ids loaded for it.
		Map<String, ColsMap> supplierColsMap = ColsMapHelper.findBillColMaps(supplierIdSet, "msmod_std_inv_field");
		Map<String, String> billSelectSqlMap = new HashMap<>(16);
		for (Entry<String, ColsMap> entry : supplierColsMap.entrySet()) {
			String formId = entry.getKey();
			ColsMap colsMap = entry.getValue();
			StringBuilder supplierSelectField = new StringBuilder();
			// barId is the ledger entry id when the form has the entry property named by billentry
			// in the column map, otherwise the header id; either way it joins to the record's
			// bal_entryid.
			if (MetadataServiceHelper.getDataEntityType(formId).getProperty(colsMap.getBalColMap().get("billentry")) == null) {
				supplierSelectField.append("id as barId");
			} else {
				supplierSelectField.append(colsMap.getBalColMap().get("billentry")).append(".id as barId");
			}
			for (String matchKey : ruleMatchKeyMap.keySet()) {
				// qty、base_qty、qty2nd这三个字段加前缀inv
				if ("qty".equals(matchKey) || "base_qty".equals(matchKey) || "qty2nd".equals(matchKey)) {
					// Example: match key qty becomes "ledger qty column as invqty".
					supplierSelectField.append(',').append(colsMap.getByBalCol(matchKey)).append(" as ").append("inv").append(matchKey);
				} else {
					supplierSelectField.append(',').append(colsMap.getByBalCol(matchKey)).append(" as ").append(matchKey);
				}
			}
			for (Entry<String, String> ruleSortEntry : ruleSortKeyMap.entrySet()) {
				String sortKey = ruleSortEntry.getKey();
				// Sort keys already selected as match keys are skipped so no alias is repeated.
				if (!ruleMatchKeyMap.containsKey(sortKey)) {
					if ("qty".equals(sortKey) || "base_qty".equals(sortKey) || "qty2nd".equals(sortKey)) {// qty、base_qty、qty2nd加前缀
						supplierSelectField.append(',').append(colsMap.getByBalCol(sortKey)).append(" as ").append("inv").append(sortKey);
					} else {
						supplierSelectField.append(',').append(colsMap.getByBalCol(sortKey)).append(" as ").append(sortKey);
					}
				}
			}

			for (String unitKey : unitKeys) {
				// Unit keys already selected as match or sort keys are skipped for the same
				// reason.
				if (!ruleMatchKeyMap.containsKey(unitKey) && !ruleSortKeyMap.containsKey(unitKey)) {
					supplierSelectField.append(",").append(colsMap.getByBalCol(unitKey)).append(" as ").append(unitKey);
				}
			}
			billSelectSqlMap.put(formId, supplierSelectField.toString());
		}
		return ReserveHelper.queryObjData(this.getClass().getName() + ":getReleaseSupplierDataSet", balIdMap, billSelectSqlMap);
	}

	/**
	 * 根据可用的预留记录生成释放记录
	 */
	private void createReleaseRecord(List<DynamicObject> releaseRecordList, RecordBillEntryModel entry, MainEntityType dt, List<RecordData> recordDatas, Map<Object, List<Object>> bOTPEntryIdMap) {
		// Absolute values are used so entries with negative quantities, the inbound case below,
		// release the same way as positive ones.
		BigDecimal baseQty = entry.getBaseQty().abs();
		BigDecimal qty = entry.getQty().abs();
		BigDecimal qty2nd = entry.getQty2nd().abs();

		// recordDatas is shared by all entries; removing through this iterator takes exhausted
		// records away from later entries.
		Iterator<RecordData> it = recordDatas.iterator();

		// Field metadata is looked up once per entry and passed to isMatch.
		Map<String, IDataEntityProperty> invFieldMap = MetadataServiceHelper.getDataEntityType("msmod_std_inv_field").getAllFields();

		while (it.hasNext()) {
			RecordData record = it.next();
			// Stops once the entry's base quantity is fully released; an entry with zero base
			// quantity creates nothing.
			if (baseQty.compareTo(BigDecimal.ZERO) == 0) {
				return;
			}

			// isMatch compares entry and record on the current match keys, the entry id and the
			// link map.
			if (!entry.isMatch(ruleMatchKeyMap.keySet(), entry.getEntryId(), record, bOTPEntryIdMap, invFieldMap)) {
				continue;
			}

			Long releaseId = record.getReleaseId();
			// Each matched record yields one release record, added to the output before its
			// quantities are filled in.
			DynamicObject releaseRecord = (DynamicObject) dt.createInstance();
			releaseRecordList.add(releaseRecord);
			// When the RecordData carries a release id, it is reused as the new object's primary
			// key.
			if (releaseId != null) {
				releaseRecord.set("id", releaseId);
			}
			releaseRecord.set("reserve_record", record.getPkValue());
			releaseRecord.set("release_type", "release");
			releaseRecord.set("bill_obj", record.getBillObjId());
			releaseRecord.set("billid", entry.getBillId());
			releaseRecord.set("entryid", entry.getEntryId());
			releaseRecord.set("billno", entry.getBillNo());
			releaseRecord.set("balobj", record.getBalObj());
			releaseRecord.set("balid", record.getBalId());
			releaseRecord.set("aggregateid", record.getAggregateId());
			// The operation name comes from the current thread's cache, so the caller must store
			// it under ReserveOpName first.
			releaseRecord.set("op", ThreadCache.get("ReserveOpName"));

			BigDecimal reserveBaseQty = record.getBaseQty();
			BigDecimal reserveQty = record.getQty();
			BigDecimal reserveQty2nd = record.getQty2nd();

			// The base release is the smaller of the entry's remaining base quantity and the
			// record's base quantity, e.g. entry 10 and record 4 give 4.
			BigDecimal baseSubQty = setReleaseQty(baseQty, releaseRecord, reserveBaseQty, "base_qty");
			// The entry's own quantity moves toward zero by the released amount: 10 becomes 6
			// after releasing 4, and -10 becomes -6.
			if (BigDecimal.ZERO.compareTo(entry.getBaseQty()) < 0) {//出库，单据数量大于0。释放时，需要扣减
				entry.setBaseQty(entry.getBaseQty().subtract(baseSubQty));
			} else {//入库，单据数量小于0。释放时，需要增加
				entry.setBaseQty(entry.getBaseQty().add(baseSubQty));
			}
			// baseQty is the remainder for this loop, reserveBaseQty what the record has left
			// after this release.
			baseQty = baseQty.subtract(baseSubQty);
			reserveBaseQty = reserveBaseQty.subtract(baseSubQty);
			// 基本数量刚好合适，其他数量也刚好相等
			if (reserveBaseQty.compareTo(BigDecimal.ZERO) == 0) {
				// Exhausted record: its stored qty and qty2nd are released as they are, and it is
				// removed so no later entry matches it.
				releaseRecord.set("qty", reserveQty);
				releaseRecord.set("qty2nd", reserveQty2nd);
				qty = qty.subtract(reserveQty);
				qty2nd = qty2nd.subtract(reserveQty2nd);
				if (BigDecimal.ZERO.compareTo(entry.getQty()) < 0) {//出库，单据数量大于0。释放时，需要扣减
					entry.setQty(entry.getQty().subtract(reserveQty));
				} else {//入库，单据数量小于0。释放时，需要增加
					entry.setQty(entry.getQty().add(reserveQty));
				}
				if (BigDecimal.ZERO.compareTo(entry.getQty2nd()) < 0) {//出库，单据数量大于0。释放时，需要扣减
					entry.setQty2nd(entry.getQty2nd().subtract(reserveQty2nd));
				} else {//入库，单据数量小于0。释放时，需要增加
					entry.setQty2nd(entry.getQty2nd().add(reserveQty2nd));
				}
				it.remove();
			}
			//基本数量不匹配的情况，除了记录的基本数量外，无法算出此时另外两个数量的匹配度，此时必须以其中一个数量为基准才可以确定另外两个数量的匹配度，这里以基本数量为基准设置释放数量
			else {
				// The unit quantity is then capped by the record's remaining qty, so it never
				// exceeds what was reserved.
				BigDecimal subQty = convRate.getSrcQty(baseSubQty, record.getMaterialId(), record.getUnitId(), record.getBaseUnitId());
				if (reserveQty == null) {
					reserveQty = BigDecimal.ZERO;
				}
				if (reserveQty.compareTo(subQty) <= 0) {
					releaseRecord.set("qty", reserveQty);
				} else {
					releaseRecord.set("qty", subQty);
				}
				if (reserveQty2nd == null) {
					reserveQty2nd = BigDecimal.ZERO;
				}
				// The second quantity released is the smaller of the entry's remaining qty2nd and
				// the record's qty2nd.
				BigDecimal subQty2nd = setReleaseQty(qty2nd, releaseRecord, reserveQty2nd, "qty2nd");
				if (reserveQty2nd.compareTo(subQty2nd) <= 0) {
					releaseRecord.set("qty2nd", reserveQty2nd);
				} else {
					releaseRecord.set("qty2nd", subQty2nd);
				}
				// The record keeps its reduced quantities so later entries release only what
				// remains; qty and qty2nd remainders are floored at zero. Example: record base 15
				// and entry base 10 leave the record with base 5.
				record.setBaseQty(reserveBaseQty);
				BigDecimal remainQty = reserveQty.subtract(subQty);
				if (BigDecimal.ZERO.compareTo(remainQty) > 0) {
					remainQty = BigDecimal.ZERO;
				}
				record.setQty(remainQty);
				BigDecimal remainQty2nd = reserveQty2nd.subtract(subQty2nd);
				if (BigDecimal.ZERO.compareTo(remainQty2nd) > 0) {
					remainQty2nd = BigDecimal.ZERO;
				}
				record.setQty2nd(remainQty2nd);
				qty = qty.subtract(subQty);
				qty2nd = qty2nd.subtract(subQty2nd);
				if (BigDecimal.ZERO.compareTo(entry.getQty()) < 0) {//出库，单据数量大于0。释放时，需要扣减
					entry.setQty(entry.getQty().subtract(subQty));
				} else {//入库，单据数量小于0。释放时，需要增加
					entry.setQty(entry.getQty().add(subQty));
				}
				if (BigDecimal.ZERO.compareTo(entry.getQty2nd()) < 0) {//出库，单据数量大于0。释放时，需要扣减
					entry.setQty2nd(entry.getQty2nd().subtract(subQty2nd));
				} else {//入库，单据数量小于0。释放时，需要增加
					entry.setQty2nd(entry.getQty2nd().add(subQty2nd));
				}
			}
		}
	}

	/**
	 * <h1>匹配取消的预留记录</h1>
	 * <pre>1、按预留取消时可用，数据中会有源头单据字段</pre>
	 * <pre>2、数据以源头单据为准查询，查询该单据相关预留记录</pre>
	 * <pre>3、如果订单数据和预留数据中无法关联上，则预留将无法释放，容易造成后续数据问题</pre>
	 */
	public List<DynamicObject> matchUnReleaseRecord() {
		if (colsMap == null) {
			initModel();
		}
		// Stored release records of these bills grouped by entry id; the query runs before the
		// empty check, even when no entry was loaded.
		Map<Long, List<RecordData>> recordMap = getReleaseRecord4Entry();
		List<DynamicObject> releaseList = new ArrayList<>(entryList.size());
		if (entryList.isEmpty()) {
			return releaseList;
		}
		MainEntityType dt = MetadataServiceHelper.getDataEntityType("msmod_release_record");
		// Each entry consumes only the release records stored under its own entry id.
		for (RecordBillEntryModel entry : entryList) {
			createUnReleaseRecord(releaseList, entry, dt, recordMap);
		}
		logger.info("RecordReleaseModle createUnReleaseRecord==releaseList.size()===" + releaseList.size());
		return releaseList;
	}

	/**
	 * 反审核或删除时，直接找出预留数据进行反冲
	 */
	private void createUnReleaseRecord(List<DynamicObject> releaseRecordList, RecordBillEntryModel entry, MainEntityType dt, Map<Long, List<RecordData>> recordMap) {
		// Null qty and qty2nd count as zero; base quantity is used as an absolute value as in
		// createReleaseRecord.
		BigDecimal baseQty = entry.getBaseQty().abs();
		BigDecimal qty = entry.getQty() == null ? BigDecimal.ZERO : entry.getQty().abs();
		BigDecimal qty2nd = entry.getQty2nd() == null ? BigDecimal.ZERO : entry.getQty2nd().abs();
		// Entries without stored release records produce nothing.
		List<RecordData> records = recordMap.get(entry.getEntryId());
		if (records == null) {
			return;
		}
		Iterator<RecordData> it = records.iterator();
		while (it.hasNext()) {
			RecordData record = it.next();
			if (baseQty.compareTo(BigDecimal.ZERO) == 0) {
				return;
			}
			Long releaseId = record.getReleaseId();
			DynamicObject releaseRecord = (DynamicObject) dt.createInstance();
			releaseRecordList.add(releaseRecord);
			// id takes the stored release record's id, so the new object carries that record's
			// primary key.
			releaseRecord.set("id", releaseId);
			releaseRecord.set("reserve_record", record.getPkValue());
			releaseRecord.set("release_type", "release");
			releaseRecord.set("bill_obj", record.getBillObjId());
			releaseRecord.set("billid", entry.getBillId());
			releaseRecord.set("entryid", entry.getEntryId());
			// op is fixed to audit here instead of being read from the thread cache.
			releaseRecord.set("op", "audit");
			releaseRecord.set("billno", entry.getBillNo());
			releaseRecord.set("balobj", record.getBalObj());
			releaseRecord.set("balid", record.getBalId());
			releaseRecord.set("aggregateid", record.getAggregateId());

			BigDecimal reserveBaseQty = record.getBaseQty();
			BigDecimal reserveQty = record.getQty();
			BigDecimal reserveQty2nd = record.getQty2nd();

			// Same min rule as for release, e.g. entry base 6 and stored base 10 give 6.
			BigDecimal baseSubQty = setReleaseQty(baseQty, releaseRecord, reserveBaseQty, "base_qty");

			baseQty = baseQty.subtract(baseSubQty);
			reserveBaseQty = reserveBaseQty.subtract(baseSubQty);
			// A fully covered stored release is reproduced with its own qty and qty2nd and removed
			// from the entry's list.
			if (reserveBaseQty.compareTo(BigDecimal.ZERO) == 0) {
				releaseRecord.set("qty", reserveQty);
				releaseRecord.set("qty2nd", reserveQty2nd);

				qty = qty.subtract(reserveQty);
				qty2nd = qty2nd.subtract(reserveQty2nd);
				it.remove();
			} else {
				// 基本数量转换数量
				BigDecimal subQty = convRate.getSrcQty(baseSubQty, record.getMaterialId(), record.getUnitId(), record.getBaseUnitId());
				// In the partial case the converted unit quantity is written without a cap, qty2nd
				// follows the min rule, and the stored record's quantities are then reduced.
				releaseRecord.set("qty", subQty);
				BigDecimal subQty2nd = setReleaseQty(qty2nd, releaseRecord, reserveQty2nd, "qty2nd");

				record.setBaseQty(reserveBaseQty.subtract(baseSubQty));
				record.setQty(reserveQty.subtract(subQty));
				record.setQty2nd(reserveQty2nd.subtract(subQty2nd));
				qty = qty.subtract(subQty);
				qty2nd = qty2nd.subtract(subQty2nd);
			}
		}
	}

	/**
	 * Loads the bills' release records with positive base quantity and groups them by entry id;
	 * each RecordData uses the reserve record id as its key and the release record id as
	 * releaseId.
	 */
	private Map<Long, List<RecordData>> getReleaseRecord4Entry() {
		Map<Long, List<RecordData>> recordMap = new HashMap<>(16);
		QFilter recordFilter = new QFilter("billid", "in", ids);
		recordFilter = recordFilter.and(new QFilter("base_qty", ">", BigDecimal.ZERO));
		// bill_obj must equal formId, so release records of other source forms with the same bill
		// ids are excluded.
		recordFilter = recordFilter.and(new QFilter("bill_obj", "=", formId));
		DataSet recordDatas = QueryServiceHelper.queryDataSet(this.getClass().getName() + ":getReleaseRecord4Entry", "msmod_release_record", "id,reserve_record,entryid,base_qty,qty,qty2nd,bill_obj,billid,billno,balobj,balid,aggregateid", recordFilter.toArray(), null);
		while (recordDatas.hasNext()) {
			Row next = recordDatas.next();
			Long entryId = next.getLong("entryid");
			List<RecordData> records = recordMap.get(entryId);
			if (records == null) {
				records = new ArrayList<>(16);
				recordMap.put(entryId, records);
			}
			RecordData record = new RecordData();
			record.setPkValue(next.getLong("reserve_record"));
			record.setReleaseId(next.getLong("id"));
			record.setEntryId(entryId);
			record.setBillObjId(formId);
			record.setBaseQty(next.getBigDecimal("base_qty"));
			record.setQty(next.getBigDecimal("qty"));
			record.setQty2nd(next.getBigDecimal("qty2nd"));
			record.setBalObj(next.getString("balobj"));
			record.setBalId(next.getLong("balid"));
			record.setAggregateId(next.getLong("aggregateid"));
			records.add(record);
		}
		return recordMap;
	}

	/**
	 * 根据预留的数量计算需要释放的数量，并写入释放记录
	 * @return 需要释放的数量
	 */
	private static BigDecimal setReleaseQty(BigDecimal qty, DynamicObject releaseRecord, BigDecimal reserveBaseQty, String releaseQty) {
		// Both values must be non-null; example qty 6 and reserve 4 writes 4 into the named field
		// and returns it.
		BigDecimal subQty = reserveBaseQty.min(qty);
		releaseRecord.set(releaseQty, subQty);
		return subQty;
	}

	/**
	 * 匹配上游预留的数据，通过预留事务表追踪预留数据
	 * @return 释放记录集合
	 */
	public List<DynamicObject> matchTransReleaseRecord(DataSet releaseRuleDataSet) {
		if (colsMap == null) {
			initModel();
		}
		List<DynamicObject> releaseList = new ArrayList<>(entryList.size());
		if (entryList.isEmpty()) {
			return releaseList;
		}
		// 源头单据明细集合
		Set<Long> outEntryIDset = new HashSet<>(entryList.size());
		// 目标单据分录
		Map<String, String> balColMap = colsMap.getBalColMap();
		String entryName = balColMap.get("entryentity");
		for (RecordBillEntryModel recordBillEntryModel : entryList) {
			outEntryIDset.add(recordBillEntryModel.getEntryId());
		}
		// 目标ID
		Set<Object> srcIds = ReserveHelper.getBotpLinkBillIds(formId, ids.toArray(new Long[ids.size()])); // 获取下游
		Map<Object, List<Object>> bOTPEntryIdMap = ReserveHelper.getBotpUpPath4EntryId(formId, entryName, outEntryIDset.toArray(new Long[outEntryIDset.size()]),ids.toArray(new Long[ids.size()]));
		QFilter transFilter = new QFilter("billid", "in", srcIds);
		DataSet trans = QueryServiceHelper.queryDataSet(this.getClass().getName() + ":matchTransReleaseRecord", "msmod_reservetrans", "afrecordid", transFilter.toArray(), null);
		Set<Long> reserveIds = new HashSet<>(16);
		// forEach reads the whole transaction set; repeated afrecordid values collapse in the set.
		trans.forEach(v -> {
			reserveIds.add(v.getLong("afrecordid"));
		});
		// No transactions means nothing to release, and no record query runs.
		if (reserveIds.isEmpty()) {
			return releaseList;
		}
		//记录需要select的单位字段、业务字段、排序字段
		if (releaseRule != null) {
			recordSelectFields(releaseRule);
		}
		// selectKey stays null unless an earlier call on this instance set it, and null skips
		// object matching.
		List<Long> reserveObjList = selectReleaseObjList(entryList);
		QFilter recordFilter = new QFilter("id", "in", reserveIds);
		recordFilter = recordFilter.and(new QFilter("base_qty", ">", BigDecimal.ZERO)); // 基本数量
		recordFilter = recordFilter.and(new QFilter("ispredict", "=", Boolean.FALSE)); // 非预测
		//reserveObjList使用or连接  筛选 核销对象+预留的执行方式为核销
		if (reserveObjList != null && reserveObjList.size() != 0) {
			recordFilter.or(new QFilter("reserveobj", "in", reserveObjList)).and(new QFilter("reservemethod", "=", "2"));//1.按绩效规则2.业务匹配条件 ·
		}

		DataSet recordDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ":matchReleaseRecord", "msmod_reserve_record", "id,bal_obj,bal_id,billentry_id,base_qty,qty,qty2nd,aggregateid,reservemethod,reserveobjtype,bal_entryid", recordFilter.toArray(), null);

		Set<String> supplierIdSet = new HashSet<>(16);
		// 根据资源编号和资源业务ID取得，去掉重复的资源
		Map<String, Set<Object>> balIdMap = getReleaseBalIdMap(recordDataSet.copy(), supplierIdSet);
		if (supplierIdSet.isEmpty()) {
			return releaseList;
		}
		MainEntityType dt = MetadataServiceHelper.getDataEntityType("msmod_release_record");
		// Every record first goes through the detail merge joined on bal_entryid.
		DataSet recordDetailDataSet = mergeReleaseRecord(recordDataSet.copy(), supplierIdSet, balIdMap, releaseRule, releaseRuleDataSet);
		List<RecordData> recordDatas = buildReleaseRecordData(recordDetailDataSet, null);
		// With aggregation on, every record is also merged against the aggregate ledger and those
		// results are appended, so entries consume detail records before aggregate ones.
		if (ReserveAggregateHelper.isAggregate()) {
			List<String> aggregateField = ReserveAggregateHelper.getAggregateField();
			DataSet recordAggDataSet = mergeReleaseRecordForAgg(recordDataSet.copy(), aggregateField, releaseRule, releaseRuleDataSet);
			recordDatas.addAll(buildReleaseRecordData(recordAggDataSet, aggregateField));
		}
		logger.info("matchReleaseRecord=====recordMap.size()==" + recordDatas.size());

		for (RecordBillEntryModel entry : entryList) {
			createReleaseRecord(releaseList, entry, dt, recordDatas, bOTPEntryIdMap);
		}
		return releaseList;
	}


	/**
	 * 匹配预留数据，在可用的预留记录单据中显示出
	 * @return 释放记录集合
	 */
	public List<DynamicObject> matchReleaseRecordForCheck(IFormView formView) {
		if (colsMap == null) {
			initModel();
		}
		// Returns an empty list without touching the form when no entries were loaded.
		if (entryList.isEmpty()) {
			return new ArrayList<>(0);
		}
		// 源头单据明细集合
		Set<Long> outEntryIDset = new HashSet<>(entryList.size());
		// 目标单据分录
		Map<String, String> balColMap = colsMap.getBalColMap();
		String entryName = balColMap.get("entryentity");
		for (RecordBillEntryModel recordBillEntryModel : entryList) {
			outEntryIDset.add(recordBillEntryModel.getEntryId());
		}
		DataSet releaseRuleDataSet = null;
		// The rule data set holds releasetype and priority from the rule's entryentity, used for
		// the priority join in the merge methods.
		if (releaseRule != null) {
			Object pkValue = releaseRule.getPkValue();
			QFilter qFilter = new QFilter("id", "=", pkValue);
			releaseRuleDataSet = QueryServiceHelper.queryDataSet(ReserveService.class.getName(), "msmod_release_rule", "entryentity.releasetype as releasetype,entryentity.priority as priority", qFilter.toArray(), null);
		}
		// 源头单据id，过滤出可用的预留记录
		Map<Long, Map<String, Object>> recordMap = new HashMap<>(16);
		// Fills the related-record grid and recordMap with each record's columns; null means no
		// related records, after the form already shows a message.
		DataSet recordDataSet = getRecordDataSet(formView, recordMap);
		List<DynamicObject> releaseList = new ArrayList<>(entryList.size());
		if (recordDataSet == null || !recordDataSet.hasNext()) {
			return releaseList;
		}

		Map<Object, List<Object>> bOTPEntryIdMap = ReserveHelper.getBotpUpPath4EntryId(formId, entryName, outEntryIDset.toArray(new Long[outEntryIDset.size()]),ids.toArray(new Long[ids.size()]));
		DataSet detailRecordDataSet = recordDataSet.copy().filter("bal_id != 0");
		// Filled in both passes by getCanReleaseRecordList before any quantity is consumed.
		List<RecordData> showRecordList = new ArrayList<>(16);
		if (releaseRuleDataSet == null) {
			releaseList = dealReleaseList(null, detailRecordDataSet, bOTPEntryIdMap,showRecordList);
		} else {
			releaseList = dealReleaseList(releaseRuleDataSet.copy(), detailRecordDataSet, bOTPEntryIdMap,showRecordList);
		}

		DataSet aggRecordDataSet = recordDataSet.copy().filter("bal_id ==0");
		if (aggRecordDataSet.hasNext()) {//如果有聚合的匹配
			List<String> aggregateField = ReserveAggregateHelper.getAggregateField();//目标台账的聚合字段
			// Same pruning of non-aggregated rule fields as in matchReleaseRecord, done before the
			// aggregate pass.
			if (ReserveAggregateHelper.isAggregate() && releaseRule != null) {
				DynamicObjectCollection ruleEntry = releaseRule.getDynamicObjectCollection("rule_entry");

				for (DynamicObject rule : ruleEntry) {
					//aggregateField 为目标台账的聚合字段，当目标台账的字段和释放规则中的字段相同且不是聚合字段，就需要把这个字段移除
					if (!aggregateField.contains(rule.getString("std_inv_col_no"))) {
						ruleMatchKeyMap.keySet().removeIf(key -> key.equals(rule.getString("std_inv_col_no")));
					}
				}
			}
			releaseList.addAll(dealAggReleaseList(releaseRuleDataSet, aggRecordDataSet, bOTPEntryIdMap,showRecordList));
		}

		//显示分录中的数据，仅作展示使用
		formView.setVisible(true, new String[]{"userecordflex"});
		// No usable record: the grid is hidden, a message is shown and an empty list is returned
		// before any match result is displayed.
		if(showRecordList.size()==0){
			formView.setVisible(false, new String[]{"entryentity1"});
			formView.getModel().setValue("recordinfo1", ResManager.loadKDString("没有可用预留记录。", "ReleaseCheckToolPlugin_17", "mpscmm-mscommon-reserve", new Object[0]));
			formView.setVisible(true, new String[]{"entryentity21"});
			return new ArrayList<>(0);
		}
		formView.setVisible(true, new String[]{"entryentity1"});
		formView.setVisible(false, new String[]{"entryentity21"});
		AbstractFormDataModel model = (AbstractFormDataModel)formView.getModel();
		model.getDataEntity(true);
		// Old rows are cleared first so repeated checks do not append to them.
		model.deleteEntryData("entryentity1");
		TableValueSetter vs = new TableValueSetter(new String[0]);
		// Each record adds one value to every field, keeping rows aligned; a record missing from
		// recordMap adds none.
		for (int i = 0; i < showRecordList.size(); i++) {
			RecordData recordData = showRecordList.get(i);
			Map<String, Object> record = recordMap.get(recordData.getPkValue());
			if(record!=null){
				vs.addField("recordid2", new Object[]{record.get("id")});
				vs.addField("bill_no1", new Object[]{record.get("bill_no")});
				vs.addField("billentry_seq1", new Object[]{record.get("billentry_seq")});
				vs.addField("s_materiel1", new Object[]{record.get("s_materiel.number")});
				vs.addField("s_materialname1", new Object[]{record.get("s_materiel.name")});
				vs.addField("s_unit1", new Object[]{record.get("s_unit")});
				vs.addField("qty2", new Object[]{record.get("qty")});
				vs.addField("s_baseunit1", new Object[]{record.get("s_baseunit")});
				vs.addField("base_qty2", new Object[]{record.get("base_qty")});
				vs.addField("s_unit2nd1", new Object[]{record.get("s_unit2nd")});
				vs.addField("qty2nd2", new Object[]{record.get("qty2nd")});
				vs.addField("create_date1", new Object[]{record.get("create_date")});
				vs.addField("bal_obj1", new Object[]{record.get("bal_obj")});
				vs.addField("bal_id1", new Object[]{record.get("bal_id")});
				vs.addField("s_billnum1",new Object[]{record.get("s_billnum")});
				vs.addField("s_entryseq1", new Object[]{record.get("s_entryseq")});

				vs.addField("aggregateid1", new Object[]{record.get("aggregateid")});
				vs.addField("reservemethod1", new Object[]{record.get("reservemethod")});

			}

		}

		model.batchCreateNewEntryRow("entryentity1", vs);
		formView.updateView("entryentity1");
		//显示分录中的数据，仅作展示使用
		formView.setVisible(true, new String[]{"releaseflex"});
		String matchEntryName = "matchentry";
		// An empty match result also shows a message and returns an empty list.
		if(releaseList.size()==0){
			formView.setVisible(false, new String[]{matchEntryName});
			formView.getModel().setValue("matchinfo", ResManager.loadKDString("没有预留释放匹配结果。", "ReleaseCheckToolPlugin_14", "mpscmm-mscommon-reserve", new Object[0]));
			formView.setVisible(true, new String[]{"matchentry3"});
			return new ArrayList<>(0);
		}
		formView.setVisible(true, new String[]{matchEntryName});
		formView.setVisible(false, new String[]{"matchentry3"});
		AbstractFormDataModel model1 = (AbstractFormDataModel)formView.getModel();
		model1.getDataEntity(true);
		model1.deleteEntryData(matchEntryName);
		TableValueSetter vs1 = new TableValueSetter(new String[0]);
			// One match row per release record, with its reserve record, quantities and target
			// bill entry.
			for (DynamicObject obj : releaseList) {
				vs1.addField("recordid1", new Object[]{obj.getLong("reserve_record")});
				vs1.addField("qty1", new Object[]{obj.get("qty")});
				vs1.addField("base_qty1", new Object[]{obj.get("base_qty")});
				vs1.addField("qty2nd1", new Object[]{obj.get("qty2nd")});
				vs1.addField("billid", new Object[]{obj.getLong("billid")});
				vs1.addField("entryid", new Object[]{obj.getLong("entryid")});
			}


		model1.batchCreateNewEntryRow(matchEntryName, vs1);
		formView.updateView(matchEntryName);
		// The returned objects are the same ones shown in the match grid.
		return releaseList;

	}

	/**
	 * Runs the same bill-linked and object-based reserve record queries as matchReleaseRecord with
	 * extra display columns, fills the form's entryentity grid and recordMap, and returns the
	 * unread set, or null when there are no records.
	 */
	private DataSet getRecordDataSet(IFormView formView, Map<Long, Map<String, Object>> recordMap) {
		Set<Object> srcIds = ReserveHelper.getBotpLinkBillIds(formId, ids.toArray(new Long[ids.size()]));
		QFilter recordFilter = new QFilter("bill_id", "in", srcIds); // 标准库存记录模型 源头单据字段
		recordFilter = recordFilter.and(new QFilter("base_qty", ">", BigDecimal.ZERO)); // 基本数量
		String recordSelectCols= "id,bal_obj,bal_id,billentry_id,base_qty,qty,qty2nd,aggregateid,reservemethod,reserveobjtype,bal_entryid,bill_no,billentry_seq,s_materiel.number,s_materiel.name,s_unit,s_baseunit,s_unit2nd,create_date,s_billnum,s_entryseq";
		if (releaseRule == null) {
			recordSelectCols = recordSelectCols+",s_materiel as materiel,s_unit as unit,s_baseunit as baseunit,s_unit2nd as unit2nd";
		}
		DataSet recordDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ":matchReleaseRecord", "msmod_reserve_record", recordSelectCols, recordFilter.toArray(), "id");

		//如果有释放规则，加入绩效规则过滤
		if (releaseRule != null) {
			recordSelectFields(releaseRule);
			DataSet hasReserveBill = QueryServiceHelper.queryDataSet(this.getClass().getName() + ":msmod_reservebill", "msmod_reservebill", "id", null, null).top(1);
			if (hasReserveBill.hasNext()) {
				//选择对应绩效方向
				List<Long> reserveObjList = selectReleaseObjList(entryList);//返回的是预留执行为绩效的预留对象的编号集合

				QFilter objFilter = null;
				if (reserveObjList != null && reserveObjList.size() != 0) {
					objFilter = new QFilter("reservemethod", "=", "2");
					objFilter.and(new QFilter("reserveobj", "in", reserveObjList)).and(new QFilter("base_qty", ">", BigDecimal.ZERO));//1.按绩效规则2.业务匹配条件 ·
				}
				if (objFilter != null) {
					DataSet objRecorddDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ":matchReleaseRecord", "msmod_reserve_record", recordSelectCols, objFilter.toArray(), "id");
					if (objRecorddDataSet.hasNext()) {
						recordDataSet = recordDataSet.union(objRecorddDataSet);
					}
				}
			}

		}

		//显示分录中的数据，仅做展示使用
		String recordEntryName = "entryentity";
		if (recordDataSet.hasNext()) {
			formView.setVisible(true, new String[]{"recordflex"});
			formView.setVisible(true, new String[]{recordEntryName});
			// The grid is filled from a copy so the returned set is still unread for matching.
			DataSet recordDataSetCopy = recordDataSet.copy();
			AbstractFormDataModel model = (AbstractFormDataModel)formView.getModel();
			model.getDataEntity(true);
			model.deleteEntryData(recordEntryName);
			TableValueSetter vs = new TableValueSetter(new String[0]);

			String[] fieldNameArray = recordDataSetCopy.getRowMeta().getFieldNames();
			while (recordDataSetCopy.hasNext()) {
				Row row = recordDataSetCopy.next();
				long recordId = row.getLong("id");
				// recordMap keeps every column by name, keyed by record id, for the usable-record
				// grid shown later.
				Map<String, Object> valMap = new HashMap<>(32);
				for (int i = 0; i < fieldNameArray.length; i++) {
					valMap.put(fieldNameArray[i], row.get(fieldNameArray[i]));
				}
				recordMap.put(recordId, valMap);
				vs.addField("recordid", new Object[]{recordId});
				vs.addField("bill_no", new Object[]{row.getString("bill_no")});
				vs.addField("billentry_seq", new Object[]{row.get("billentry_seq")});
				vs.addField("s_materiel", new Object[]{row.get("s_materiel.number")});
				vs.addField("s_materialname", new Object[]{row.get("s_materiel.name")});
				vs.addField("s_unit", new Object[]{row.get("s_unit")});
				vs.addField("qty", new Object[]{row.get("qty")});
				vs.addField("s_baseunit", new Object[]{row.get("s_baseunit")});
				vs.addField("base_qty", new Object[]{row.get("base_qty")});
				vs.addField("s_unit2nd", new Object[]{row.get("s_unit2nd")});
				vs.addField("qty2nd", new Object[]{row.get("qty2nd")});
				vs.addField("create_date", new Object[]{row.get("create_date")});
				vs.addField("bal_obj", new Object[]{row.get("bal_obj")});
				vs.addField("bal_id", new Object[]{row.get("bal_id")});
				vs.addField("s_billnum", new Object[]{row.get("s_billnum")});
				vs.addField("s_entryseq", new Object[]{row.get("s_entryseq")});
				vs.addField("aggregateid", new Object[]{row.get("aggregateid")});
				vs.addField("reservemethod", new Object[]{row.getString("reservemethod")});
			}

			model.batchCreateNewEntryRow(recordEntryName, vs);
			formView.updateView(recordEntryName);
			formView.setVisible(false, new String[]{"entryentity2"});

			return recordDataSet;
		}
		formView.setVisible(false, new String[]{recordEntryName});
		formView.getModel().setValue("recordinfo", ResManager.loadKDString("没有关联预留记录。", "ReleaseCheckToolPlugin_13", "mpscmm-mscommon-reserve", new Object[0]));
		formView.setVisible(true, new String[]{"entryentity2"});
		// null, not an empty set, signals that there are no records, and the caller checks for it.
		return null;
	}

}
