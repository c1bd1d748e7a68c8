/*
 * Holds a scope filter for a quote condition, seeded as "1=1" (match all) or "1!=1" (match none).
 * generateQuoteConditonInfo narrows it and returns the same object, so the two calls can be
 * chained.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;

public class QuoteConditonInfo {

	/**
	 * 适用范围
	 */
	private QFilter qs_preFilter;

	public QuoteConditonInfo(boolean match) {
		if (match) {
			qs_preFilter = QFilter.of("1=1");
		} else {

			qs_preFilter = QFilter.of("1!=1");

		}

	}

	/**
	 * The parsed tag is ANDed onto the seed, so a "1!=1" seed still matches nothing. When the
	 * helper returns null, the filter is left unchanged.
	 */
	public QuoteConditonInfo generateQuoteConditonInfo(DynamicObject conditon, String quoteType) {
		String qs_preCondition_tag = conditon.getString("qs_precondition_tag");
		FilterBuilder qs_preConditionBuilder = PriceHelper.convertFullStringToQFilter(qs_preCondition_tag, quoteType);
		if (qs_preConditionBuilder != null) {
			qs_preFilter.and(qs_preConditionBuilder.getQFilter());
		}
		return this;
	}

	public QFilter getQs_preFilter() {
		return qs_preFilter;
	}

}
