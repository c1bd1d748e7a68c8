/*
 * Gathers, for one quote strategy, the calculation strategies that apply to it, turning each into
 * a QuoteCalcInfo kept both in a list and in a map keyed by its id. After the strategies are
 * applied, load resolves the scheme-sourced groups to group and scheme records through QuoteHelper
 * and hands each usable scheme, with its ordering info, to its group. The merge methods then
 * append filter dimensions, aliases, termination signs, results and result aliases into
 * caller-owned lists, which QuoteStrategeColl combines across strategies. All applyStratege calls
 * must come before load, because load sees only the infos already in the list.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategySeqInfo;
import kd.mpscmm.msbd.pricemodel.common.consts.PriceConst;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.PriceSourceEnum;

/**
 * <p>
 *     报价计算集合
 * 
 * <p>
 * 每个报价策略包含一个
 *
 */
public class QuoteCalcColl {
	
	/**
	 * 当前报价策略
	 */
	private DynamicObject quoteStratege;

	/**
	 * 适用当前策略的报价计算策略
	 */
	private List<DynamicObject> calcStrateges = new ArrayList<>();

	/**
	 * key是策略Id
	 */
	private Map<String, QuoteCalcInfo> mapping = new HashMap<>();
	
	/**
	 * 存储返回对象
	 */
	private List<QuoteCalcInfo> quoteCalcInfos = new ArrayList<>();
	
	

	/**
	 * This strategy is passed into every QuoteCalcInfo built by applyStratege.
	 */
	public QuoteCalcColl(DynamicObject quoteStratege) {
		super();
		this.quoteStratege = quoteStratege;
	}



	/**
	 * The info is keyed by the id that generateStrategeInfo assigns. If two strategies yield the
	 * same id, the list keeps both but the map returns only the later one.
	 */
	public void applyStratege(DynamicObject calcStratege,QuoteStrategySeqInfo quoteStrategySeqInfo) {
		calcStrateges.add(calcStratege);
		QuoteCalcInfo quoteCalcInfo = new QuoteCalcInfo();
		quoteCalcInfo.generateStrategeInfo(calcStratege,quoteStrategySeqInfo,quoteStratege);
		mapping.put(quoteCalcInfo.getId(), quoteCalcInfo);
		quoteCalcInfos.add(quoteCalcInfo);
	}
	
