/*
 * Collects, for one quote type, the quote strategies that apply and, keyed by strategy primary
 * key, their quote conditions, scheme collections and calculation collections. The merge methods
 * walk these three maps and gather lists of field dimensions, aliases, termination signs, quote
 * results and result aliases, reading condition filters recursively through nested QFilter trees.
 * The class has no add methods; callers fill the maps through the getters, so the maps must be
 * populated before any merge call. The quote type is used as the entity number for a metadata
 * lookup when result aliases are split into head and entry fields.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteOtherHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcColl;
import kd.mpscmm.msbd.pricemodel.common.consts.PriceConst;

/**
 * <p>
 * 报价策略运营集合
 * 
 * <p>
 * 存储运营需要的信息
 *
 */
public class QuoteStrategeColl {

	/**
	 * 适用当前业务类型的报价策略
	 */
	private List<DynamicObject> quoteStrateges = new ArrayList<>();
	
	/**
	 * 存储报价条件与报价策略映射关系
	 */
	private Map<Object, List<QuoteConditonInfo>> mapping = new HashMap<>();
	
	/**
	 * 存储方案信息与报价策略的映射关系
	 */
	private Map<Object, QuoteSchemeColl> schemeCollMapping = new HashMap<>();
	
	/**
	 * 存储公式信息与报价策略的映射关系
	 */
	private Map<Object, QuoteCalcColl> calcCollMapping = new HashMap<>();
	
	/**
	 * 当前报价类型
	 */
	private String quoteType;

	/**
	 * quoteType is later passed to EntityMetadataCache as an entity number in
	 * divideHeadAndEntryResultsAlias, so it should name an entity known to the metadata cache.
	 */
	public QuoteStrategeColl(String quoteType) {
		super();
		this.quoteType = quoteType;
	}

	/**
	 * 获取所有关联的供报价SQL合并使用的维度
	 * 
	 * @return: java.util.List<java.lang.String>
	 */
	public List<String> mergeDimension() {

		// 返回维度
		List<String> dimensionSet = new ArrayList<String>();

		// 报价条件维度
		mapping.forEach((k, v) -> v.forEach(s -> generateDimension(dimensionSet, s.getQs_preFilter())));

		// 方案维度
		schemeCollMapping.forEach((k, v) -> v.mergeDimension(dimensionSet));

		// 公式维度
		calcCollMapping.forEach((k, v) -> v.mergeDimension(dimensionSet));

		// Condition and formula filters add a name only when it is not already present. Because
		// the maps are HashMaps, the order across strategies is not fixed.
		return dimensionSet;

	}

	/**
	 * 获取所有变量的别名
	 * 
	 * @return: java.util.List<java.lang.String>
	 */
	public List<String> mergeAlias() {

		List<String> aliasSet = new ArrayList<String>();

		// 报价条件维度
		mapping.forEach((k, v) -> v.forEach(s -> generateAlias(aliasSet, s.getQs_preFilter())));

		// 方案维度
		schemeCollMapping.forEach((k, v) -> v.mergeAlias(aliasSet));

		// 公式维度
		calcCollMapping.forEach((k, v) -> v.mergeAlias(aliasSet));

		// Conditions, then schemes, then formulas append to the same list, so an alias found
		// earlier in that order is not added again by the condition or formula side.
		return aliasSet;

	}

	/**
	 * Termination signs come only from schemes and formulas; the quote conditions in mapping
	 * contribute none.
	 */
	public List<String> mergeTerminateSign() {
		List<String> terminateSignSet = new ArrayList<>();
		schemeCollMapping.forEach((k, v) -> v.mergeTerminateSign(terminateSignSet));
		calcCollMapping.forEach((k, v) -> v.mergeTerminateSign(terminateSignSet));
		return terminateSignSet;
	}

	/**
	 * Appends into the caller's list and returns that same list, so values already in it are kept
	 * and are not added again by the formula side.
	 */
	public List<String> mergeQuoteResult(List<String> quoteResultSet) {
		schemeCollMapping.forEach((k, v) -> v.mergeQuoteResult(quoteResultSet));
		calcCollMapping.forEach((k, v) -> v.mergeQuoteResult(quoteResultSet));
		return quoteResultSet;
	}

	public List<String> mergeQuoteResultAlias(List<String> quoteResultAliasSet) {
		schemeCollMapping.forEach((k, v) -> v.mergeQuoteResultAlias(quoteResultAliasSet));
		calcCollMapping.forEach((k, v) -> v.mergeQuoteResultAlias(quoteResultAliasSet));
		return quoteResultAliasSet;
	}

