/*
 * Works out which quote strategies, quote schemes and calculation strategies apply to a pricing
 * organization and bill type, and prepares the field metadata and data sets used to fetch prices.
 * fetchQuoteSchemeFromST loads audited, enabled strategies and matches their condition entries
 * against the bill type. It then loads the active schemes and calculation strategies in entry
 * order, attaches field mappings from buildBillMapping to dimension-mode schemes, and packs
 * everything into a QuoteStrategeColl. getQuoteCommonConst and getHeaderAndEntryKeysWithFlag read
 * that collection to find the one entry holding the dimensions and to split fields into header and
 * entry lists; the build methods turn bills, maps or ids into DataSets keyed by the merged
 * dimensions and aliases. The other methods load active schemes, calculation strategies and scheme
 * groups, and set the quote-bill F7 filter.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.quote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceSourceKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteConditonInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategySeqInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcColl;
import kd.mpscmm.msbd.pricemodel.common.consts.advanceprice.PriceCalStrategyConst;
import kd.mpscmm.msbd.pricemodel.common.consts.advanceprice.PriceSchemeGroupConst;
import kd.mpscmm.msbd.pricemodel.common.consts.quote.QuoteSchemeConst;
import kd.mpscmm.msbd.pricemodel.common.consts.quote.QuoteSchemeEntryConst;
import kd.mpscmm.msbd.pricemodel.common.consts.quote.QuoteSchemeREntryConst;
import kd.mpscmm.msbd.pricemodel.common.consts.quote.QuoteSchemeSortEntryConst;
import kd.mpscmm.msbd.pricemodel.common.consts.quote.QuoteStrategyCalEntryConst;
import kd.mpscmm.msbd.pricemodel.common.consts.quote.QuoteStrategyConst;
import kd.mpscmm.msbd.pricemodel.common.consts.quote.QuoteStrategyEntryConst;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.MulPriceEnum;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.PriceSourceEnum;

// 仅支持单分录取价
public class QuoteHelper {
	private static final Log LOGGER = LogFactory.getLog(QuoteHelper.class);
	
	/**
	 * 取价组织取价策略
	 * @param orgID 组织ID
	 * @param billType 单据类型
	 * @param param 扩展参数，可通过 appoint_strategy 指定策略ID
	 * @return QuoteStrategeColl
	 */
	public static QuoteStrategeColl fetchQuoteSchemeFromST(Long orgID, String billType, Map<String, Object> param) {
		// 升级处理取价策略
		UpgradeQuoteSchemeHelper.updateQuoteStrategy();
		// Everything the method finds is stored here: the mapping, schemeCollMapping,
		// calcCollMapping and quoteStrateges members, each keyed by the strategy primary key.
		QuoteStrategeColl quoteStrategeColl = new QuoteStrategeColl(billType);
		Long appoint_strategy_id = null;
		// The appointed strategy is honoured only when the value is a Long; an Integer or String
		// under appoint_strategy is ignored, and every strategy visible to the organization is
		// then considered.
		if (param != null && param.get("appoint_strategy") != null 
				&& (param.get("appoint_strategy") instanceof Long)) {
			appoint_strategy_id = (Long) param.get("appoint_strategy");
		}
		// 已审核生效
		QFilter statusFilter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
		QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
		// With a null orgID or 0 the filter stays "1=1", so strategies of every organization are
		// loaded.
		QFilter orgIdFilter = QFilter.of("1=1");
		if (orgID != null && !orgID.equals(Long.valueOf("0"))) {
			// 按组织的基础资料控制策略过滤
			orgIdFilter = BaseDataServiceHelper.getBaseDataFilter("plat_quotestrategy", orgID);
		}
		// 是否指定策略进行取价
		if (appoint_strategy_id != null) {
			// The id condition is combined with the organization filter, so an appointed strategy
			// must still be visible to the organization, audited and enabled; if it is not, the
			// load comes back empty and the exception below is thrown.
			orgIdFilter.and(new QFilter("id", "=", appoint_strategy_id));
		}
		// 1.可用的取价策略
		StringBuilder selecties = new StringBuilder("id,");
		// Selector is "id," followed by the strategy header fields, the condition entry fields and
		// the calculation entry fields, so one load brings back the header and all the entry
		// collections read below.
		selecties.append(new StringBuilder(String.join(",", QuoteStrategyConst.getSelectorList())) 
				+ "," + new StringBuilder(String.join(",", QuoteStrategyEntryConst.getSelectorList())));
		// 计算策略
		selecties.append(',').append(String.join(",", QuoteStrategyCalEntryConst.getSelectorList()));
		// Sorted by number, so both passes below visit strategies in number order.
		DynamicObject[] quoteStrategys = BusinessDataServiceHelper.load("plat_quotestrategy", 
				selecties.toString(), new QFilter[] { orgIdFilter, statusFilter, enableFilter }, "number");
		// Strategy primary key mapped to the loaded strategy. New-mode strategies that match no
		// quote bill are removed from it, so the second pass and the final assembly treat it as
		// the set of surviving strategies.
		Map<Object, DynamicObject> quoteStrategyMap = new HashMap<>(16);
		// No visible, audited, enabled strategy means there is nothing to price with, so the call
		// fails instead of returning an empty collection.
		if (quoteStrategys.length == 0) {
			String message = ResManager.loadKDString("取价组织未维护取价策略。", "QuoteHelper_0", 
					"mpscmm-msbd-pricemodel", new Object[0]);
			throw new KDBizException(message);
		} else {
			// These buffers are reused across strategies and cleared per strategy; schemePKs and
			// quoteSeqInfoList grow in lockstep, so index s in one matches index s in the other.
			List<DynamicObject> conditonMatch = new ArrayList<>(16);
			List<DynamicObject> quoteSchemes = new ArrayList<>(16);
			List<QuoteStrategySeqInfo> quoteSeqInfoCheckList = new ArrayList<>(16);
			List<QuoteStrategySeqInfo> quoteSeqInfoList = new ArrayList<>(16);
			List<Long> schemePKs = new ArrayList<Long>(16);
			// 取价方案信息
			for (int t = 0; t < quoteStrategys.length; t++) {
				DynamicObject quoteStrategy = quoteStrategys[t];
				// 当前策略是否是新模型
				boolean isNewMode = quoteStrategy.getBoolean("isnewmode");
				quoteStrategyMap.put(quoteStrategy.getPkValue(), quoteStrategy);
				//取价单据与当前单据编码一致
				DynamicObjectCollection conditionEntry = quoteStrategy.getDynamicObjectCollection("conditionentryentity");
				conditonMatch.clear();
				// A strategy without condition entries matches every bill, recorded as a single
				// QuoteConditonInfo(true).
				if (conditionEntry.size() == 0) {
					// 可匹配所有
					QuoteConditonInfo quoteConditonInfo = new QuoteConditonInfo(true);
					// computeIfAbsent lets several matching conditions of one strategy accumulate
					// in one list under its primary key.
					List<QuoteConditonInfo> quoteConditonInfos = quoteStrategeColl.getMapping().computeIfAbsent(quoteStrategy.getPkValue(), key -> {
						return new ArrayList<QuoteConditonInfo>();
					});
					quoteConditonInfos.add(quoteConditonInfo);
				} else {
					for (int i = 0; i < conditionEntry.size(); i++) {
						DynamicObject condition = (DynamicObject) conditionEntry.get(i);
						String quoteBillType = condition.getDynamicObject("quotebill")
								.getString("number");
						// 按单据分录顺序
						if (quoteBillType.equals(billType)) {
							conditonMatch.add(condition);
						}
					}
					// Each condition whose quote bill number equals billType yields its own info,
					// in entry order, built from that entry and billType.
					if (conditonMatch.size() > 0) {
						conditonMatch.forEach(e -> {
							QuoteConditonInfo quoteConditonInfo = new QuoteConditonInfo(true);
							quoteConditonInfo.generateQuoteConditonInfo(e, billType);
							List<QuoteConditonInfo> quoteConditonInfos = quoteStrategeColl.getMapping()
									.computeIfAbsent(quoteStrategy.getPkValue(), key -> {
										return new ArrayList<QuoteConditonInfo>();
									});
							quoteConditonInfos.add(quoteConditonInfo);
						});
					} else {
						// 新模型策略的取价单据均不匹配时跳过该策略
						if (isNewMode) {
							quoteStrategyMap.remove(quoteStrategy.getPkValue());
							continue;
						}
						// 不匹配所有
						QuoteConditonInfo quoteConditonInfo = new QuoteConditonInfo(false);
						List<QuoteConditonInfo> quoteConditonInfos = quoteStrategeColl.getMapping()
								.computeIfAbsent(quoteStrategy.getPkValue(), key -> {
									return new ArrayList<QuoteConditonInfo>();
								});
						quoteConditonInfos.add(quoteConditonInfo);
					
					}
				}

				// 方案信息
				schemePKs.clear();
				quoteSeqInfoList.clear();
				QuoteSchemeColl quoteSchemeColl = new QuoteSchemeColl(quoteStrategy);
				DynamicObjectCollection entrys = quoteStrategy.getDynamicObjectCollection("entryentity");
				// The sequence number i+1 is the 1-based entry position counted over all entries,
				// skipped ones included. For example, if entry 2 has no scheme, entry 3 still gets
				// seq 3.
				for (int i = 0; i < entrys.size(); i++) {
					DynamicObject quoteScheme = ((DynamicObject) entrys.get(i)).getDynamicObject("quotescheme");
					if (quoteScheme == null) {
						continue;
					}
					// 单据一致 或者 维度模式的取价方案
					if (billType.equals(quoteScheme.getDynamicObject("quoteentity").getPkValue()) 
							|| isDimensionMode(quoteScheme)) {
						// quoteSeqInfoList 与 schemePKs 严格意义上来说是一一对应的
						schemePKs.add((Long) quoteScheme.getPkValue());
						String preCondition = ((DynamicObject) entrys.get(i)).getString("preconditionjson_tag");
						String preConditionOld = ((DynamicObject) entrys.get(i)).getString("qu_precondition");
						// 新前提条件为空时使用旧前提条件
						if (StringUtils.isBlank(preCondition) && StringUtils.isNotBlank(preConditionOld)) {
							preCondition = preConditionOld;
						}
						String preConditionDesc = ((DynamicObject) entrys.get(i)).getString("qu_preconditiondesc");
						String sourceCondition = ((DynamicObject) entrys.get(i)).getString("pricesourceprecon_tag");
						String sourceConditionDesc = ((DynamicObject) entrys.get(i)).getString("pricesourceprecondesc");
						// Scheme entries carry both the precondition and the price-source
						// condition; calculation entries further down pass null for the latter.
						quoteSeqInfoList.add(new QuoteStrategySeqInfo(Integer.valueOf(i + 1), 
								((DynamicObject) entrys.get(i)).getString("terminationsign"),
								preCondition, preConditionDesc,
								sourceCondition, sourceConditionDesc));
					}
				}
				quoteSchemes.clear();
				quoteSeqInfoCheckList.clear();
				if (schemePKs.size() > 0) {
					// With true, only schemes with status "C" and enable "1" come back. Inactive
					// schemes are missing from schemeMap and are dropped below together with their
					// seq info.
					Map<Object, DynamicObject> schemeMap = getActiveSchemeInfo(schemePKs, true);
					// 如果取价方案包含维度模式，需要加载单据的通用映射
					Set<String> mustMappingBills = new HashSet<>();
					// Dimension-mode schemes need field mappings for their price source entity,
					// plus the current billType once any such scheme exists; buildBillMapping
					// fails if any of these bills has no mapping.
					schemeMap.forEach((k, v) -> {
						if (isDimensionMode(v)) {
							mustMappingBills.add(v.getDynamicObject("pricesourceentity").getString("id"));
						}
					});
					if (mustMappingBills.size() > 0) {
						mustMappingBills.add(billType);
					}
					Map<String, Map<String, String>> billMapping = buildBillMapping(mustMappingBills);
					// Walking schemePKs instead of schemeMap keeps strategy entry order and keeps
					// the index aligned with quoteSeqInfoList.
					for (int s = 0; s < schemePKs.size(); s++) {
						Object pk = schemePKs.get(s);
						if (schemeMap.get(pk) != null) {
							quoteSchemes.add(schemeMap.get(pk));
							quoteSeqInfoCheckList.add(quoteSeqInfoList.get(s));
						}
					}
					if (quoteSchemes.size() > 0) {
						for (int s = 0; s < quoteSchemes.size(); s++) {
							DynamicObject scheme = quoteSchemes.get(s);
							QuoteStrategySeqInfo seqInfo = quoteSeqInfoCheckList.get(s);
							// Dimension-mode schemes get the quote-side mapping for billType and
							// the source-side mapping for their own price source entity.
							if (isDimensionMode(scheme)) {
								seqInfo.setQuoteFieldMapping(billMapping.get(billType));
								seqInfo.setSourceFieldMapping(billMapping.get(scheme.getDynamicObject("pricesourceentity").getString("id")));
							}
							seqInfo.setOrigialQuoteType(billType);
							quoteSchemeColl.applyScheme(scheme, seqInfo);
						}
						// Stored only when at least one active scheme was applied, so a strategy
						// without active schemes has no entry in schemeCollMapping.
						quoteStrategeColl.getSchemeCollMapping().put(quoteStrategy.getPkValue(), quoteSchemeColl);
					}
				}
			}
			// 计算策略
			List<DynamicObject> calstrategys = new ArrayList<>(16);
			List<QuoteStrategySeqInfo> calSeqInfoCheckList = new ArrayList<>(16);
			List<QuoteStrategySeqInfo> calSeqInfoList = new ArrayList<>(16);
			List<Object> calstrategyPKs = new ArrayList<Object>(16);
			// Second pass over the same sorted strategies for calculation entries, using the same
			// lockstep-list pattern as the scheme pass.
			for (int t = 0; t < quoteStrategys.length; t++) {
				DynamicObject quoteStrategy = quoteStrategys[t];
				// 已跳过的新模型策略不参与计算策略
				if (!quoteStrategyMap.containsKey(quoteStrategy.getPkValue())) {
					continue;
				}
				calstrategyPKs.clear();
				calSeqInfoList.clear();
				QuoteCalcColl quoteCalcColl = new QuoteCalcColl(quoteStrategy);
				DynamicObjectCollection entrys = quoteStrategy.getDynamicObjectCollection("calentry");
				for (int i = 0; i < entrys.size(); i++) {
					DynamicObject calStrategy = ((DynamicObject) entrys.get(i)).getDynamicObject("calstrategy");
					if (calStrategy == null) {
						continue;
					}
					// A calculation strategy is kept when its quote entity equals billType or is
					// msbd_pricetax_expenses; unlike schemes, isnewmode is not consulted.
					if (billType.equals(calStrategy.getDynamicObject("quoteentity").getPkValue()) 
							|| isDimensionMode4calStrategy(calStrategy)) {

						calstrategyPKs.add(calStrategy.getPkValue());
						String preCondition = ((DynamicObject) entrys.get(i)).getString("calprecondition_tag");
						String preConditionDesc = ((DynamicObject) entrys.get(i)).getString("calpreconditiondesc");
						String quotetermsign = ((DynamicObject) entrys.get(i)).getString("quotetermsign");
						calSeqInfoList.add(new QuoteStrategySeqInfo(Integer.valueOf(i + 1), quotetermsign, preCondition,
								preConditionDesc, null, null));
					}
				}
				calstrategys.clear();
				calSeqInfoCheckList.clear();
				if (calstrategyPKs.size() > 0) {
					// Returns only active calculation strategies, with inactive scheme groups
					// already stripped from their factor entries.
					Map<Object, DynamicObject> calstrategyMap = getActiveCalcstrategyInfo(calstrategyPKs);
					for (int s = 0; s < calstrategyPKs.size(); s++) {
						Object pk = calstrategyPKs.get(s);
						if (calstrategyMap.get(pk) != null) {
							calstrategys.add(calstrategyMap.get(pk));
							calSeqInfoCheckList.add(calSeqInfoList.get(s));
						}
					}
					if (calstrategys.size() > 0) {
						for (int s = 0; s < calstrategys.size(); s++) {
							QuoteStrategySeqInfo seqInfo = calSeqInfoCheckList.get(s);
							seqInfo.setOrigialQuoteType(billType);
							quoteCalcColl.applyStratege(calstrategys.get(s), calSeqInfoCheckList.get(s));
						}
						// load runs once, after every applyStratege call for this strategy, and
						// the collection is stored only when at least one strategy was applied.
						quoteCalcColl.load();
						quoteStrategeColl.getCalcCollMapping().put(quoteStrategy.getPkValue(), quoteCalcColl);
					}
				}
			}
			// 方案和策略都不存在，则抛出异常
			if (quoteStrategeColl.getSchemeCollMapping().size() == 0 && quoteStrategeColl.getCalcCollMapping().size() == 0) {
				String message = ResManager.loadKDString("取价组织的取价策略中未找到有效的取价方案和计算策略。", "QuoteHelper_1", 
						"mpscmm-msbd-pricemodel", new Object[0]);
				throw new KDBizException(message);
			}
			// The union of both key sets adds a strategy that has both collections only once.
			// Because a HashSet is used, quoteStrateges does not keep number order.
			Set<Object> keySet = new HashSet<>();
			// 此处必须去重
			quoteStrategeColl.getSchemeCollMapping().forEach((k,v) -> {
				keySet.add(k);
			});
			quoteStrategeColl.getCalcCollMapping().forEach((k,v) -> {
				keySet.add(k);
			});
			
			keySet.forEach(key -> {
				quoteStrategeColl.getQuoteStrateges().add(quoteStrategyMap.get(key));
			});
		}
		return quoteStrategeColl;
	}
	
	/**
	 * For each entity of the bill, checks every dimension and result field split on '.'; a field
	 * without a dot is skipped. If the first or second segment equals the entity name, the entry
	 * key fields are filled. For example, "billentry.material" on entity "billentry" gives
	 * "billentry.id" and "billentry.seq". The break counts each entity at most once, so a count
	 * above one means fields span several entries, which is rejected.
	 */
	public static PriceEntityKeyInfo getQuoteCommonConst(String entityType, QuoteStrategeColl quoteStrategeColl) {
		MainEntityType headType = EntityMetadataCache.getDataEntityType(entityType);
		Map<String, EntityType> entryTypeMap = headType.getAllEntities();
		//合并获取取价维度和取价结果
		List<String> dimensions = quoteStrategeColl.mergeDimension();
		List<String> quoteResultSet = new ArrayList<String>();
		quoteStrategeColl.mergeQuoteResult(quoteResultSet);
		dimensions.addAll(quoteResultSet);
		String.join(",", dimensions);
		PriceEntityKeyInfo qccInfo = new PriceEntityKeyInfo(entityType);
		List<String> entryNames = new ArrayList<String>();
		entryTypeMap.forEach((k, v) -> {
			for(String dimension : dimensions) {
				String[] dimensionStr = dimension.split("\\.");
				if(dimensionStr == null || dimensionStr.length <= 1) {
					continue;
				}
				if (v.getName().equals(dimensionStr[0])) {
					// The LEFT_ keys take the alias values the info object provides for entry id
					// and seq.
					qccInfo.setBILLENTRY_ID(new StringBuilder(v.getName()).append(".").append("id").toString());
					qccInfo.setBILLENTRY_SEQ(new StringBuilder(v.getName()).append(".").append("seq").toString());
					qccInfo.setLEFT_BILLENTRY_ID(qccInfo.getEntryIDAlias());
					qccInfo.setLEFT_SEQ(qccInfo.getEntrySeqAlias());
					qccInfo.setEntryCount(qccInfo.getEntryCount() + 1);
					qccInfo.setEntryName(v.getName());
					break;
				} else if(v.getName().equals(dimensionStr[1])) {
					qccInfo.setBILLENTRY_ID(new StringBuilder(v.getName()).append(".").append("id").toString());
					qccInfo.setBILLENTRY_SEQ(new StringBuilder(v.getName()).append(".").append("seq").toString());
					qccInfo.setLEFT_BILLENTRY_ID(qccInfo.getEntryIDAlias());
					qccInfo.setLEFT_SEQ(qccInfo.getEntrySeqAlias());
					qccInfo.setEntryCount(qccInfo.getEntryCount() + 1);
					qccInfo.setEntryName(v.getName());
					break;
				}
			}
			
			// Every entity name is collected, whether matched or not, for the head-field check
			// below.
			entryNames.add(v.getName());
		});
		if(qccInfo.getEntryCount() > 1) {
			String message = ResManager.loadKDString("取价策略中的取价方案配置了超过1个取价分录，目前不支持多分录取价。",
					"QuoteHelper_3", "mpscmm-msbd-pricemodel", new Object[0]);
			throw new KDBizException(message);
		}
		// True when some result field contains none of the entity names, meaning a price result
		// sits on the header.
		boolean hasHeadPriceFiled = hasHeadPriceField(quoteResultSet, entryNames);
		qccInfo.setHeadPriceField(hasHeadPriceFiled);
		// hasTable is set from whether the bill's main entity type has a non-empty alias.
		qccInfo.setHasTable(StringUtils.isNotEmpty(headType.getAlias()));
		return qccInfo;
	}
	
	/**
	 * Returns a map with the keys header, entry, result, allresult and success. It fails before
	 * building anything if the termination-sign list is empty or contains an empty field.
	 */
	public static Map<String, Object> getHeaderAndEntryKeysWithFlag(QuoteStrategeColl quoteStrategeColl, PriceEntityKeyInfo qccInfo) {
		Map<String,Object> map = new HashMap<String,Object>(3);
		List<String> dimensions = quoteStrategeColl.mergeDimension();
		//取价维度按照表头和表体分别获取
		List<String> entryProperties = new ArrayList<String>();
		List<String> headerProperties = new ArrayList<String>();
		//取价终止字段
		List<String> terminationSignList = quoteStrategeColl.mergeTerminateSign();
		List<String> allResultFieldList = new ArrayList<String>();
		quoteStrategeColl.mergeQuoteResult(allResultFieldList);
		//判断取价终止字段有没有被删除
		boolean isResultFieldDelete = false;
		if(terminationSignList.size() == 0) {
			isResultFieldDelete = true;
		} else {
			for(String field : terminationSignList) {
				if(StringUtils.isEmpty(field)) {
					isResultFieldDelete = true;
					break;
				}
			}
		}
		if(isResultFieldDelete) {
			String message = ResManager.loadKDString("当前取价策略中的取价终止字段在取价方案或者计算策略中已经被删除。",
					"QuoteHelper_4", "mpscmm-msbd-pricemodel", new Object[0]);
			throw new KDBizException(message);
		}
		//如果分录数为0
		if(qccInfo.getEntryCount() == 0) {
			headerProperties.add(qccInfo.getHeadIDField());
			headerProperties.addAll(dimensions);
			map.put("header",headerProperties);
			map.put("entry",entryProperties);
		} else {
			headerProperties.add(qccInfo.getHeadIDField());
			//默认分录都属于一个entryname
			entryProperties.addAll(qccInfo.getEntryIDField());
			for (int i=0; i<dimensions.size(); i++) {
				String dimension = dimensions.get(i);
				if(StringUtils.isNotEmpty(dimension)) {
					if (dimensions.get(i).contains(qccInfo.getEntryName())) {
						entryProperties.add(dimension);
					} else {
						headerProperties.add(dimension);
					}
				}
			}
			map.put("header",headerProperties);
			map.put("entry",entryProperties);
		}
		//取价终止字段
		map.put("result", terminationSignList);
		//全部取价结果字段
		map.put("allresult", allResultFieldList);
		// success is always TRUE on return, because every failure path throws.
		map.put("success", Boolean.TRUE);
		return map;
	}
	
	
	/**
	 * For a price source entity, picks the bill-number key: "number" for base data and "billno"
	 * for bills, used only when that field exists and has a non-empty alias; otherwise null. Any
	 * entity whose name appears as a substring of the comma-joined result fields sets the entry id
	 * and seq and raises the count. There is no limit of one here, so a later matching entity
	 * overwrites an earlier one.
	 */
	public static PriceSourceKeyInfo getQuoteSrcCommonConst(String entityType, QuoteSchemeInfo quoteSchemeInfo) {
		MainEntityType headType = EntityMetadataCache.getDataEntityType(entityType);
		Map<String, EntityType> entryTypeMap = headType.getAllEntities();
		List<String> results = quoteSchemeInfo.getQuoteSourceResult();
		String allStr = String.join(",", results);
		PriceSourceKeyInfo qccInfo = new PriceSourceKeyInfo();
		if (headType instanceof BasedataEntityType) {
			if (headType.getAllFields().containsKey("number")) {
				if (StringUtils.isNotEmpty(headType.getAllFields().get("number").getAlias())) {
					qccInfo.setBILLNO("number");
				} else {
					qccInfo.setBILLNO(null);
				}
			} else {
				qccInfo.setBILLNO(null);
			}
		} else if (headType instanceof BillEntityType) {
			if (headType.getAllFields().containsKey("billno")) {
				if (StringUtils.isNotEmpty(headType.getAllFields().get("billno").getAlias())) {
					qccInfo.setBILLNO("billno");
				} else {
					qccInfo.setBILLNO(null);
				}
			} else {
				qccInfo.setBILLNO(null);
			}
		} else {
			qccInfo.setBILLNO(null);
		}
		
		List<String> entryNames = new ArrayList<String>();
		entryTypeMap.forEach((k, v) -> {
			if (allStr.contains(v.getName())) {
				qccInfo.setBILLENTRY_ID(new StringBuilder(v.getName()).append(".")
						.append("id").toString());
				qccInfo.setBILLENTRY_SEQ(new StringBuilder(v.getName()).append(".").append("seq")
						.toString());
				qccInfo.setEntryCount(qccInfo.getEntryCount() + 1);
				qccInfo.setEntryName(v.getName());
			}
			entryNames.add(v.getName());
		});
		return qccInfo;
	}

	/**
	 * 构建获取价格实体数据信息
	 * @param entryMapList 分录Map列表
	 * @param entityType 单据类型
	 * @param quoteStrategeColl 取价策略集合
	 * @param qccInfo 取价单据字段信息
	 * @return DataSet
	 */
	public static DataSet buildQuoteDataSetByMap(List<Map<String, Object>> entryMapList, String entityType, QuoteStrategeColl quoteStrategeColl, PriceEntityKeyInfo qccInfo) {
		// A null or empty entry list is rejected before any dimension merging.
		if(entryMapList == null || entryMapList.size() == 0) {
			String message = ResManager.loadKDString("未向取价服务接口传递取价单据信息。", "QuoteHelper_5", "mpscmm-msbd-pricemodel", new Object[0]);
			throw new KDBizException(message);
		}
		List<String> dimensions = quoteStrategeColl.mergeDimension();
		List<String> alias = quoteStrategeColl.mergeAlias();
		// Dimensions and aliases come from the strategy collection, so the data set columns follow
		// the same merged order used elsewhere.
		return DataSetHelper.toDataSetByMap(entryMapList, entityType, dimensions, alias,qccInfo);
	}
	
	public static DataSet buildQuoteDataSet(DynamicObject[] bills, String entityType, QuoteStrategeColl quoteStrategeColl, PriceEntityKeyInfo qccInfo) {
		// Empty typed arrays let toArray return String[] of the right length.
		String[] dimensions = new String[0];
		String [] alias = new String[0];
		dimensions = quoteStrategeColl.mergeDimension().toArray(dimensions);
		alias = quoteStrategeColl.mergeAlias().toArray(alias);
		return DataSetHelper.toDataSet(bills, entityType, dimensions, alias,qccInfo);
	}
	
	/**
	 * Appends the id fields to the dimensions and the left-id fields to the aliases so the two
	 * lists line up by index. Each select item becomes "field alias"; for example "material" with
	 * "matalias" gives "material matalias". An alias list shorter than the dimension list makes
	 * get throw IndexOutOfBoundsException. Rows are restricted to ids and ordered by id.
	 */
	public static DataSet buildQuoteDataSetByIDs(Long[] ids, String entityType, QuoteStrategeColl quoteStrategeColl, PriceEntityKeyInfo qccInfo) {
		List<String> dimensions = quoteStrategeColl.mergeDimension();
		List<String> alias = quoteStrategeColl.mergeAlias();
		qccInfo.getIDFIELDS().forEach(f -> dimensions.add(f));
		qccInfo.getLEFTIDFIELDS().forEach(f -> alias.add(f));
		for (int i = 0; i < dimensions.size(); i++) {
			dimensions.set(i, new StringBuffer(dimensions.get(i)).append(new StringBuffer(" ")).append(new StringBuffer(alias.get(i))).toString());
		}
		DataSet result = QueryServiceHelper.queryDataSet("QuoteHelper", entityType, String.join(",",dimensions), new QFilter[] {new QFilter("id", "in", ids) }, "id");
		return result;
	}

	/**
	 * 判断取价结果中是否包含表头字段
	 * @param results 取价结果字段
	 * @param entryNames 分录名称
	 * @return true：存在不属于任何分录的取价结果字段
	 */
	private static boolean hasHeadPriceField(List<String> results, List<String> entryNames) {
		// Counts result fields that contain at least one entry name; the break stops a field being
		// counted twice. For example, results ["billentry.price","totalamount"] with entries
		// ["billentry"] give 1, not 2, so the method returns true. Empty results give 0 = 0, so it
		// returns false.
		int countEntryPrice = 0;
		for (String resultField : results) {
			for (String entryName : entryNames) {
				if (resultField.contains(entryName)) {
					countEntryPrice++;
					break;
				}
			}
		}
		if (countEntryPrice != results.size()) {
			return true;
		}
		return false;
	}

	/**
	 * 获取有效的取价方案
	 * @param schemePKs 取价方案ID
	 * @param isAllActive 是否只获取已审核且启用的方案
	 * @return Map<Object, DynamicObject> 
	 */
	public static Map<Object, DynamicObject> getActiveSchemeInfo(List<Long> schemePKs, boolean isAllActive) {
		// Selector joins the scheme header, entry, R-entry and sort-entry field lists, so the
		// loaded schemes carry every collection applyScheme reads.
		StringBuilder props = new StringBuilder(String.join(",",QuoteSchemeConst.getSelectorList()));
		StringBuilder entryProps = new StringBuilder(String.join(",",QuoteSchemeEntryConst.getSelectorList()));
		StringBuilder entryRProps = new StringBuilder(String.join(",",QuoteSchemeREntryConst.getSelectorList()));
		StringBuilder sortEntryProps = new StringBuilder(String.join(",",QuoteSchemeSortEntryConst.getSelectorList()));
		String selector = props.append(',').append(entryProps).append(',').append(entryRProps).append(',').append(sortEntryProps).toString();
		//isAllActive 时只获取生效的取价方案
		QFilter schemeIDFilter = new QFilter("id", "in", schemePKs);
		// With isAllActive, only status "C" and enable "1" are returned; otherwise just the id
		// filter applies and inactive schemes come back too. Callers look up results by primary
		// key and treat a missing key as inactive.
		if (isAllActive) {
			QFilter schemeStatusFilter = new QFilter("status", "=", "C");
			QFilter schemeEnableFilter = new QFilter("enable", "=", "1");
			Map<Object, DynamicObject> schemeMap = BusinessDataServiceHelper.loadFromCache("plat_quotescheme", selector, new QFilter[] {schemeStatusFilter, schemeEnableFilter, schemeIDFilter});
			return schemeMap;
		} else {
			Map<Object, DynamicObject> schemeMap = BusinessDataServiceHelper.loadFromCache("plat_quotescheme", selector, new QFilter[] {schemeIDFilter});
			return schemeMap;
		}
	}

	/**
	 * 获取有效的计算策略
	 * @param strategyPKs 计算策略ID
	 * @return Map<Object, DynamicObject> 
	 */
	public static Map<Object, DynamicObject> getActiveCalcstrategyInfo(List<Object> strategyPKs) {
		// Selector joins the header, group-entry and formula-entry field lists.
		StringBuilder props = new StringBuilder(String.join(",",PriceCalStrategyConst.getSelectorList()));
		StringBuilder entryProps = new StringBuilder(String.join(",",PriceCalStrategyConst.getGroupSelectorList()));
		StringBuilder formulaEntryProps = new StringBuilder(String.join(",",PriceCalStrategyConst.getFormulaSelectorList()));
		String selector = props.append(',').append(entryProps).append(',').append(formulaEntryProps).toString();
		// 加载所有有效的取价行为计算策略
		QFilter strategyStatusFilter = new QFilter("status", "=", "C");
		QFilter strategyEnableFilter = new QFilter("enable", "=", "1");
		QFilter strategyIDFilter = new QFilter("id", "in", strategyPKs);
		Map<Object, DynamicObject> calcstrategyMap = BusinessDataServiceHelper
				.loadFromCache("msbd_calculationstrategy", selector, new QFilter[] {strategyStatusFilter, strategyEnableFilter, strategyIDFilter });
		// 剔除未审核或未启用的取价方案组
		calcstrategyMap.forEach((k, v) -> {
			DynamicObjectCollection groupEntrys = v.getDynamicObjectCollection("factor");
			for (int i = groupEntrys.size() - 1; i >= 0; i--) {
				DynamicObject quoteSchemeGroup = (DynamicObject) groupEntrys.get(i).getDynamicObject("quoteschemegroup");
				String status = quoteSchemeGroup.getString("status");
				boolean enable = quoteSchemeGroup.getBoolean("enable");
				if (!(StatusEnum.AUDIT.getValue().equals(status) && enable)) {
					groupEntrys.remove(i);
					continue;
				}
			}
		});
		return calcstrategyMap;
	}
	
	/**
	 * Loads one active calculation strategy by primary key, without formula fields, and returns
	 * null when none matches. A factor row is kept only when its group is enabled, audited, has
	 * mulprice CANT_MANUAL and uses price source SCHEME or BILLFIELD.
	 */
	public static DynamicObject getSimpleCalcstrategyInfo(Object strategyPK) {
		StringBuilder props = new StringBuilder(String.join(",",PriceCalStrategyConst.getSelectorList()));
		StringBuilder entryProps = new StringBuilder(String.join(",",PriceCalStrategyConst.getGroupSelectorList()));
		String selector = props.append(',').append(entryProps).toString();
		// 加载所有有效的取价行为计算策略
		QFilter strategyStatusFilter = new QFilter("status", "=", "C");
		QFilter strategyEnableFilter = new QFilter("enable", "=", "1");
		QFilter strategyIDFilter = new QFilter("id", "=", strategyPK);
		DynamicObject calcstrategy = BusinessDataServiceHelper
				.loadSingleFromCache("msbd_calculationstrategy", selector, new QFilter[] {strategyStatusFilter, strategyEnableFilter, strategyIDFilter });
		// 剔除无效的取价方案组, 对于取价行为加载的方案组, 不支持人工改价, 必须是方案或者取价字段取价
		if(calcstrategy != null) {
			DynamicObjectCollection groupEntrys = calcstrategy.getDynamicObjectCollection("factor");
			for (int i = groupEntrys.size() - 1; i >= 0; i--) {
				DynamicObject quoteSchemeGroup = (DynamicObject) groupEntrys.get(i).getDynamicObject("quoteschemegroup");
				String status = quoteSchemeGroup.getString("status");
				boolean enable = quoteSchemeGroup.getBoolean("enable");
				String mulPrice = quoteSchemeGroup.getString("mulprice");
				String priceSource = quoteSchemeGroup.getString("pricesource");
				if (!(enable && StatusEnum.AUDIT.getValue().equals(status) && MulPriceEnum.CANT_MANUAL.getValue().equals(mulPrice) 
						&& (PriceSourceEnum.SCHEME.getValue().equals(priceSource) 
								|| PriceSourceEnum.BILLFIELD.getValue().equals(priceSource)))) {
					groupEntrys.remove(i);
					continue;
				}
			}
		}
		
		return calcstrategy;
	}
	
	/**
	 * Loads only the entry fields of the given scheme groups, filtered by status "C" and enable
	 * "1", keyed by primary key.
	 */
	public static Map<Object, DynamicObject> getActiveGroupInfo(Set<Long> groupPKs) {
		StringBuilder entryProps = new StringBuilder(String.join(",",PriceSchemeGroupConst.getEntrySelectorList()));
		String selector = entryProps.toString();
		QFilter groupStatusFilter = new QFilter("status", "=", "C");
		QFilter groupEnableFilter = new QFilter("enable", "=", "1");
		QFilter groupIDFilter = new QFilter("id", "in", groupPKs);
		Map<Object, DynamicObject> groupMap = BusinessDataServiceHelper.loadFromCache("msbd_quoteschemegroup", selector, 
				new QFilter[] {groupStatusFilter, groupEnableFilter, groupIDFilter});
		return groupMap;
	}

	// 设置取价单据F7的过滤条件
	public static void registerQuoteBill(BeforeF7SelectEvent e, String appID,boolean isQuotelog) {
		// appID "pmp" or "pm" limits schemes to use "pur", and "pms" or "sm" to use "sal"; any
		// other or empty appID keeps every scheme.
		QFilter useFilter = QFilter.of("1=1");
		if (StringUtils.isNotEmpty(appID)) {
			if (("pmp").equals(appID) || ("pm").equals(appID)) {
				useFilter = new QFilter("use", "=", "pur");
			} else if (("pms").equals(appID) || ("sm").equals(appID)) {
				useFilter = new QFilter("use", "=", "sal");
			}
		}
		
		DynamicObjectCollection schemes = QueryServiceHelper.query("plat_quotescheme", "quoteentity", new QFilter[] {useFilter});
		Set<String> quoteBills = new HashSet<>();
		for (DynamicObject scheme : schemes) {
			String quoteBill = scheme.getString("quoteentity");
			if (StringUtils.isNotEmpty(quoteBill)) {
				// A metadata lookup that throws skips that bill. Outside the quote log, only bills
				// whose entity has a non-empty alias are kept; in the quote log, every bill except
				// msbd_pricetax_expenses is kept.
				try {
					MainEntityType headType = EntityMetadataCache.getDataEntityType(quoteBill);
					if (!isQuotelog) {
						if (StringUtils.isNotEmpty(headType.getAlias())) {
							quoteBills.add(quoteBill);
						}
					}else {
						if(!("msbd_pricetax_expenses").equals(quoteBill)) quoteBills.add(quoteBill);
					}
				} catch (Exception ex) {
					continue;
				}
				
			}
		}
		if(isQuotelog) {
			// For the quote log, bills named in any strategy's conditions are added too; the load
			// has no filter, so strategies of every status and organization count.
			DynamicObject[] strategys = BusinessDataServiceHelper.load("plat_quotestrategy", "quotebill", new QFilter[] {});
			for (DynamicObject strategy : strategys) {
				DynamicObjectCollection conditons = strategy.getDynamicObjectCollection("conditionentryentity");
				for (DynamicObject conditon : conditons) {
					DynamicObject quoteEntity = conditon.getDynamicObject("quotebill");
					if (quoteEntity != null) {
						quoteBills.add(quoteEntity.getString("number"));
					}
				}
			}
		}
	
		// With no collected bill the F7 list is left unfiltered. Otherwise the first existing list
		// filter is ORed with the number filter and set as the list filter, so rows matching
		// either are shown.
		if (quoteBills.size() > 0) {
			QFilter addFilter = new QFilter("number", "in", quoteBills);
			ListShowParameter listParameter = (ListShowParameter) e.getFormShowParameter();
			List<QFilter> filters = listParameter.getListFilterParameter().getQFilters();
			if (filters.size() > 0) {
				listParameter.getListFilterParameter().setFilter(listParameter.getListFilterParameter().getQFilters().get(0).or(addFilter));
			} else {
				listParameter.getListFilterParameter().setFilter(addFilter);
			}
		}
	}
	
	/**
	 * && binds tighter than ||, so the null check guards only the msbd_pricetax_expenses test.
	 * isnewmode true makes a scheme dimension-mode whatever its quote entity.
	 */
	public static boolean isDimensionMode(DynamicObject quoteScheme) {
		if (quoteScheme.getDynamicObject("quoteentity") != null 
				&& "msbd_pricetax_expenses".equals(quoteScheme.getDynamicObject("quoteentity").getString("id")) 
				|| Boolean.TRUE.equals(quoteScheme.getBoolean("isnewmode"))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Calculation strategies have no new-mode flag check; only a quote entity of
	 * msbd_pricetax_expenses counts.
	 */
	private static boolean isDimensionMode4calStrategy(DynamicObject calStrategy) {
		if (calStrategy.getDynamicObject("quoteentity") != null 
				&& "msbd_pricetax_expenses".equals(calStrategy.getDynamicObject("quoteentity").getString("id"))) {
			return true;
		}
		return false;
	}
	
	// 通用映射
	public static Map<String, Map<String, String>> buildBillMapping(Set<String> mustMappingBills) {
		QFilter mappingTargetFilter = new QFilter("targetobj", "=", "msbd_pricetax_expenses");
		QFilter mappingSourceFilter = new QFilter("sourcebill", "in", mustMappingBills);
		QFilter mappingEnableFilter = new QFilter("isenable", "=", Boolean.TRUE);
		// 1. 选择可用的映射策略
		List<String> mappingSelector = new ArrayList<String>();
		mappingSelector.add("targetobj");
		mappingSelector.add("sourcebill");
		mappingSelector.add("targetobjcol");
		mappingSelector.add("sourcebillcol");
		mappingSelector.add("formula_tag");
		Map<Object, DynamicObject> mappingInfos = BusinessDataServiceHelper.loadFromCache("sbs_billfieldmapping", 
				String.join(",", mappingSelector), 
				new QFilter[] {mappingTargetFilter, mappingSourceFilter, mappingEnableFilter});
		Map<String, Map<String, String>> billMapping = new HashMap<>();
		mappingInfos.forEach((k,v) -> {
			DynamicObject sourceBill = v.getDynamicObject("sourcebill");
			if (sourceBill != null) {
				String sourceBillType = sourceBill.getString("id");
				// 单据名称
				MainEntityType quoteBillType = EntityMetadataCache.getDataEntityType(sourceBillType);
				// A second enabled mapping for the same source bill would make the field mapping
				// ambiguous, so it is rejected.
				if (billMapping.containsKey(sourceBillType)) {
					String message = String.format(ResManager.loadKDString("存在多个%1$s与价格模型的通用映射配置。", "QuoteHelper_6",
							"mpscmm-msbd-pricemodel", new Object[0]), quoteBillType.getDisplayName());
					throw new KDBizException(message);
				}
				Map<String, String> fieldMapping = new HashMap<>();
				billMapping.put(sourceBillType, fieldMapping);
				// 字段映射分录
				DynamicObjectCollection mappingEntry = v.getDynamicObjectCollection("colsmap");
				for (DynamicObject mappingInfo : mappingEntry) {
					String targetobjcol = mappingInfo.getString("targetobjcol");
					String sourcebillcol = mappingInfo.getString("sourcebillcol");
					String formula = mappingInfo.getString("formula_tag");
					if (StringUtils.isNotEmpty(targetobjcol)) {
						if (StringUtils.isNotEmpty(sourcebillcol)) {
							fieldMapping.put(targetobjcol, sourcebillcol);
						} else if (StringUtils.isNotEmpty(formula)) {
							try {
								Map<String, Object> parameters = SerializationUtils.fromJsonString(formula, Map.class);
								if (parameters.get("expression") != null 
										&& parameters.get("expression") instanceof String) {
									fieldMapping.put(targetobjcol, (String) parameters.get("expression"));
								}
							} catch (Exception e) {
								String message = String.format(ResManager.loadKDString("%1$s与价格模型字段标识“%2$s”的通用映射配置有误。", "QuoteHelper_8",
										"mpscmm-msbd-pricemodel", new Object[0]), quoteBillType.getDisplayName(), targetobjcol);
								throw new KDBizException(message);
							}
						}
					}
				}
			}
		});
		// Runs after all mappings are read, so it fails only when no enabled mapping exists for a
		// requested bill.
		mustMappingBills.forEach(bill -> {
			if (!billMapping.containsKey(bill)) {
				// 单据名称
				MainEntityType quoteBillType = EntityMetadataCache.getDataEntityType(bill);
				String message = String.format(ResManager.loadKDString("未维护%1$s与价格模型的通用映射配置。", "QuoteHelper_7",
						"mpscmm-msbd-pricemodel", new Object[0]), quoteBillType.getDisplayName());
				throw new KDBizException(message);
			}
		});
		return billMapping;
	}
	
}
