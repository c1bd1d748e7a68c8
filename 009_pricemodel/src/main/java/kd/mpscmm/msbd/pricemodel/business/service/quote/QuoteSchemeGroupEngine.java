/*
 * Turns the result sets of scheme-group quote policies into a flat price map and records per-row
 * decision data on a shared QuoteSchemeGroupInfo. That info object and the result-key index both
 * travel through quoteParam's other-param map, under "SCHEMEGROUP" and "KEYRELATIONGROUP".
 * buildResult writes each row's termination-field value and, for configured schemes, its feature
 * value into the group info. fillEmpty writes a null group result for every origin row.
 * suplusDataSet records feature values for rows whose termination field is null, then defers to
 * the parent engine.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteProcessInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteSchemeGroupInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteInnerLogProxy;
import kd.mpscmm.msbd.pricemodel.common.consts.PriceConst;

public class QuoteSchemeGroupEngine extends QuoteEngine {
	private static final Log log = LogFactory.getLog(QuoteSchemeGroupEngine.class);

	public QuoteSchemeGroupEngine(QuoteInnerLogProxy logProxy) {
		super(logProxy);
	}

	@Override
	protected Map<String, Object> buildResult(List<AbstractPolicy> quotePolicys, QuoteParam quoteParam,
			QuoteStrategeColl quoteStrategeColl, DynamicObject quoteStratege) {
		Map<String, Object> priceMapping = new HashMap<>();
		// With no policies the map comes back without the "success" flag, and no key relation map
		// is published.
		if (quotePolicys.size() == 0) {
			return priceMapping;
		}

		// Index 0 holds the head result aliases and index 1 holds the entry result aliases.
		List<String>[] resultFieldsAliasArray = quoteStrategeColl.divideHeadAndEntryResultsAlias();
		List<String> headAliasFields = resultFieldsAliasArray[0];
		List<String> entryAliasFields = resultFieldsAliasArray[1];

		// 增加标杆和特征值数据
		QuoteSchemeGroupInfo schemeGroupInfo = null;
		// When no group info was supplied, only the price map is built and no per-row group data
		// is recorded.
		if (quoteParam.getOtherParam().get("SCHEMEGROUP") != null) {
			schemeGroupInfo = (QuoteSchemeGroupInfo) quoteParam.getOtherParam()
					.get("SCHEMEGROUP");
		}

		// 记录每个单据行对应的结果key
		Map<String, List<String>> allResultRecord = new HashMap<>();

		// 单据行作为key，每次循环与自己结果进行拼接组装
		for (int i = 0; i < quotePolicys.size(); i++) {
			QuotePolicy quotePolicy = (QuotePolicy) quotePolicys.get(i);
			// Try-with-resources closes each policy's result set once its rows have been read.
			try (DataSet result = quotePolicy.getQuotePolicyParam().getResultSet()) {
				// 根据字段是否在结果集中存在，重新计算存在的字段
				List<String> includeHeadAliasFields = DataSetHelper.getIncludeFields(headAliasFields, result);
				List<String> includeEntryAliasFields = DataSetHelper.getIncludeFields(entryAliasFields, result);
				Iterator<Row> resultIterator = result.iterator();
				while (resultIterator.hasNext()) {
					Row row = resultIterator.next();
					List<String> keyCollection = new ArrayList<>();
					// mainKey identifies the document row. A later policy producing the same row
					// key overwrites that row's entries in the group results and in
					// allResultRecord.
					String mainKey = PriceHelper.generateRowKey(quoteParam.getQccInfo(), row);

					if (schemeGroupInfo != null) {
						String terminationSignX = quotePolicy.getQuoteSchemeInfo().getTerminationSignX();
						// Rebuilds the result column name from the termination field: dots become
						// "__" and PriceConst.LEFT is prefixed, so "a.b" becomes LEFT + "a__b".
						terminationSignX = new StringBuffer(PriceConst.LEFT)
								.append(new StringBuffer(terminationSignX.replaceAll("\\.", "__"))).toString();
						schemeGroupInfo.getGroupResult().put(mainKey, row.get(terminationSignX));
						// Feature values are recorded only for configured schemes.
						if (quotePolicy.getQuoteSchemeInfo().isConfigure()) {
							schemeGroupInfo.getFeatureResult().put(mainKey, row.get("featurevalue"));
						}
					}

					if (includeHeadAliasFields.size() > 0) {
						for (String headAliasField : includeHeadAliasFields) {
							// The price field is the last "__" segment, e.g. "x__y__price" gives
							// "price".
							String[] subFields = headAliasField.split("__");
							String priceField = subFields[subFields.length - 1];
							String key = generateHeadKey(row, priceField);
							Object priceResult = row.get(headAliasField);
							keyCollection.add(key);
							// Head values go through arrangeHeadPriceValue rather than a plain
							// put, so rows sharing a head key are combined by that method.
							arrangeHeadPriceValue(priceMapping, key, priceResult);
						}
					}

					if (includeEntryAliasFields.size() > 0) {
						for (String entryAliasField : includeEntryAliasFields) {
							String[] subFields = entryAliasField.split("__");
							String priceField = subFields[subFields.length - 1];
							String key = generateKey(quoteParam.getQccInfo(), row, priceField);
							Object priceResult = row.get(entryAliasField);
							keyCollection.add(key);
							// Entry keys include the row identity, so a plain put is used; a
							// repeated key keeps the last value.
							priceMapping.put(key, priceResult);
						}
					}

					// Records which result keys this row produced, so callers can map a document
					// row back to its prices.
					allResultRecord.put(mainKey, keyCollection);
				}
			}
		}

		quoteParam.getOtherParam().put("KEYRELATIONGROUP", allResultRecord);
		// "success" shares the key space with the price keys.
		priceMapping.put("success", Boolean.TRUE);
		return priceMapping;
	}

	@Override
	protected void fillEmpty(QuoteParam quoteParam) {
		QuoteSchemeGroupInfo schemeGroupInfo = null;
		if (quoteParam.getOtherParam().get("SCHEMEGROUP") != null) {
			schemeGroupInfo = (QuoteSchemeGroupInfo) quoteParam.getOtherParam()
					.get("SCHEMEGROUP");
		}

		log.info("填充空值开始：新返回接口将不返回空值，只记录日志");
		try (DataSet quoteOriginDataSet = quoteParam.getQuoteOriginDataSet()) {
			// The origin set is handed to the log proxy as the missed records, then closed when
			// the try block ends.
			logProxy.setMissedRecDataSet(quoteOriginDataSet);
			// 若输出标杆字段结果为空，则说明该标杆组对所有单据行都未决策
			if (schemeGroupInfo != null) {
				Iterator<Row> resultIterator = quoteOriginDataSet.iterator();
				while (resultIterator.hasNext()) {
					Row row = resultIterator.next();
					String mainKey = PriceHelper.generateRowKey(quoteParam.getQccInfo(), row);
					// Each origin row gets an explicit null group result, so the key exists even
					// though no value was decided.
					schemeGroupInfo.getGroupResult().put(mainKey, null);
				}
			}
		}
		log.info("填充空值结束：新返回接口将不返回空值，只记录日志");
	}

	/**
	 * 记录终止标记为空的行的特征值，再交给父类处理剩余结果集
	 */
	@Override
	protected void suplusDataSet(QuoteParam quoteParam, QuotePolicyParam quotePolicyParam,
			QuoteProcessInfo quoteProcessInfo) {
		QuoteSchemeGroupInfo schemeGroupInfo = null;
		if (quoteParam.getOtherParam().get("SCHEMEGROUP") != null) {
			schemeGroupInfo = (QuoteSchemeGroupInfo) quoteParam.getOtherParam()
					.get("SCHEMEGROUP");
		}
		// The cast requires the process info to be a QuoteSchemeInfo; any other type throws
		// ClassCastException.
		QuoteSchemeInfo quoteSchemeInfo = (QuoteSchemeInfo) quoteProcessInfo;
		String terminationSign = quoteProcessInfo.getTerminationSignX();
		terminationSign = new StringBuffer(PriceConst.LEFT)
				.append(new StringBuffer(terminationSign.replaceAll("\\.", "__"))).toString();
		// Builds a filter of the form "<termination column> is null", selecting rows this scheme
		// did not decide.
		String filterStr_no = new StringBuffer(terminationSign).append(" ").append("is null")
				.toString();

		// The filter runs on a copy, so the original result set remains available for the parent
		// call below.
		try (DataSet noResult = quotePolicyParam.getResultSet().copy().where(filterStr_no)) {
			for (Row removeRow : noResult) {
				String mainKey = PriceHelper.generateRowKey(quoteParam.getQccInfo(), removeRow);
				// Only feature values are kept for undecided rows; group results are left
				// untouched here.
				if (schemeGroupInfo != null) {
					if (quoteSchemeInfo.isConfigure()) {
						schemeGroupInfo.getFeatureResult().put(mainKey,
								removeRow.get("featurevalue"));
					}
				}
			}
		}

		// The parent runs after the feature values are captured and handles the remaining result
		// set.
		super.suplusDataSet(quoteParam, quotePolicyParam, quoteProcessInfo);
	}
}