	/**
	 * Uses two queries: first the group records for the collected group ids, then the scheme
	 * records for every scheme those groups reference.
	 */
	public void load() {
		List<Long> schemePks = new ArrayList<>(16);
		Set<Long> groupPks = new HashSet<>(16);
		Map<Object,DynamicObject> groupMap = new HashMap<>();
		quoteCalcInfos.forEach(calcInfo -> {
			List<QuoteSchemeGroupInfo> groupInfos = calcInfo.getSchemeGroupInfos();
			groupInfos.forEach(g -> {
				// Only groups whose price source is SCHEME are loaded; other groups get no schemes
				// from this method.
				if(PriceSourceEnum.SCHEME.getValue().equals(g.getPriceSource())) {
					groupPks.add(g.getId());
				}
			});
		});
		
		// With no scheme-sourced group, groupMap and schemePks both stay empty, so the scheme step
		// below is skipped.
		if(groupPks.size() > 0) {
			groupMap = QuoteHelper.getActiveGroupInfo(groupPks);
			groupMap.forEach((k,v) -> {
				DynamicObjectCollection groupEntries = v.getDynamicObjectCollection("entry");
				groupEntries.forEach(groupEntry -> {
					DynamicObject quoteScheme = groupEntry.getDynamicObject("quotescheme");
					// Entries without a scheme are ignored. schemePks is a list, so a scheme
					// shared by several entries appears in it more than once.
					if(quoteScheme!=null) {
						schemePks.add(quoteScheme.getLong("id"));
					}
				});
				
			});
		}
		
		//处理方案 
		if(schemePks.size()>0) {
			Map<Object,DynamicObject> schemeMap = QuoteHelper.getActiveSchemeInfo(schemePks,true);
			for(int i = 0 ; i < quoteCalcInfos.size(); i++) {
				List<QuoteSchemeGroupInfo> groups = quoteCalcInfos.get(i).getSchemeGroupInfos();
				for(QuoteSchemeGroupInfo group : groups) {
					// Groups that the group query did not return are skipped.
					if(groupMap.get(group.getId()) !=null) {
						DynamicObject groupOb = groupMap.get(group.getId());
						DynamicObjectCollection groupEntry = groupOb.getDynamicObjectCollection("entry");
						for(int j = 0;j<groupEntry.size();j++) {
							DynamicObject scheme = groupEntry.get(j).getDynamicObject("quotescheme");
							if(scheme != null) {
								// The entry's scheme reference is replaced by the loaded scheme
								// record. If the scheme query did not return that scheme, the
								// entry is skipped.
								scheme = schemeMap.get(scheme.getPkValue());
							}
							if(scheme != null) {
								String sourceCondition = groupEntry.get(j).getString("pricesourceprecon_tag");
								String sourceConditionDesc = groupEntry.get(j).getString("pricesourceprecondesc");
								String preCondition = groupEntry.get(j).getString("precondition_tag");
								String preConditionDesc = groupEntry.get(j).getString("qu_preconditiondesc");
								//取结果
								DynamicObjectCollection resultCollection = scheme.getDynamicObjectCollection("entryresult");
								String teminationSign = "";
								// Among result rows flagged schemegroupprice, the last one wins.
								// With flagged rows at positions 1 and 3, the sign from row 3 is
								// used. With no flagged row, the sign stays empty.
								for(DynamicObject resultEntry : resultCollection) {
									boolean price = resultEntry.getBoolean("schemegroupprice");
									if(price) {
										teminationSign = resultEntry.getString("sourcesignr");
									}
								}
								// An entry whose scheme yields no termination sign is not applied
								// to the group.
								if(StringUtils.isNotEmpty(teminationSign)) {
									// The sequence is the entry's 1-based position in the group,
									// j+1, so the third entry gets 3 even if earlier entries were
									// skipped.
									QuoteStrategySeqInfo quoteStrategySeqInfo = 
											new QuoteStrategySeqInfo(j+1, teminationSign, preCondition, preConditionDesc,
													sourceCondition, sourceConditionDesc);
									quoteStrategySeqInfo.setOrigialQuoteType(quoteCalcInfos.get(i).getQuoteType());
									group.applyScheme(scheme, quoteStrategySeqInfo);
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * For each info, adds dimensions from its scheme groups first and then from its quote
	 * pre-filters, appending into the caller's list.
	 */
	public List<String> mergeDimension(List<String> dimensionSet) {
		quoteCalcInfos.forEach(q -> {
			q.getSchemeGroupInfos().forEach(d -> d.mergeDimension(dimensionSet));
			q.getQuotePreFilters().forEach(f -> generateDimension(dimensionSet, f));
		});
		return dimensionSet;
	}
	
	public List<String> mergeAlias(List<String> aliasSet) {
		quoteCalcInfos.forEach(q -> {
			q.getSchemeGroupInfos().forEach(d -> d.mergeAlias(aliasSet));
			q.getQuotePreFilters().forEach(f -> generateAlias(aliasSet, f));
		});
		return aliasSet;
	}
	
	/**
	 * Each info contributes one sign, which is added only if it is not already in the list.
	 */
	public List<String> mergeTerminateSign(List<String> terminateSignSet) {
		quoteCalcInfos.forEach(qs -> {
			String terminationSign = qs.getTerminationSignX();
			if(!terminateSignSet.contains(terminationSign)) {
				terminateSignSet.add(terminationSign);
			}
		});
		return terminateSignSet;
	}
	
	public List<String> mergeQuoteResult(List<String> quoteResultSet) {
		quoteCalcInfos.forEach(q -> q.getQuoteResults().forEach(d -> {
			if(!quoteResultSet.contains(d)) {
				quoteResultSet.add(d);
			}
		}));
		return quoteResultSet;
	}
	
	public List<String> mergeQuoteResultAlias(List<String> quoteResultAliasSet) {
		quoteCalcInfos.forEach(q -> q.getQuoteResultsAlias().forEach(d -> {
			if(!quoteResultAliasSet.contains(d)) {
				quoteResultAliasSet.add(d);
			}
		}));
		return quoteResultAliasSet;
	}

	
	public List<DynamicObject> getCalcStrateges() {
		return calcStrateges;
	}



	/**
	 * Returns null for an id that no applyStratege call produced.
	 */
	public QuoteCalcInfo getQuoteCalcInfo(String qcID) {
		return mapping.get(qcID);
	}

	public DynamicObject getQuoteStratege() {
		return quoteStratege;
	}

	public void setQuoteStratege(DynamicObject quoteStratege) {
		this.quoteStratege = quoteStratege;
	}

	public List<QuoteCalcInfo> getQuoteCalcInfos() {
		return quoteCalcInfos;
	}
	
	/**
	 * Adds each filter's property once, adds the text of an expression value, then recurses into
	 * nested filters.
	 */
	private void generateDimension(List<String> dimensionSet,QFilter f) {
		if(!dimensionSet.contains(f.getProperty())) {
			dimensionSet.add(f.getProperty());
		}
		if(f.isExpressValue() && !dimensionSet.contains(f.getValue())) {
			dimensionSet.add(f.getValue().toString());
		}
		//递归处理嵌套条件
		List<QFilter.QFilterNest> listFilterNest = f.getNests(false);
		
		for(QFilter.QFilterNest nest : listFilterNest) {
			QFilter nestFilter = nest.getFilter();
			generateDimension(dimensionSet,nestFilter);
		}
	}

	/**
	 * An alias is PriceConst.LEFT plus the path with dots replaced by two underscores, so
	 * price.unit becomes PriceConst.LEFT + "price__unit". Expression values follow the same rule,
	 * and nested filters are handled recursively.
	 */
	private void generateAlias(List<String> aliasSet,QFilter f) {
		String alias = new StringBuffer(PriceConst.LEFT)
				.append(new StringBuffer(f.getProperty().replaceAll("\\.", "__"))).toString();
		if(!aliasSet.contains(alias)) {
			aliasSet.add(alias);
		}
		if(f.isExpressValue()) {
			String valueAlias = new StringBuffer(PriceConst.LEFT)
					.append(new StringBuffer(f.getValue().toString().replaceAll("\\.", "__"))).toString();
			if(!aliasSet.contains(valueAlias)) {
				aliasSet.add(valueAlias);
			}
		}
		List<QFilter.QFilterNest> listFilterNest = f.getNests(false);
		for(QFilter.QFilterNest nest : listFilterNest) {
			QFilter nestFilter = nest.getFilter();
			generateAlias(aliasSet,nestFilter);
		}
		
	}
	
	
}
