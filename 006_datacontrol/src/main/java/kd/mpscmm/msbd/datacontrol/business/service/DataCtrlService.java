/*
 * Computes the ids a control strategy allows or limits by querying each scheme's entity.
 * calcuCtrlData turns each input condition into a QFilter built from the strategy's actual values,
 * adds the scheme's data range filter, queries the mapped output field and converts the rows
 * through assembleCtrlDatas. Schemes whose conditions never produce a query are cut from the
 * scheme expression before CtrlDataProcessor combines the rows into the ALLOW_DATA and LIMIT_DATA
 * sets.
 */
package kd.mpscmm.msbd.datacontrol.business.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.datacontrol.business.helper.ExpointHelper;
import kd.mpscmm.msbd.datacontrol.business.pojo.CtrlDataInfo;
import kd.mpscmm.msbd.datacontrol.business.pojo.CtrlSchemeInfo;
import kd.mpscmm.msbd.datacontrol.business.pojo.CtrlStrategyInfo;
import kd.mpscmm.msbd.datacontrol.business.pojo.ModelMapping;
import kd.mpscmm.msbd.datacontrol.business.untils.ExpressionUtils;

public class DataCtrlService {

	private static final Log log = LogFactory.getLog(DataCtrlService.class);
	
	/**
	 * 受控数据计算
	 * 
	 * @param strategyInfo	受控策略信息
	 * @return Map<String, Set<Long>>	受控、可控数据集合
	 */
	public static Map<String, Set<Long>> calcuCtrlData(CtrlStrategyInfo strategyInfo) {
		Map<String, Set<Long>> resultMap = new HashMap<>(4);
		
		ModelMapping mbMapping = strategyInfo.getMBMapping();
		// 接入信息映射值
		Map<String, CtrlSchemeInfo> ctrlSchemeColl = strategyInfo.getCtrlSchemeColl();
		List<CtrlDataInfo> datas = new ArrayList<>(8); // 记录每个方案对应的受控数据
		for (CtrlSchemeInfo schemeInfo : ctrlSchemeColl.values()) {
			ModelMapping meMapping = schemeInfo.getMEMapping();
			// 接入业务模型实际值
			if (CommonUtils.isNull(mbMapping.getLeftValueMap())) {
				continue;
			}
			// The strategy's values are merged into the scheme's left-value map before
			// convert2RVMap builds the value lookup used for the filters.
			meMapping.getLeftValueMap().putAll(mbMapping.getLeftValueMap());
			Map<String, String> meMap = meMapping.getModelMapping();
			Map<String, Object> meRvMap = meMapping.convert2RVMap();

			List<String> inputConditionList = schemeInfo.getInputConditionList();
			
			boolean isSchemeMatched = false;
			List<CtrlDataInfo> schemeDatas = new ArrayList<>(8); // 获取该方案下所有满足输入条件的数据
			// Input conditions and getOutputResultList are read by the same index i, so the two
			// lists must line up.
			for (int i = 0; i < inputConditionList.size(); i++) {
				String inputCondition = inputConditionList.get(i);
				QFilter qfilter = null;
				
				// A condition is a comma-separated list of field keys. For "org,material", with
				// org holding a collection and material one value, the filter becomes org in (...)
				// and material = value; if any key has no mapping or no value, the whole condition
				// is dropped.
				String[] conditionFields = inputCondition.split(",");
				for(String field : conditionFields){
					if (!"".equals(field)) {
						Object value = meRvMap.get(meMap.get(field));//获取字段的值
						
						if (CommonUtils.isNull(meMap.get(field)) || CommonUtils.isNull(value)) {
							qfilter = null;
							break;
						}
						
						QFilter fieldQFilter = null;
						if(value instanceof Collection) {
							fieldQFilter = new QFilter(meMap.get(field), "in", value);
						}
						else {
							fieldQFilter = new QFilter(meMap.get(field), "=", value);
						}
						//执行beforeQuery逻辑点
						ExpointHelper.beforeQuery(fieldQFilter, schemeInfo, field);
						
						if (qfilter == null) {
							qfilter = fieldQFilter; 
						} else {
							qfilter.and(fieldQFilter);
						}
					}
				}
				
				if (qfilter != null) {
					QFilter dataRangeQfilter = getDataRangeQFilter(schemeInfo.getDataRangeQfilter(),schemeInfo.getEntityId());
					if (dataRangeQfilter != null) {
						qfilter.and(dataRangeQfilter);
					}
					
					// Without a mapped output field no query runs and this condition does not mark
					// the scheme as matched.
					StringBuilder selectFields = new StringBuilder(Objects.toString(meMap.get(schemeInfo.getOutputResultList().get(i)), ""));
					
					if (!CommonUtils.isNull(selectFields.toString())) {
						// 从查询数据中获取控制类型（不存在则默认为可控的）
						String controlType = meMap.get("controltype");
						if(StringUtils.isNotEmpty(controlType)) {
							// The control type column is queried too, so assembleCtrlDatas can
							// tell limited rows from allowed ones.
							selectFields.append(",").append(controlType);
						}
						try(DataSet ds = QueryServiceHelper.queryDataSet(DataCtrlService.class.getName(), schemeInfo.getEntityId(), selectFields.toString(),
								new QFilter[]{qfilter}, null)){
							schemeDatas.addAll(assembleCtrlDatas(ds, schemeInfo, schemeInfo.getOutputResultList().get(i)));
						}
						isSchemeMatched = true;
					}
				}
			}
			if(!isSchemeMatched) {
				strategyInfo.getUnMatchedSchemes().add(schemeInfo.getNumber());// 记录没有匹配的受控方案
				continue;
			}
			// A matched scheme that found no rows ends the whole calculation at once with both
			// sets empty, and the remaining schemes are not queried.
			if(schemeDatas.size() == 0) {
				resultMap.put("ALLOW_DATA", new HashSet<>());
				resultMap.put("LIMIT_DATA", new HashSet<>());
				log.info("dataControl_resultmap:" + resultMap);
				return resultMap;
			}
			datas.addAll(schemeDatas);
		}
		// 都是Null直接放行
		if (strategyInfo.getUnMatchedSchemes().size() > 0) {
			// When isAllUnMatched is true the caller gets null instead of a result map; otherwise
			// each unmatched scheme code is cut from the expression.
			if (strategyInfo.isAllUnMatched()) {
				return null;
			} else {
				String expression = strategyInfo.getSchemeExpression();
				for (String scheme : strategyInfo.getUnMatchedSchemes()) {
					expression = ExpressionUtils.removeString(expression, scheme);
				}
				// 更新表达式
				strategyInfo.setSchemeExpression(expression);
			}
		}
		
		// The processor works on this same strategy object, so it evaluates the expression edited
		// above.
		CtrlDataProcessor processor = new CtrlDataProcessor(strategyInfo);
		processor.processData(datas);
		resultMap.put("ALLOW_DATA", processor.getAllowData());
		resultMap.put("LIMIT_DATA", processor.getLimitData());
		log.info("dataControl_resultmap:" + resultMap);
		return resultMap;
	}

