/*
 * Runs a simple calculation policy over the quote's origin data and flattens its result set into a
 * key-to-value map. startQuote builds the policy parameters from the quote parameters and the
 * strategy's creating organisation, then runs CalcSimplePolicy with the log proxy. It then calls
 * buildResult and finally stamps the end time on the log proxy. buildResult keys each value by row
 * and field, and attaches per-row feature values gathered from every scheme group of the
 * calculation.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.FeatureValueInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteSchemeGroupInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;

public class QuoteSimpleCalcEngine {
	private QuoteLogProxy logProxy;

	public QuoteSimpleCalcEngine(QuoteLogProxy logProxy) {
		this.logProxy = logProxy;
	}

	private static final Log log = LogFactory.getLog(QuoteSimpleCalcEngine.class);

	public Map<String, Object> startQuote(QuoteCalcInfo calcInfo, DynamicObject quoteStratege, QuoteParam quoteParam) {
		// The strategy's "createorg" primary key is cast to Long and becomes the organisation id
		// of the policy parameters.
		QuotePolicyParam quotePolicyParam = new QuotePolicyParam(quoteParam.getQuoteOriginDataSet(),
				(Long) quoteStratege.getDynamicObject("createorg").getPkValue(),
				quoteParam.getQccInfo(), quoteParam.getEntityType());
		// The same other-param map is shared, so data the policy stores there is visible to the
		// caller.
		quotePolicyParam.setOtherParam(quoteParam.getOtherParam());
		CalcPolicy policy = new CalcSimplePolicy(quotePolicyParam, calcInfo);
		// calc has to run before buildResult, which reads the result set the policy leaves in its
		// parameters.
		policy.calc(this.logProxy);
		Map<String, Object> calcResult = buildResult(policy, quoteParam);
		// The end time is recorded after the result map is complete, so it covers result building.
		logProxy.setEndTime(TimeServiceHelper.now());
		return calcResult;
	}

	/**
	 * 将数据集转换成Key->Value的Map，Key是每一行的Map值_字段编号
	 */
	protected Map<String, Object> buildResult(CalcPolicy quotePolicy, QuoteParam quoteParam) {
		Map<String, Object> priceMapping = new HashMap<>();
		try (DataSet result = quotePolicy.getQuotePolicyParam().getResultSet()) {
			List<QuoteSchemeGroupInfo> schemeGroups = quotePolicy.getQuoteCalcInfo().getSchemeGroupInfos();
			// Every result column except the LEFTIDFIELDS columns becomes an output field.
			List<String> fieldNames = getResultFields(result, quoteParam);
			Iterator<Row> resultIterator = result.iterator();
			while (resultIterator.hasNext()) {
				Row row = resultIterator.next();
				for (String aliasField : fieldNames) {
					String[] subFields = aliasField.split("__");
					String priceField = subFields[subFields.length - 1];
					String key = PriceHelper.generateSimpleKey(quoteParam.getQccInfo(), row, priceField);

					// 回填各标杆组的特征值信息
					if (schemeGroups.size() > 0) {
						Map<String, List<FeatureValueInfo>> featureValueTrasferKeyResult = new HashMap<>();
						for (QuoteSchemeGroupInfo groupInfo : schemeGroups) {
							Map<String, List<FeatureValueInfo>> featureValueResult = groupInfo.getFeatureValueResult();
							String mainKey = PriceHelper.generateRowKey(quoteParam.getQccInfo(), row);
							List<FeatureValueInfo> featureValueInfos = featureValueResult.get(mainKey);
							// Groups with no feature values for this row are left out, so an empty
							// map can still be stored.
							if (featureValueInfos != null && featureValueInfos.size() > 0) {
								// Feature values are grouped by the scheme group's number.
								featureValueTrasferKeyResult.put(groupInfo.getNumber(), featureValueInfos);
							}
						}
						String featureResultKey = PriceHelper.generateSimpleKey(quoteParam.getQccInfo(), row,
								"featurevalue");

						priceMapping.put(featureResultKey, featureValueTrasferKeyResult);
					}

					Object priceResult = row.get(aliasField);
					priceMapping.put(key, priceResult);
				}
			}
		}
		// "success" is set even when the result set has no rows.
		priceMapping.put("success", Boolean.TRUE);
		return priceMapping;
	}

	private List<String> getResultFields(DataSet result, QuoteParam quoteParam) {
		List<String> fieldNames = new ArrayList<>();
		// Output fields follow the column order of the result's row metadata.
		Field[] fields = result.getRowMeta().getFields();
		for (Field field : fields) {
			if (!quoteParam.getQccInfo().getLEFTIDFIELDS().contains(field.getName())) {
				fieldNames.add(field.getName());
			}
		}
		return fieldNames;
	}
}
