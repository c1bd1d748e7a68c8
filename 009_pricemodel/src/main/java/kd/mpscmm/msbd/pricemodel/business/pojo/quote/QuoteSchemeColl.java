/*
 * Collects the schemes applied under one quote strategy and merges what they need into shared
 * lists. applyScheme stores each scheme record, builds its QuoteSchemeInfo and indexes it by the
 * scheme key plus the sequence. Each merge method then walks the infos in apply order, appends
 * values missing from the caller's list, and returns that same list.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteOtherHelper;
import kd.mpscmm.msbd.pricemodel.common.consts.PriceConst;

public class QuoteSchemeColl {

	private DynamicObject quoteStratege;

	/**
	 * Raw scheme records in apply order; a scheme applied at two sequences appears twice.
	 */
	protected List<DynamicObject> quoteSchemes = new ArrayList<>();

	/**
	 * A repeated key overwrites the earlier map entry, while quoteSchemeInfos keeps both infos.
	 */
	protected Map<String, QuoteSchemeInfo> mapping = new HashMap<>();

	protected List<QuoteSchemeInfo> quoteSchemeInfos = new ArrayList<>();

	public QuoteSchemeColl(DynamicObject quoteStratege) {
		this.quoteStratege = quoteStratege;
	}

	public void applyScheme(DynamicObject quoteScheme, QuoteStrategySeqInfo quoteStrategySeqInfo) {
		// 缓存
		quoteSchemes.add(quoteScheme);
		QuoteSchemeInfo quoteSchemeInfo = new QuoteSchemeInfo();
		mapping.put(QuoteOtherHelper.generateSchemeKey(quoteScheme.getPkValue(), quoteStrategySeqInfo.getSeq()),
				quoteSchemeInfo.generateSchemeInfo(quoteScheme, quoteStrategySeqInfo));
		quoteSchemeInfos.add(quoteSchemeInfo);
	}

	/**
	 * For each scheme, in order, this adds declared dimensions, then configured dimensions, then
	 * every field found by walking its precondition filters. An existing list of ["qty"] plus a
	 * scheme declaring ["qty", "material"] yields ["qty", "material"].
	 */
	public List<String> mergeDimension(List<String> dimensionSet) {
		quoteSchemeInfos.forEach(q -> {
			q.getQuoteDimensions().forEach(d -> {
				if (!dimensionSet.contains(d)) {
					dimensionSet.add(d);
				}
			});
			q.getConfigureDimension().forEach(d -> {
				if (!dimensionSet.contains(d)) {
					dimensionSet.add(d);
				}
			});
			q.getQuotePreFilters().forEach(f -> {
				generateDimension(dimensionSet, f);
			});
		});
		return dimensionSet;
	}

	/**
	 * Same walk as mergeDimension, but collects alias names; filter fields are turned into aliases
	 * by generateAlias.
	 */
	public List<String> mergeAlias(List<String> aliasSet) {
		quoteSchemeInfos.forEach(q -> {
			q.getQuoteAlias().forEach(d -> {
				if (!aliasSet.contains(d)) {
					aliasSet.add(d);
				}
			});
			q.getConfigureAlias().forEach(d -> {
				if (!aliasSet.contains(d)) {
					aliasSet.add(d);
				}
			});
			q.getQuotePreFilters().forEach(f -> {
				generateAlias(aliasSet, f);
			});
		});
		return aliasSet;
	}

	/**
	 * A scheme with a null terminationSignX contributes null once, since contains() matches null
	 * like any other value.
	 */
	public List<String> mergeTerminateSign(List<String> terminateSignSet) {
		// 终止标识收集
		quoteSchemeInfos.forEach(qs -> {
			String terminationSign = qs.getTerminationSignX();
			if (!terminateSignSet.contains(terminationSign)) {
				terminateSignSet.add(terminationSign);
			}
		});
		return terminateSignSet;
	}

	/**
	 * "schemegroupprice" is never added, even when a scheme lists it among its results.
	 */
	public List<String> mergeQuoteResult(List<String> quoteResultSet) {
		quoteSchemeInfos.forEach(q -> {
			q.getQuoteResults().forEach(d -> {
				if (!quoteResultSet.contains(d)) {
					if (!"schemegroupprice".equals(d)) {
						quoteResultSet.add(d);
					}
				}
			});
		});
		return quoteResultSet;
	}

	public List<String> mergeQuoteResultAlias(List<String> quoteResultAliasSet) {
		quoteSchemeInfos.forEach(q -> {
			q.getQuoteResultsAlias().forEach(d -> {
				if (!quoteResultAliasSet.contains(d)) {
					// Skips the alias form of "schemegroupprice" as produced by
					// PriceHelper.getLeftName, mirroring the exclusion in mergeQuoteResult.
					if (!PriceHelper.getLeftName("schemegroupprice").equals(d)) {
						quoteResultAliasSet.add(d);
					}
				}
			});
		});
		return quoteResultAliasSet;
	}

	public List<DynamicObject> getQuoteSchemes() {
		return quoteSchemes;
	}

	/**
	 * Looks a scheme up by the key built in applyScheme from the scheme's primary key and
	 * sequence; it returns null for an unknown key.
	 */
	public QuoteSchemeInfo getQuoteSchemes(String qsID) {
		return mapping.get(qsID);
	}

	
	public DynamicObject getQuoteStratege() {
		return quoteStratege;
	}

	
	public void setQuoteStratege(DynamicObject quoteStratege) {
		this.quoteStratege = quoteStratege;
	}

	public List<QuoteSchemeInfo> getQuoteSchemeInfos() {
		return quoteSchemeInfos;
	}

	/**
	 * Adds the filter's property, and also its value when isExpressValue() is true, then recurses
	 * into every nested filter from getNests(false). A filter on "material.group" with a nested
	 * filter on "qty" adds both names.
	 */
	private void generateDimension(List<String> dimensionSet, QFilter f) {
		if (!dimensionSet.contains(f.getProperty())) {
			dimensionSet.add(f.getProperty());
		}
		if (f.isExpressValue()) {
			if (!dimensionSet.contains(f.getValue())) {
				dimensionSet.add(f.getValue().toString());
			}
		}
		List<QFilter.QFilterNest> listFilterNest = f.getNests(false);
		for (QFilter.QFilterNest nest : listFilterNest) {
			QFilter nestFilter = nest.getFilter();
			generateDimension(dimensionSet, nestFilter);
		}
	}

	/**
	 * Builds each alias as PriceConst.LEFT plus the field path with every dot replaced by "__", so
	 * "material.group" becomes LEFT + "material__group". The "\\." regex matches only a literal
	 * dot; an unescaped dot would match any character.
	 */
	private void generateAlias(List<String> aliasSet, QFilter f) {
		String alias = new StringBuffer(PriceConst.LEFT)
				.append(new StringBuffer(f.getProperty().replaceAll("\\.", "__"))).toString();
		if (!aliasSet.contains(alias)) {
			aliasSet.add(alias);
		}
		if (f.isExpressValue()) {
			String valueAlias = new StringBuffer(
					PriceConst.LEFT + new StringBuffer(f.getValue().toString().replaceAll("\\.", "__"))).toString();
			if (!aliasSet.contains(valueAlias)) {
				aliasSet.add(valueAlias);
			}
		}
		// Recursion follows the same nesting as generateDimension, so both walks visit the same
		// filters.
		List<QFilter.QFilterNest> listFilterNest = f.getNests(false);
		for (QFilter.QFilterNest nest : listFilterNest) {
			QFilter nestFilter = nest.getFilter();
			generateAlias(aliasSet, nestFilter);
		}
	}

}