	/**
	 * 返回数据范围过滤器
	 * 
	 * @param dataRangeQfilter 数据范围对象
	 * @param entityId 实体Id
	 * @return QFilter 数据范围过滤器
	 */
	private static QFilter getDataRangeQFilter(String dataRangeQfilter, String entityId) {
		// The data range is stored as a JSON FilterCondition and built against the entity's
		// metadata; an empty string means no extra filter.
		if (StringUtils.isNotEmpty(dataRangeQfilter)) {
			FilterCondition condition = (FilterCondition)SerializationUtils.fromJsonString(dataRangeQfilter, FilterCondition.class);
			FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityId),condition);
			fb.buildFilter();
			return fb.getQFilter();
		}
		return null;
	}

	/**
	 * 获取符合输入条件的数据（控制数据）
	 * 
	 * @param ds				源数据集合
	 * @param schemeInfo	当前受控方案对象
	 * @param outputResult	输出结果字段
	 * @return List<CtrlDataInfo>	控制数据集合
	 */
	private static List<CtrlDataInfo> assembleCtrlDatas(DataSet ds, CtrlSchemeInfo schemeInfo, String outputResult){
		if (ds == null) {
			return null;
		}
		List<CtrlDataInfo> dataList = new ArrayList<>(8);
		Map<String, String> meMap = schemeInfo.getMEMapping().getModelMapping();
		for(Row row : ds){
			CtrlDataInfo data = new CtrlDataInfo();
			String field = meMap.get(outputResult);
			// Rows whose output field is null or zero are skipped, so no id 0 reaches the result.
			if (row.getLong(field) != null && row.getLong(field) != 0) {
				data.setData(row.getLong(field));
				data.setOutputResult(outputResult);
				data.setCtrlScheme(schemeInfo.getNumber());
				
				String ctrlType = meMap.get("controltype");
				// A row counts as limited only when a control type column is mapped and its value
				// is LIMIT or 0; any other value, or no mapping, makes it allowed.
				if(StringUtils.isNotEmpty(ctrlType) && ("LIMIT".equals(row.get(ctrlType)) || "0".equals(row.get(ctrlType)))) {
					data.setAllow(false);
				}else {
					data.setAllow(true);
				}
				dataList.add(data);
			}
		}
		return dataList;
	}
	
	
}
