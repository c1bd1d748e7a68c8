/*
 * Builds the data set of supply quantities that can be reserved under a reserve rule, and orders
 * it by the rule's sort entries. The two single-entry execute methods take rows from
 * DataSourceHelper, let a rule plugin rewrite their quantities if one is set, and then sort.
 * executeBatch instead turns the rule's condition rows into a database QFilter for the supply
 * object and reads through a DataReader. Conditions that the field mapping cannot push into SQL
 * are applied afterwards as an expression filter on the read rows. getSupFilter and
 * ruleOtherFilter share the set of these deferred fields, so getSupFilter must run first; addMatch
 * pulls comparison values from request bill entries and records them on each entry parameter,
 * which executeBatch clears beforehand.
 */
package kd.mpscmm.msbd.reserve.business.strategy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.datasource.DataReader;
import kd.mpscmm.msbd.reserve.business.datasource.DataReaderFactory;
import kd.mpscmm.msbd.reserve.business.datasource.DataSourceHelper;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.business.record.RequestBillEntryParam;
import kd.mpscmm.msbd.reserve.business.strategy.engine.parser.FilterParser;
import kd.mpscmm.msbd.reserve.business.strategy.engine.plugin.RulePluginExecutor;

import org.apache.commons.lang3.StringUtils;

/**
 * 预留规则引擎
 */
public class RuleEngine {
	/**
	 * Used by executeBatch to log the supply form id and the filter before each read.
	 */
	private static final Log logger = LogFactory.getLog(RuleEngine.class);

	/**
	 * 带入规则，获取预留可用量
	 * @param context 上下文
	 * @param rule 规则
	 * @return 预留可用量
	 */
	public static DataSet execute(ReserveContext context, DynamicObject rule, DynamicObject requestEntry) {
		// Both execute overloads follow the same three steps inside one trace span: fetch usable
		// rows for the rule and request entry, let the rule plugin replace quantities, then sort;
		// the span closes when the try block exits, also on exceptions.
		try(TraceSpan ruleEngineSpan = Tracer.create("RuleEngine", "execute")) {
			DataSet ruleDataSet = DataSourceHelper.getUsableDataByRule(context, rule, requestEntry);
			ruleDataSet = executeRulePlugin(context, rule, requestEntry, ruleDataSet);// 执行自定义逻辑插件
			DynamicObjectCollection sortFieldList = rule.getDynamicObjectCollection("sort_entry"); // 排序
			String[] sortStrArray = getSortStringArray(context, sortFieldList);
			return ruleDataSet.orderBy(sortStrArray);
		}
	}

	/**
	 * 带入规则，获取预留可用量
	 * @param context
	 * @param rule
	 * @param requestEntry
	 * @param additionalFilter 额外过滤条件
	 * @return
	 */
	public static DataSet execute(ReserveContext context, DynamicObject rule, DynamicObject requestEntry, QFilter additionalFilter) {
		try(TraceSpan ruleEngineSpan = Tracer.create("RuleEngine", "execute")) {
			// Same steps as the three-argument overload, except additionalFilter is handed to the
			// data source to narrow the rows it reads.
			DataSet ruleDataSet = DataSourceHelper.getUsableDataByRule(context, rule, requestEntry, additionalFilter);
			ruleDataSet = executeRulePlugin(context, rule, requestEntry, ruleDataSet);// 执行自定义逻辑插件
			DynamicObjectCollection sortFieldList = rule.getDynamicObjectCollection("sort_entry"); // 排序
			String[] sortStrArray = getSortStringArray(context, sortFieldList);
			return ruleDataSet.orderBy(sortStrArray);
		}
	}

	/**
	 * 获取排序条件数组
	 *
	 * @param context
	 * @param sortFieldList
	 * @return
	 */
	private static String[] getSortStringArray(ReserveContext context, DynamicObjectCollection sortFieldList) {
		List<String> sortStr = new ArrayList<>(8); // 排序条件
		// In a non-aggregate scheme every sort row is kept; in an aggregate scheme a row is kept
		// only if its field is among the context's aggregate fields. The order of sort_entry rows
		// is preserved, so the first kept row is the primary sort key.
		for (int i = 0; i < sortFieldList.size(); i++) {
			// 汇总模式下，判断排序字段是否存在聚合字段中
			if (!context.getScheme().getBoolean("aggregate") || context.getAggregateField().contains(((DynamicObject) sortFieldList.get(i)).getString("sort_field_no"))) {
				sortStr.add(getSortString((DynamicObject) sortFieldList.get(i)));
			}
		}
		return sortStr.toArray(new String[sortStr.size()]);
	}