	/**
	 * 分离表头字段和分录字段
	 * @return java.util.List[]，[0] 为表头字段别名，[1] 为分录字段别名
	 */
	public List[] divideHeadAndEntryResultsAlias() {
		// Aliases are collected fresh on each call, so the split reflects the maps' current
		// contents.
		List<String> quoteResultAliasSet = new ArrayList<String>();
		mergeQuoteResultAlias(quoteResultAliasSet);
		//获取所有分录名称
		MainEntityType headType = EntityMetadataCache.getDataEntityType(quoteType);
		Map<String, EntityType> entryTypeMap = headType.getAllEntities();
		List<String> entryNames = new ArrayList<>();
		entryTypeMap.forEach((k,v)->entryNames.add(v.getName()));
		List<String> headResult = new ArrayList<>();
		List<String> entryResult = new ArrayList<>();
		// Each alias goes to exactly one side: entry when the helper matches it against the entity
		// names, head otherwise. An empty alias list yields two empty lists.
		quoteResultAliasSet.forEach(alias -> {
			boolean check = QuoteOtherHelper.isEntryPriceField(alias, entryNames);
			if (check){
				entryResult.add(alias);
				return;
			}
			headResult.add(alias);
		});
		List<String>[] result = new List[2];
		result[0] = headResult;
		result[1] = entryResult;
		return result;
	}

	/**
	 * Adds the filter's property unless it is the literal "1", adds the text of the value when the
	 * value is an expression, then recurses into nested filters so fields inside nested conditions
	 * are collected too.
	 */
	private void generateDimension(List<String> dimensionSet, QFilter f) {
		if (!"1".equals(f.getProperty()) && !dimensionSet.contains(f.getProperty())) {
			dimensionSet.add(f.getProperty());
		}
		if (f.isExpressValue() && !dimensionSet.contains(f.getValue())) {
			dimensionSet.add(f.getValue().toString());
		}
		// 递归处理嵌套条件
		List<QFilter.QFilterNest> listFilterNest = f.getNests(false);

		for (QFilter.QFilterNest nest : listFilterNest) {
			QFilter nestFilter = nest.getFilter();
			generateDimension(dimensionSet, nestFilter);
		}
	}

	/**
	 * An alias is PriceConst.LEFT followed by the field path with every dot replaced by two
	 * underscores. For example, material.group becomes PriceConst.LEFT + "material__group".
	 * Expression values follow the same rule, and each alias is added only once.
	 */
	private void generateAlias(List<String> aliasSet, QFilter f) {
		if (!"1".equals(f.getProperty())) {
			String alias = new StringBuffer(PriceConst.LEFT)
					.append(new StringBuffer(f.getProperty().replaceAll("\\.", "__"))).toString();
			if (!aliasSet.contains(alias)) {
				aliasSet.add(alias);
			}
		}

		if (f.isExpressValue()) {
			String valueAlias = new StringBuffer(PriceConst.LEFT)
					.append(new StringBuffer(f.getValue().toString().replaceAll("\\.", "__"))).toString();
			if (!aliasSet.contains(valueAlias)) {
				aliasSet.add(valueAlias);
			}
		}

		List<QFilter.QFilterNest> listFilterNest = f.getNests(false);
		for (QFilter.QFilterNest nest : listFilterNest) {
			QFilter nestFilter = nest.getFilter();
			generateAlias(aliasSet, nestFilter);
		}
	}

	/**
	 * The getters return the live collections, which is how callers fill this object; changes made
	 * through them are seen by every merge method.
	 */
	public List<DynamicObject> getQuoteStrateges() {
		return quoteStrateges;
	}

	public Map<Object, List<QuoteConditonInfo>> getMapping() {
		return mapping;
	}

	public Map<Object, QuoteSchemeColl> getSchemeCollMapping() {
		return schemeCollMapping;
	}

	public Map<Object, QuoteCalcColl> getCalcCollMapping() {
		return calcCollMapping;
	}

	/**
	 * Looks the strategy up by primary key. When none is mapped, it returns a new collection for
	 * that strategy without storing it, so a later call builds another new instance unless the
	 * caller puts this one into the scheme map.
	 */
	public QuoteSchemeColl getQuoteSchemeColl(DynamicObject quoteStratege) {
		Object quoteStrategePk = quoteStratege.getPkValue();
		QuoteSchemeColl coll = getSchemeCollMapping().get(quoteStrategePk);
		if (coll == null) {
			return new QuoteSchemeColl(quoteStratege);
		}
		return coll;
	}

	/**
	 * Same lookup as for schemes. An unmapped strategy gets a new calculation collection that is
	 * not stored in calcCollMapping.
	 */
	public QuoteCalcColl getQuoteCalcColl(DynamicObject quoteStratege) {
		Object quoteStrategePk = quoteStratege.getPkValue();
		QuoteCalcColl coll = getCalcCollMapping().get(quoteStrategePk);
		if (coll == null) {
			return new QuoteCalcColl(quoteStratege);
		}
		return coll;
	}
}