	/**
	 * 获取排序字符串
	 *
	 * @param sortEntry
	 * @return
	 */
	private static String getSortString(DynamicObject sortEntry) {
		String key = sortEntry.getString("sort_field_no");
		String direction = sortEntry.getString("sort_way");
		// Gives an orderBy term such as "lotnumber asc" when sort_field_no is lotnumber and
		// sort_way is asc; sort_way is used exactly as stored.
		return key + " " + direction;
	}


	/**
	 * 执行自定义逻辑插件
	 * @param context 上下文
	 * @param rule 规则
	 * @param requestEntry 需求分录
	 * @param dataSet 待处理数据
	 * @return 处理好的数据
	 */
	private static DataSet executeRulePlugin(ReserveContext context, DynamicObject rule,
											 DynamicObject requestEntry, DataSet dataSet) {
		// The plugin path runs only when the rule enables plugins and names one; otherwise the
		// incoming DataSet is returned as it is.
		String rulePlugin = RuleHelper.getPlugin(rule);
		if (RuleHelper.isUsePlugin(rule) && rulePlugin != null) {
			// Field names are read once, so each rebuilt row keeps the input's column order and
			// the new DataSet can reuse the same row meta.
			String[] fields = dataSet.getRowMeta().getFieldNames();
			// 替换数量字段为插件返回的值
			List<Object[]> newData = new ArrayList<>(16);
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				// The plugin is called once per row with the context and the request entry, and
				// its QtyStore supplies the three quantities written back below.
				QtyStore qtyStore = RulePluginExecutor.execute(rulePlugin, context, requestEntry, row);
				Object[] newFields = new Object[fields.length];
				for (int i = 0; i < fields.length; i++){
					String field = fields[i];
					// Every column is copied first. Only avbbaseqty, avbqty and avbqty2nd are then
					// overwritten with the plugin's values, so a source that lacks one of these
					// columns keeps its other values untouched.
					newFields[i] = row.get(field);
					if (field.equals("avbbaseqty")) {
						newFields[i] = qtyStore.getBaseQty();
					}
					else if (field.equals("avbqty")) {
						newFields[i] = qtyStore.getQty();
					}
					else if (field.equals("avbqty2nd")) {
						newFields[i] = qtyStore.getQty2end();
					}
				}
				newData.add(newFields);
			}
			// All rows were collected in memory, so the whole input has been read before the new
			// DataSet is built from it.
			Algo algo = Algo.create("RuleEngine.executeRulePlugin");
			DataSet newDataSet = algo.createDataSet(newData.iterator(), dataSet.getRowMeta());
			return newDataSet;
		}
		return dataSet;
	}

	/**
	 * 带入规则,获取预留可用量
	 *
	 * @param context 上下文
	 * @param rule 规则
	 *@param entryParams 需求分录参数 @return 预留可用量
	 */

	public static DataSet executeBatch(ReserveContext context, DynamicObject rule, List<RequestBillEntryParam> entryParams) {

		//清空单据对比属性
		for (RequestBillEntryParam requestBillEntryParam : entryParams) {
			// addMatch appends comparison values to each parameter during getSupFilter and
			// ruleOtherFilter, so values left over from an earlier run are cleared first.
			requestBillEntryParam.clearEntryMatchs();
		}

		//获取该模式下的供应来源对象，默认为现存量
		DynamicObject supSrcObj = rule.getDynamicObject("supsrcobj");
		// With no supply source set on the rule, the on-hand balance form im_inv_realbalance is
		// used; otherwise the source object's primary key is the form id.
		String supBillFormId = supSrcObj == null ? "im_inv_realbalance" : (String) supSrcObj.getPkValue();
		// 获取 字段映射信息
		ColsMap cols = context.getSupColsMap(supBillFormId);
		Map<String, String> balColMap = cols.getBalColMap();
		ColsMapHelper.mappingConfig(balColMap);

		// Any exception in this block reaches the caller as the single generic rule-configuration
		// error. This includes the specific KDBizException messages thrown by checkEntryHeader and
		// getSupFilter.
		try {
			//物料未映射时返回
			if (checkEntryHeader(rule, cols)) {
				// A null result means the supply object has no material mapping, and no supply
				// data is read.
				return null;
			}
			//处理过规则的单据字段
			Set<String> tempBillSet = new HashSet<>(16);
			//获取供应对象（单据）条件
			QFilter supFilter = getSupFilter(context, rule, entryParams, cols, supBillFormId, tempBillSet);
			if (supFilter == null) {
				// When the rule yields no condition, the always-true filter 1 = 1 is used so the
				// read still receives a filter.
				supFilter = new QFilter("1", "=", 1);
			}
			logger.info("读取数据， 供应对象：" + supBillFormId + "，过滤条件： " + supFilter);
			DataReader dataReader = DataReaderFactory.getDataReader();
			//非预测且为汇总模式时，按汇总方式读取数据
			DataSet readData;
			// Aggregate reads for non-predict rules go through the context-aware readData
			// overload. ruleOtherFilter is not applied in this branch, so fields deferred into
			// tempBillSet add no condition here.
			if (!rule.getBoolean("ispredict") && context.getScheme().getBoolean("aggregate")) {
				readData = dataReader.readData(context, supBillFormId, supFilter, cols);
				// The aggregated rows get constant columns: ispredict from the expression "false",
				// since this branch runs only when ispredict is false, and id and entryid both set
				// to 0.
				readData = readData.addField(String.valueOf(rule.getBoolean("ispredict")), "ispredict");
				readData = readData.addField("0", "id");
				readData = readData.addField("0", "entryid");
			} else {
				// 通过sql过滤
				readData = dataReader.readData(supBillFormId, supFilter, cols, rule.getBoolean("ispredict"));
				// 获取其他条件(属性和属性值)做find匹配
				StringBuilder filter = ruleOtherFilter(context, rule, entryParams, cols, tempBillSet, rule.getBoolean("ispredict")); // 其他filter过滤
				// An empty expression means no deferred condition, and the rows stay unfiltered.
				if (filter.length() != 0) {
					readData = readData.filter(filter.toString());
				}
			}
			DynamicObjectCollection sortFieldList = rule.getDynamicObjectCollection("sort_entry"); // 排序
			String[] sortStrArray = getSortStringArray(context, sortFieldList);
			return readData.orderBy(sortStrArray);
		} catch (Exception e) {
			throw new KDBizException((ResManager.loadKDString("预留失败，请检查预留策略.预留规则配置。", "RuleEngine_3", "mpscmm-mscommon-reserve", new Object[0])));
		}
	}

	/**
	 * 物料未映射时返回true；物料为单头字段时，校验映射及规则中不能使用分录字段
	 *
	 * @param rule
	 * @param cols
	 * @return
	 */
	private static boolean checkEntryHeader(DynamicObject rule, ColsMap cols) {
		Map<String, String> balColMap = cols.getBalColMap();
		String materiel = balColMap.get("materiel");

		// A missing materiel mapping makes executeBatch return null instead of reading.
		if (materiel == null) {
			return true;
		}
		String[] materielArray = materiel.split("\\.");
		// A dotted mapping such as billentry.material places the material on an entry, and none of
		// the header-only checks below apply then.
		if (materielArray.length != 1) {
			return false;
		}
		String billEntry = balColMap.get("billentry");
		// With a header material, every mapped column that starts with the entry key plus a dot is
		// an entry column and is rejected. Without a billentry mapping this loop is skipped.
		if (billEntry != null) {
			for (String field : balColMap.values()) {
				if (field.startsWith(billEntry + ".")) {
					throw new KDBizException(ResManager.loadKDString("预留的物料是单头字段时，不允许使用单据体（分录）字段，请检查预留映射配置。", "RuleEngine_1", "mpscmm-mscommon-reserve", new Object[0]));
				}
			}
		}
		DynamicObjectCollection ruleEntry = rule.getDynamicObjectCollection("rule_entry");
		for (DynamicObject ruleRow : ruleEntry) {
			String property = ruleRow.getString("std_inv_col_no");
			// Only the first segment of a dotted rule field is looked up in the mapping, so
			// material.group is checked through the material mapping.
			String[] split = property.split("\\.");
			String propertyKey = balColMap.get(split[0]);
			//判断标准库存字段配置的字段预留映射中有没有，没有就抛出异常，必须得先在预留映射中关联才行
			if (StringUtils.isEmpty(propertyKey)) {
				throw new KDBizException(
						String.format(ResManager.loadKDString("没找到预留映射字段, 供应模型字段：%1$s", "RuleEngine_0", "mpscmm-mscommon-reserve", new Object[0]), property));
			}
			if (propertyKey.startsWith(billEntry + ".")) {
				throw new KDBizException(ResManager.loadKDString("预留的物料是单头字段时，不允许使用单据体（分录）字段，请检查预留规则。", "RuleEngine_2", "mpscmm-mscommon-reserve", new Object[0]));
			}
		}
		return false;
	}

	/**
	 * 构建需在读取结果上再过滤的条件（需单据处理的字段）
	 *
	 * @param context
	 * @param rule
	 * @param entryParams
	 * @param cols
	 * @param tempBillSet
	 * @param isPredict
	 * @return
	 */
	private static StringBuilder ruleOtherFilter(ReserveContext context, DynamicObject rule, List<RequestBillEntryParam> entryParams, ColsMap cols, Set<String> tempBillSet, boolean isPredict) {
		DynamicObjectCollection ruleEntry = rule.getDynamicObjectCollection("rule_entry");
		Map<String, String> colMap = cols.getBalColMap();
		Map<String, String> billMap = cols.getBillColMap();

		// 对未在sql中过滤的规则字段，在读取出的数据上再过滤
		StringBuilder filter = new StringBuilder();
		// Only rule rows whose field getSupFilter placed in tempBillSet produce a condition here.
		// Every other row was already turned into the SQL filter or skipped.
		for (DynamicObject ruleRow : ruleEntry) {
			String property = ruleRow.getString("std_inv_col_no");
			String compareType = ruleRow.getString("compare_type"); // 比较类型
			IDataEntityProperty pro = null;
			// pro is looked up directly among the standard inventory model's fields; a name not
			// found there leaves pro null, and the fallback value below then becomes an empty
			// string.
			MainEntityType curType = MetadataServiceHelper.getDataEntityType("msmod_std_inv_field");
			pro = (IDataEntityProperty) curType.getAllFields().get(property);

			if ((!StringUtils.isEmpty(property)) && (!StringUtils.isEmpty(compareType))) {

				StringBuilder f = new StringBuilder();
				if (tempBillSet.contains(property)) {
					String propertyKey = colMap.get(property);
					// The rule field is mapped twice: to the supply column through the balance
					// map, then through the bill column map to the name the expression filter
					// uses.
					String key = billMap.get(propertyKey);
					// The value comes from require_bill_col_no, then from require_bill_col, each
					// turned into a Long when it parses. If both are null or empty, date fields
					// take require_bill_date, basedata and quantity fields take 0, and other
					// fields take an empty string.
					Object value = parseToLong(ruleRow.get("require_bill_col_no"));
					if (value == null || "".equals(value)) {
						value = parseToLong(ruleRow.get("require_bill_col"));
						if (value == null || "".equals(value)) {
							if (pro instanceof DateProp) {
								value = ruleRow.getDate("require_bill_date");
							} else {
								if ((pro instanceof BasedataProp) || (pro instanceof QtyProp)) {
									value = 0;
								} else {
									value = "";
								}
							}
						}
					}
					switch (compareType) {
						case "B":
							f.append(key).append(" > ").append(formatValue(value));
							break;
						case "C":
							f.append(key).append(" < ").append(formatValue(value));
							break;
						case "A":
							f.append(key).append(" = ").append(formatValue(value));
							break;
						case "H":
							f.append(key).append(" != ").append(formatValue(value));
							break;
						case "D":
						case "I":
							// The value is split on commas and each part becomes a Long where it
							// parses. The HashSet drops duplicates and does not keep order, so
							// "3,3,x" gives an in list of 3 and 'x' in either order.
							String[] sp = value.toString().split(",");
							Set<Object> vals = new HashSet<>(sp.length);
							for (int i = 0; i < sp.length; i++) {
								vals.add(parseToLong(sp[i]));
							}
							String inVals = vals.stream().map(RuleEngine::formatValue).collect(Collectors.joining(","));
							if ("I".equals(compareType)) {

								f.append(key).append(" not in (").append(inVals).append(")");
							} else {
								f.append(key).append(" in (").append(inVals).append(")");
							}
							break;
						case "F":
							f.append(key).append(" = ").append(parseToLong(0));
							break;
						case "E":
							f.append(key).append(" != ").append(parseToLong(0));
							break;
						case "=":
						case ">":
						case "<":
							// The literal operators =, > and < take their values from the request
							// entries through addMatch. A null result, caused by any entry with an
							// empty value, adds no condition for this row.
							Set<Object> matchVals2 = addMatch(context, entryParams, property, ruleRow.getString("require_bill_col_no"), compareType, isPredict);
							//值
							if (matchVals2 != null) {
								for (Object machVal : matchVals2) {
									if (StringUtils.isEmpty(f)) {
										// Values are joined with or and wrapped in parentheses,
										// with no spaces around the operator: values 1 and 2 for
										// key billtype give (billtype=1 or billtype=2).
										f = f.append(key).append(compareType).append(formatValue(machVal));
									} else {
										f = f.append(" or ").append(key).append(compareType).append(formatValue(machVal));
									}
								}
								if (f.length() > 0) {
									f.insert(0, "(").append(")");
								}
							}
							break;
					}
					// Row conditions are joined with and; empty ones are skipped, so no dangling
					// and appears.
					if ("".equals(filter.toString())) {
						filter.append(f);
					} else {
						if (!"".equals(f.toString())) {
							filter.append(" and ").append(f);
						}
					}
				}
			}
		}
		return filter;
	}

	/**
	 * 获取 供应对象 查询数据的过滤器（处理进行比较时候的情况）
	 *
	 * @param context           上下文
	 * @param rule              规则
	 * @param entryParams       数据请求列表
	 * @param cols              字段信息
	 * @param tempBillSet       处理过规则的单据字段
	 * @param supBillFormId     供应单据
	 * @return 供应对象 查询数据的过滤器（汇总字段）
	 */
	private static QFilter getSupFilter(ReserveContext context, DynamicObject rule,
										List<RequestBillEntryParam> entryParams, ColsMap cols, String supBillFormId,
										Set<String> tempBillSet) {
		// 【1】 取规则配置行 , key: std_inv_col_no(供应模型字段编码), value : filter
		DynamicObjectCollection ruleEntry = rule.getDynamicObjectCollection("rule_entry");
		// 【2】 获取 字段映射信息
		Map<String, String> colMap = cols.getBalColMap();
		// Loads the enabled field mapping from the supply form to the standard inventory model,
		// from cache. Its colsmap rows decide below which rule fields cannot go into SQL.
		QFilter filter = new QFilter("sourcebill", "=", supBillFormId);
		filter = filter.and(new QFilter("targetobj", "=", "msmod_std_inv_field"));
		filter.and("isenable", "=", Boolean.TRUE);
		DynamicObject dbColsMap = BusinessDataServiceHelper.loadSingleFromCache("sbs_billfieldmapping", filter.toArray());
		if (dbColsMap == null) {
			throw new KDBizException(String.format(ResManager.loadKDString(("未找到相应的预留映射配置：%1$s。"), "ReserveContext_1", "mpscmm-mscommon-reserve", new Object[0]), supBillFormId));
		}
		// 【3】 过滤得到过滤器
		QFilter supFilter = null;
		for (DynamicObject ruleRow : ruleEntry) {
			// 获取 规则主键
			String property = ruleRow.getString("std_inv_col_no"); // 供应模型字段编码，一定得先去供应模型那里预留
			String[] split = property.split("\\.");
			String compareType = ruleRow.getString("compare_type"); // 取数条件
			IDataEntityProperty pro = null;
			//获取供应模型的元数据类型
			MainEntityType curType = MetadataServiceHelper.getDataEntityType("msmod_std_inv_field");
			// A dotted property is walked segment by segment, and each basedata segment switches
			// the lookup to its base entity type. For material.group, pro ends as the group field
			// on the material's type; pro is null if the last segment is not found.
			if(property.contains(".")){
				String[] keys = property.split("\\.");
				for(int i = 0; i < keys.length; i++){
					IDataEntityProperty curPro = (IDataEntityProperty) curType.getAllFields().get(keys[i]);
					pro = curPro;
					if(pro instanceof BasedataProp){
						String nextType = ((BasedataProp) curPro).getBaseEntityId();
						if(nextType != null){
							curType = MetadataServiceHelper.getDataEntityType(nextType);
						}
					}
				}
			}else {
				pro = (IDataEntityProperty) curType.getAllFields().get(property);
			}
			// 如果配置为空，不过滤
			if (StringUtils.isEmpty(property) || StringUtils.isEmpty(compareType)) {
				continue;
			}

			// 处理字段, f为单条件数据, supFilter为条件数据
			QFilter f = null;
			// Only the first segment is mapped. For a dotted property the second segment is
			// appended, so material.group with material mapped to billentry.material gives
			// billentry.material.group; segments after the second are not used.
			String propertyKey = colMap.get(split[0]);//通过配置的字段预留映射中获取对应字段
			//保险判断，如果没有抛出异常，防止下文出现空指针异常
			if (StringUtils.isEmpty(propertyKey)) {
				throw new KDBizException(
						String.format(ResManager.loadKDString("没找到预留映射字段, 供应模型字段：%1$s", "RuleEngine_0", "mpscmm-mscommon-reserve", new Object[0]), property));
			}
			if (split.length > 1) {
				propertyKey = colMap.get(split[0]) + "." + split[1];//添加先关映射配置中配置的详细引用字段
			}
			// In an aggregate scheme with a non-predict rule, a field outside the aggregate fields
			// adds no condition. Prediction, or a non-aggregate scheme, keeps every field.
			if (!(rule.getBoolean("ispredict") || !context.getScheme().getBoolean("aggregate") || context.getAggregateField().contains(property))) {
				continue;
			}
			// 过滤出相关联的字段
			DynamicObjectCollection rows = dbColsMap.getDynamicObjectCollection("colsmap");
			// A colsmap row for this field with a blank source column, or with selectvalue 1,
			// marks the field as deferred. It is added to tempBillSet and is later filtered by
			// ruleOtherFilter on the read rows instead of in SQL.
			for (DynamicObject row : rows) {
				String val = row.getString("targetobjcol");
				//如果标准库存字段编码和单据字段相同
				//就是选择判断策略配置的字段没有在供应模型字段映射中配置的有的
				if (property.equals(val)) {
					val = row.getString("sourcebillcol");
					//如果过滤出的这个字段,是在逻辑判断模型字段关联到供应对象上没有的
					if (StringUtils.isBlank(val) || "1".equals(row.getString("selectvalue"))) {
						tempBillSet.add(property); // 需要单据处理的字段
					}
				}
			}
			//该字段在供应模型字段映射中没有配置的有的, 走到这里的时候
			//那就直接跳过，先按照配置的比较字段去取一遍，然后再去比较结果的校验
			if (tempBillSet.contains(property)) {
				continue;
			}

			Object value;
			//逻辑模型字段 与 供应对象 查询数据条件的关联字段的类型 处理值
			if (pro instanceof TextProp || pro instanceof ComboProp) {
				value = ruleRow.getString("require_bill_col_no");
			} else {
				if (pro instanceof DecimalProp) {//如果是decimalProp类型
					value = parseToBigDecimal(ruleRow.get("require_bill_col_no"));
				} else {
					value = parseToLong(ruleRow.get("require_bill_col_no"));
				}
			}
			// The fallbacks match ruleOtherFilter, except that here basedata and decimal fields
			// default to 0, where ruleOtherFilter uses basedata and quantity fields.
			if (value == null || "".equals(value)) {
				//判断策略配置的字段没有的话, 那就判断 基础资料字段，日期字段，数值字段的值
				value = parseToLong(ruleRow.get("require_bill_col"));//值
				if (value == null || "".equals(value)) {
					if (pro instanceof DateProp) {
						value = ruleRow.getDate("require_bill_date");//算日期
					} else {
						if ((pro instanceof BasedataProp) || (pro instanceof DecimalProp)) {
							value = 0;
						} else {
							value = "";
						}
					}
				}
			}
			switch (compareType) {
				case "B":
					f = new QFilter(propertyKey, ">", value);// 大于
					break;
				case "C":
					f = new QFilter(propertyKey, "<", value);// 小于
					break;
				case "A":
					f = new QFilter(propertyKey, "=", value);// 等于
					break;
				case "H":
					f = new QFilter(propertyKey, "!=", value);// 不等于
					break;
				case "D":
				case "I":
					Set<Object> vals = new HashSet<>(16);
					// Date and text parts stay strings, decimal parts become BigDecimal, and other
					// parts become Long where they parse; duplicates collapse in the set.
					if (pro instanceof DateProp || pro instanceof TextProp) {
						String[] sp = value.toString().split(",");
						for (int i = 0; i < sp.length; i++) {
							vals.add(sp[i]);
						}
					} else {
						if (pro instanceof DecimalProp) {
							String[] sp = value.toString().split(",");
							for (int i = 0; i < sp.length; i++) {
								vals.add(parseToBigDecimal(sp[i]));
							}
						} else {
							String[] sp = value.toString().split(",");
							for (int i = 0; i < sp.length; i++) {
								vals.add(parseToLong(sp[i]));
							}
						}
					}
					if ("I".equals(compareType)) {
						f = new QFilter(propertyKey, "not in", vals);
					} else {
						f = new QFilter(propertyKey, "in", vals);
					}
					break;
				// F and E here compare with the resolved value, not with the fixed 0 that
				// ruleOtherFilter uses.
				case "F": // 空值
					f = new QFilter(propertyKey, "=", value);
					break;
				case "E": // 非空值
					f = new QFilter(propertyKey, "!=", value);
					break;

				case "=":
					//获取匹配的需求分录里面的同等字段（单据类型，单据属性）
					Set<Object> matchVals1 = addMatch(context, entryParams, property, ruleRow.getString("require_bill_col_no"), compareType, rule.getBoolean("ispredict"));
					//值
					if (matchVals1 != null && matchVals1.size() > 0) {
						if (matchVals1.size() == 1 && matchVals1.contains(null)) {//匹配的值里面只有null
							matchVals1.remove(null);
							f = new QFilter(propertyKey, "is null", null);//匹配为null
						} else if (matchVals1.size() > 1 && matchVals1.contains(null)) {//匹配的值里面有多个并且包含null
							matchVals1.remove(null);
							f = new QFilter(propertyKey, "in", matchVals1)
									.or(propertyKey, "is null", null);//匹配的值 或 为null
						} else {//在需求分录里面能匹配到的（有值，并且值不包含null）
							f = new QFilter(propertyKey, "in", matchVals1);//在可匹配的值里面
						}
					}
					break;
				case "<":
				case ">":
					//收集此时 供应对象与需求分录能匹配的字段（单据类型，单据属性）
					Set<Object> matchVals = addMatch(context, entryParams, property, ruleRow.getString("require_bill_col_no"), compareType, rule.getBoolean("ispredict"));
					//值
					if (matchVals != null) {
						for (Object machVal : matchVals) {
							if (f == null) {//第一次f为空，就让f等于第一个
								f = new QFilter(propertyKey, compareType, machVal);
							} else {//非第一次进来，用否则连接符连接
								f = f.or(propertyKey, compareType, machVal);
							}
						}
					}
					break;
				default:
					break;
			}
			// Conditions are joined with and, and a row with no condition leaves the filter
			// unchanged. The result stays null when no row adds one, which executeBatch replaces
			// with 1 = 1.
			if (supFilter == null) {
				supFilter = f;
			} else {
				if (f != null) {
					supFilter = supFilter.and(f);
				}
			}
		}
		return supFilter;
	}

	/**
	 * 返回一条件的tag的值集合
	 * @param context 上下文
	 * @param entryParams 数据请求列表
	 * @param tarKey 规则判断配置中的标准库字段
	 * @param srcKey 判断规则的取值字段（需求单据）
	 * @param compareType 比较符
	 * @param isPredict 是否预测
	 * @return 值的集合
	 */
	private static Set<Object> addMatch(ReserveContext context, List<RequestBillEntryParam> entryParams,
										 String tarKey, String srcKey, String compareType, boolean isPredict) {
		// isMatch starts true and can only turn false, so one empty value among the entries makes
		// the whole call return null.
		Set<Object> srcVals = new HashSet<>(entryParams.size());
		boolean isMatch = true;
		for (RequestBillEntryParam entryParam : entryParams){
			// 获取需求单据分录
			DynamicObject billEntry = entryParam.getBillEntry();
			Object srcVal = null;
			String[] sp = srcKey.split("\\.");
			if(billEntry.getDataEntityType() instanceof EntryType){
				EntryType entityType = (EntryType) billEntry.getDataEntityType();
				//判断第一块名字和值里面第一段名字是否相等
				if(entityType.getName().equals(sp[0])){
					srcVal = FilterParser.getProValue(srcKey, billEntry);
				}else{
					IDataEntityProperty prop = (( MainEntityType)entityType.getParent()).findProperty(sp[0]);
					if(!(prop instanceof EntryType)){
						srcVal = FilterParser.getProValue(srcKey, (DynamicObject)billEntry.getParent());
					}
				}
			}else{
				IDataEntityType dataEntityType = billEntry.getDataEntityType();
				// For a header object, the key is read from it when its first segment is the
				// object's name or a non-entry property; a key on an entry leaves the value null.
				if(dataEntityType.getName().equals(sp[0])){
					srcVal = FilterParser.getProValue(srcKey, billEntry);
				}else{
					IDataEntityProperty prop = (( MainEntityType)dataEntityType).findProperty(sp[0]);
					if(!(prop instanceof EntryType)){
						srcVal = FilterParser.getProValue(srcKey, billEntry);
					}
				}
			}
			//如果需求单据字段的值是基础资料类型，则取其主键
			if (srcVal instanceof DynamicObject) {
				srcVal = ((DynamicObject) srcVal).getPkValue();
			}
			//收集需求单据分录比较属性，用于后续达式判断
			entryParam.addMatch(compareType, srcVal, tarKey);
			//非预测、上下文为汇总且方案非汇总时收集全部值，否则有空值即不匹配
			if (isPredict || !context.isAggregate() || context.getScheme().getBoolean("aggregate")) {
				// Values added before the first empty one stay in srcVals, but the set is dropped
				// because null is returned.
				if ((srcVal == null || StringUtils.isEmpty(srcVal.toString()))) {
					isMatch = false;
				} else {
					if (isMatch) {
						srcVals.add(srcVal);
					}
				}
			} else {
				// In collect-all mode, a missing basedata value is added as BigDecimal.ZERO. Other
				// missing values stay null, which getSupFilter's = case turns into is null.
				if (srcVal == null && getSrcInfoType(billEntry, sp, context) instanceof BasedataProp) {
					srcVals.add(BigDecimal.ZERO);
				} else {
					srcVals.add(srcVal);
				}
			}
		}
		return isMatch ? srcVals : null;
	}

	/**
	 * 获取需求单据的属性
	 *
	 * @param billEntry
	 * @param tagKey
	 * @param context
	 * @return
	 */
	private static Object getSrcInfoType(DynamicObject billEntry, String[] tagKey, ReserveContext context) {
		// For a dotted key, the second segment is looked up on the entry's type; for a single
		// name, it is looked up on the request bill header taken from the context.
		if (tagKey.length > 1) {
			return billEntry.getDataEntityType().getProperties().get(tagKey[1]);
		}
		DynamicObject requestBill = context.getRequestBill();
		return requestBill.getDataEntityType().getProperties().get(tagKey[0]);
	}

	/**
	 * 字符转换为Long
	 *
	 * @param value 字符串
	 * @return Long或者字符
	 */
	private static Object parseToLong(Object value) {
		try {
			// Any failure, including a null value or text such as "1.5", returns the input
			// unchanged: "12" gives 12L, and "abc" stays "abc".
			return Long.valueOf(value.toString());
		} catch (Exception e) {
			return value;
		}
	}

	/**
	 * Builds literals for expression filters. Strings are quoted, so abc becomes 'abc'; Long and
	 * other values use String.valueOf, so null becomes an unquoted null.
	 */
	private static String formatValue(Object value) {
		if (value instanceof String) {
			return "'" + value + "'";
		}
		return String.valueOf(value);
	}

	private static Object parseToBigDecimal(Object value){
		try{
			// Parsing goes through double, so "0.1" gives 0.1 and "1" gives 1.0. Digits beyond
			// double precision are lost, and text that does not parse is returned unchanged.
			BigDecimal bigDecimal = BigDecimal.valueOf(Double.parseDouble(value.toString()));
			return bigDecimal;
		}catch (Exception e){
			return value;
		}

	}
}
