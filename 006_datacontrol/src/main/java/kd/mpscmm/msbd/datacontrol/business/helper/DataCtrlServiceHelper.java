/*
 * Static helper that applies data-control strategies, either as a query filter or as per-value
 * allow/deny verdicts. Bill-based methods read condition values from a DynamicObject through the
 * strategy's model mapping. Scheme-based methods take those condition values from caller-supplied
 * maps instead. Both resolve a CtrlStrategyInfo with CtrlStrategyBulider and let
 * DataCtrlService.calcuCtrlData produce an ALLOW_DATA set and a LIMIT_DATA set. A non-empty allow
 * set decides alone, otherwise the limit set excludes, and two empty sets allow nothing. Batch
 * methods share one per-call cache keyed by condition values, so inputs with equal conditions
 * reuse one calculation.
 */
package kd.mpscmm.msbd.datacontrol.business.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.datacontrol.business.builder.CtrlStrategyBulider;
import kd.mpscmm.msbd.datacontrol.business.pojo.CtrlSchemeInfo;
import kd.mpscmm.msbd.datacontrol.business.pojo.CtrlStrategyInfo;
import kd.mpscmm.msbd.datacontrol.business.pojo.ModelMapping;
import kd.mpscmm.msbd.datacontrol.business.service.DataCtrlService;

/**
 * 数据控制处理类
 *
 */
public class DataCtrlServiceHelper {

	/**
	 * Logs inputs and results at info level, and logs stack traces before failures are rethrown as
	 * KDBizException.
	 */
	private static final Log log = LogFactory.getLog(DataCtrlServiceHelper.class);

	/**
	 * 获取数据控制的过滤条件 
	 * @param bill 数据控制对象(调用方单据)
	 * @param ctrlField 控制字段(控制对象在数据源中的实际字段，例如：materialmasterid.materialfieldmasterid.materialattrmasterid ，
	 *                   其中分割符用半角的.号，最后一个字段应为控制对象的masterid类型)
	 * @return QFilter
	 */
	public static QFilter getQfilter(DynamicObject bill, String ctrlField){
	    // The bill's own entity type name serves as formId.
	    return getQfilter(bill, bill.getDataEntityType().getName(), ctrlField);
	}

	/**
	 * 获取数据控制的过滤条件 
	 * @param bill 数据控制对象(调用方单据)
	 * @param formId 数据控制方单据标识
	 * @param ctrlField 控制字段(控制对象在数据源中的实际字段，例如：materialmasterid.materialfieldmasterid.materialattrmasterid ，
	 *                   其中分割符用半角的.号，最后一个字段应为控制对象的masterid类型)
	 * @return QFilter
	 */
	public static QFilter getQfilter(DynamicObject bill, String formId, String ctrlField){
		// A null bill or field yields null instead of a filter, so callers must handle a null
		// QFilter.
		if(CommonUtils.isNull(bill) || CommonUtils.isNull(ctrlField)){
			return null;
		}
		Map<String, Set<Long>> ctrlData = getCtrlData(bill, formId, ctrlField);
		if(ctrlData == null) {
			return null;
		}
		// Both sets are read without a null check, so the control-data map must hold both keys.
		Set<Long> allowSet = ctrlData.get("ALLOW_DATA");
		Set<Long> limitSet = ctrlData.get("LIMIT_DATA");
        // If either set exceeds 500000 ids, a filter that is always true is returned, which lifts
        // the restriction instead of building a huge IN list.
        int inClauseLimit = 500000;
        if(allowSet.size() > inClauseLimit || limitSet.size() > inClauseLimit) {//超出in的限制条件
            return QFilter.of("1=1", new Object[0]);
        }
        QFilter qFilter = null;
		String qFilterProp = null;
        // The split takes a regex, so the dot is escaped. The filter column is masterid only when
        // the last segment is literally "masterid". For example, "material.masterid" filters on
        // masterid, while "materialmasterid.materialfieldmasterid.materialattrmasterid" ends in
        // materialattrmasterid and filters on id.
        String[] ctrlFieldSplit = ctrlField.split("\\.");
        if("masterid".equals(ctrlFieldSplit[ctrlFieldSplit.length - 1])) {
            qFilterProp = "masterid";
        } else {
            qFilterProp = "id";
        }
		// The allow set takes precedence: when it has entries, the limit set is ignored.
		if(allowSet.size() > 0) {
			qFilter = new QFilter(qFilterProp, "in", allowSet);
		}
		// NOT IN on the limit set applies only when nothing is explicitly allowed.
		if(allowSet.size() == 0 &&  limitSet.size() > 0) {
			qFilter = new QFilter(qFilterProp, "not in", limitSet);
		}
		// When both sets are empty, the always-false condition matches no row, which agrees with
		// checkDataFromCache marking every value false in that case.
		if(qFilter == null) {
			qFilter = QFilter.of("1!=1", new Object[0]);
		}
		return qFilter;
	}

	/**
	 * Same allow/limit/empty decision as getQfilter, but control data comes from scheme maps and
	 * the caller names the filter column directly.
	 */
	public static QFilter getQfilterByScheme(Map<String, Map<String,Object>> map, String qFilterProp, String expression){
		if(CommonUtils.isNull(map) || CommonUtils.isNull(qFilterProp)){
			return null;
		}
		Map<String, Set<Long>> ctrlData = getCtrlDataByScheme(map, expression);
		if(ctrlData == null) {
			return null;
		}
		Set<Long> allowSet = ctrlData.get("ALLOW_DATA");
		Set<Long> limitSet = ctrlData.get("LIMIT_DATA");
		int inClauseLimit = 500000;
		if(allowSet.size() > inClauseLimit || limitSet.size() > inClauseLimit) {//超出in的限制条件
			return QFilter.of("1=1", new Object[0]);
		}
		QFilter qFilter = null;
		if(allowSet.size() > 0) {
			qFilter = new QFilter(qFilterProp, "in", allowSet);
		}
		if(allowSet.size() == 0 &&  limitSet.size() > 0) {
			qFilter = new QFilter(qFilterProp, "not in", limitSet);
		}
		if(qFilter == null) {
			qFilter = QFilter.of("1!=1", new Object[0]);
		}
		return qFilter;
	}
	
	/**
	 * 批量校验数据 
	 * @param bills 数据控制对象(调用方单据)
	 * @param ctrlField 控制字段
	 * @return Map（<单据id,Map<检查数据,是否允许>>）
	 */
	public static Map<Long, Map<Long, Boolean>> checkBatchData(DynamicObject[] bills, String ctrlField){
		if(CommonUtils.isNull(bills) || CommonUtils.isNull(ctrlField)){
			return null;
		}
		// The cache lives only for this call, so bills with the same condition values in one batch
		// reuse one calculation.
		Map<Long, Map<Long, Boolean>> result = new HashMap<>(8);
		Map<String, Map<String, Set<Long>>> cacheMap = new HashMap<>();
		for(DynamicObject bill : bills){
			Map<Long, Boolean> ctrlData = checkDataFromCache(bill, bill.getDataEntityType().getName(), ctrlField, cacheMap);
			// The primary key is cast to Long, and bills sharing a key overwrite each other's
			// entry. A bill whose strategy cannot be built maps to null.
			result.put((Long)bill.getPkValue(), ctrlData);
		}
		return result;
	}

	/**
	 * 批量校验数据
	 * @param entitys 数据控制对象
	 * @param formId 数据控制方单据标识
	 * @param ctrlField 控制字段
	 * @return Map（<实体id,Map<检查数据,是否允许>>）
	 */
	public static Map<Long, Map<Long, Boolean>> checkBatchData(DynamicObject[] entitys, String formId, String ctrlField){
		if(CommonUtils.isNull(entitys) || CommonUtils.isNull(ctrlField)){
			return null;
		}
		Map<Long, Map<Long, Boolean>> result = new HashMap<>(8);
		Map<String, Map<String, Set<Long>>> cacheMap = new HashMap<>();
		for(DynamicObject entity : entitys){
			// Every entity is checked against the same formId, unlike the overload that takes each
			// bill's own type name.
			Map<Long, Boolean> ctrlData = checkDataFromCache(entity, formId, ctrlField, cacheMap);
			result.put((Long)entity.getPkValue(), ctrlData);
		}
		return result;
	}

	/**
	 * 对单据的控制字段值进行检查
	 * @param bill 数据控制对象(调用方单据)
	 * @param ctrlField 控制字段
	 * @return Map（<检查数据,是否允许>）
	 */
	public static Map<Long, Boolean> checkData(DynamicObject bill, String ctrlField){
		if(CommonUtils.isNull(bill) || CommonUtils.isNull(ctrlField)){
			return null;
		}
		// A null cache makes each call build the strategy and compute control data afresh.
		return checkDataFromCache(bill, bill.getDataEntityType().getName(), ctrlField,null);
	}

	/**
	 * 对实体的控制字段值进行检查
	 * @param bill 数据控制对象
	 * @param formId 数据控制方单据标识
	 * @param ctrlField 控制字段
	 * @return Map（<检查数据,是否允许>）
	 */
	public static Map<Long, Boolean> checkData(DynamicObject bill, String formId, String ctrlField){
		// Unlike the two-argument overload, a null formId also returns null here.
		if(CommonUtils.isNull(bill) || CommonUtils.isNull(formId) || CommonUtils.isNull(ctrlField)){
			return null;
		}
		return checkDataFromCache(bill,formId, ctrlField,null);
	}

	/**
	 * 批量校验数据（异常传入方案信息）
	 * @param paraMap 传入的方案信息
	 * @param dataColl 检查的数据集合
	 * @param expressions 校验表达式
	 * @return  Map（<参数标识,Map<检查数据,是否允许>>）
	 */
	public static Map<Object, Map<Long, Boolean>> checkBatchDataByScheme(Map<Object, Map<String, Map<String, Object>>> paraMap, Map<Object, Set<Long>> dataColl, Map<Object, String> expressions) {
		if(CommonUtils.isNull(paraMap) || CommonUtils.isNull(dataColl)){
			return null;
		}
		log.info("ctrlData_param1:" + paraMap);
		log.info("ctrlData_param2:" + dataColl);
		Map<Object, Map<Long, Boolean>> result = new HashMap<>(8);
		Map<String, Map<String, Set<Long>>> cacheMap = new HashMap<>();
		Iterator<Map.Entry<Object, Map<String, Map<String, Object>>>> it = paraMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<Object, Map<String, Map<String, Object>>> next = it.next();
			// Data sets and optional expressions are matched to schemes by the same outer key. A
			// key without an expression passes null.
			Set<Long> datas = dataColl.get(next.getKey());
			String expression = null;
			if(expressions != null){
				expression = expressions.get(next.getKey());
			}
			// The cache is shared across all keys of paraMap, so schemes that resolve to equal
			// condition values share one result.
			Map<Long, Boolean> checkResult = checkDataFromCache(next.getValue(), datas, expression, cacheMap);
			result.put(next.getKey(), checkResult);
		}
		log.info("ctrlData_result:" + result);
		return result;
	}

	/**
	 * 校验数据是否允许（异常传入方案信息）
	 * @param map 方案详情
	 * @param datas 检查的数据
	 * @param expression 校验表达式
	 * @return Map（<检查数据,是否允许>）
	 */
	public static Map<Long, Boolean> checkDataByScheme(Map<String, Map<String, Object>> map, Set<Long> datas, String expression) {
		if(CommonUtils.isNull(map) || CommonUtils.isNull(datas)){
			return null;
		}
		return checkDataFromCache(map, datas, expression, null);
	}

	/**
	 * 获取单据匹配成功的控制方案的允许控制对象与限制控制对象集合
	 * @param bill 数据控制对象(调用方单据)
	 * @param ctrlField 控制字段
	 * @return 返回数据控制结果集
	 */
	public static Map<String, Set<Long>> getCtrlData(DynamicObject bill, String ctrlField){
		if(CommonUtils.isNull(bill) || CommonUtils.isNull(ctrlField)){
			return null;
		}
		return getCtrlData(bill, bill.getDataEntityType().getName(), ctrlField);
	}

	/**
	 * 获取单据匹配成功的控制方案的允许控制对象与限制控制对象集合
	 * @param bill 数据控制对象
	 * @param formId
	 * @param ctrlField 控制字段
	 * @return 返回数据控制结果集
	 */
	public static Map<String, Set<Long>> getCtrlData(DynamicObject bill, String formId, String ctrlField){
		if(CommonUtils.isNull(bill) || CommonUtils.isNull(formId) || CommonUtils.isNull(ctrlField)){
			return null;
		}
		// No cache is passed, so each call computes control data afresh.
		return getCtrlDataByBillFromCache(bill, formId, ctrlField, null);
	}

	/**
	 * 获取单据匹配成功的控制方案的允许控制对象与限制控制对象集合（异常传入方案信息）
	 * @param map 方案详情
	 * @param expression 校验表达式
	 * @return 返回数据控制结果集
	 */
	public static Map<String, Set<Long>> getCtrlDataByScheme(Map<String, Map<String, Object>> map, String expression){
		if(CommonUtils.isNull(map)){
			return null;
		}
		return getCtrlDataByMapFromCache(map, expression, null);
	}
	
	/**
	 * 校验数据是否允许，利用缓存
	 */
	private static Map<Long, Boolean> checkDataFromCache(DynamicObject bill, String formId, String ctrlField, Map<String, Map<String, Set<Long>>> cacheMap){
		Map<Long, Boolean> resultMap = new HashMap<>(8);
		Map<String, Set<Long>> ctrlData = getCtrlDataByBillFromCache(bill, formId, ctrlField, cacheMap);//获取管控的结果集
		if(ctrlData == null){
			return null;
		}
		Set<Long> allowSet = ctrlData.get("ALLOW_DATA");
		Set<Long> limitSet = ctrlData.get("LIMIT_DATA");
		// Values come from walking the bill along the dotted ctrlField path.
		Set<Long> billData = getBillData(bill, ctrlField);//获取单据的数据
		for(Long data : billData) {
			if(allowSet.size() > 0) {
				if(!allowSet.contains(data)) {
					resultMap.put(data, Boolean.FALSE);
				} else{
					resultMap.put(data, Boolean.TRUE);
				}
			} else if(limitSet.size() > 0) {
				if(limitSet.contains(data)) {
					resultMap.put(data, Boolean.FALSE);
				} else {
					resultMap.put(data, Boolean.TRUE);
				}
			} else {
				resultMap.put(data, Boolean.FALSE);
			}
		}
		return resultMap;
	}
	
	/**
	 * 校验数据是否允许，利用缓存（异常传入方案信息）
	 */
	private static Map<Long, Boolean> checkDataFromCache(Map<String, Map<String, Object>> map, Set<Long> datas, String expression, Map<String, Map<String, Set<Long>>> cacheMap){
		Map<Long, Boolean> resultMap = new HashMap<>(8);
		Map<String, Set<Long>> ctrlData = getCtrlDataByMapFromCache(map, expression, cacheMap);//获取管控的结果集
		if(ctrlData == null){
			return null;
		}
		Set<Long> allowSet = ctrlData.get("ALLOW_DATA");
		Set<Long> limitSet = ctrlData.get("LIMIT_DATA");
		for(Long data : datas) {
			if(allowSet.size() > 0) {
				if(!allowSet.contains(data)) {
					resultMap.put(data, Boolean.FALSE);
				} else{
					resultMap.put(data, Boolean.TRUE);
				}
			} else if(limitSet.size() > 0) {
				if(limitSet.contains(data)) {
					resultMap.put(data, Boolean.FALSE);
				} else {
					resultMap.put(data, Boolean.TRUE);
				}
			} else {
				resultMap.put(data, Boolean.FALSE);
			}
		}
		return resultMap;
	}

	/**
	 * 获取单据匹配成功的控制方案的允许控制对象与限制控制对象集合，利用缓存
	 */
	private static Map<String, Set<Long>> getCtrlDataByBillFromCache(DynamicObject bill, String formId, String ctrlField, Map<String, Map<String, Set<Long>>> cacheMap) {
		try {
			if(CommonUtils.isNull(bill) || CommonUtils.isNull(ctrlField)){
				return null;
			}
			// A fresh strategy is built on every call, even on a cache hit, because its mapping is
			// filled with this bill's values below.
			CtrlStrategyInfo strategyInfo = CtrlStrategyBulider.bulid(formId, ctrlField);// 获取数据控制策略信息
			if(strategyInfo == null){
				return null;
			}
			ModelMapping mbMapping = strategyInfo.getMBMapping();
			Map<String, String> mbMap = mbMapping.getModelMapping();
			Map<String, Object> mbRvMap = mbMapping.getRightValueMap();
			Set<String> conditionSet = new HashSet<>(8);
			Map<String, CtrlSchemeInfo> ctrlSchemeColl = strategyInfo.getCtrlSchemeColl();
			// Each scheme's input conditions may be comma-separated. For example, "org,dept" adds
			// both org and dept to the set of fields that need values.
			ctrlSchemeColl.forEach((i, j) -> j.getInputConditionList().forEach(k -> {
                String[] conditionFields = k.split(",");
                for (String conditionField : conditionFields) {
                    conditionSet.add(conditionField);
                }
            }));
			// Only mapping entries whose key is a condition field are read. The entry value names
			// the bill field whose referenced object's pk is recorded.
			Iterator<Map.Entry<String, String>> it = mbMap.entrySet().iterator();
			StringBuilder cacheKey = new StringBuilder();
			while(it.hasNext()){
				Map.Entry<String, String> entry = it.next();
				if(conditionSet.contains(entry.getKey())){
					DynamicObject value = bill.getDynamicObject(entry.getValue());
					// Empty references are skipped and add nothing to the cache key, so bills
					// missing the same fields share a key.
					if(value != null){
						mbRvMap.put(entry.getValue(), value.getPkValue());
						if(cacheMap != null){
							// The key is built in the mapping's iteration order. For example,
							// org=100;dept=7; identifies this bill's condition values.
							cacheKey.append(entry.getValue()).append('=').append(value.getPkValue()).append(';');
						}
					}
				}
			}
			// Runs after the right values are collected and before any cache lookup or
			// calculation.
			mbMapping.convert2LVMap();
			if(cacheMap != null){
				// A hit returns the same set instances to every bill that shares the key. A null
				// result is stored but is recomputed next time, because null counts as a miss.
				if(cacheMap.get(cacheKey.toString()) != null){
					return cacheMap.get(cacheKey.toString());
				}
				Map<String, Set<Long>> result = DataCtrlService.calcuCtrlData(strategyInfo);// 获取数据控制对象管控后的允许与限制控制数据
				cacheMap.put(cacheKey.toString(), result);
				return result;
			}
            return DataCtrlService.calcuCtrlData(strategyInfo);// 获取数据控制对象管控后的允许与限制控制数据
		} catch(Exception e) {
			log.info("getCtrlDataByBill_error:" + Arrays.toString(e.getStackTrace()));
			throw new KDBizException(String.format(ResManager.loadKDString("调用数据控制服务异常，请检查数据控制方案或数据源与数据控制模型的映射关系。", "DataCtrlServiceHelper_0", "mpscmm-msbd-datacontrol", new Object[0])));
		}
	}

	/**
	 * 获取单据匹配成功的控制方案的允许控制对象与限制控制对象集合，利用缓存（异常传入方案信息）
	 */
	private static Map<String, Set<Long>> getCtrlDataByMapFromCache(Map<String, Map<String, Object>> map, String expression, Map<String, Map<String, Set<Long>>> cacheMap) {
		if(CommonUtils.isNull(map)){
			return null;
		}
		try {
			// The outer map's keys are passed to the builder together with the optional
			// expression.
			CtrlStrategyInfo strategyInfo = CtrlStrategyBulider.bulid(map.keySet(), expression);// 获取数据控制策略信息
			if(strategyInfo == null){
				return null;
			}
			ModelMapping mbMapping = strategyInfo.getMBMapping();
			Map<String, Object> mbLvMap = mbMapping.getLeftValueMap();
			// All inner maps are merged into one left-value map, so a key repeated in a later
			// inner map overwrites the earlier value.
			map.values().forEach(mbLvMap::putAll);
			StringBuilder cacheKey = new StringBuilder();
			mbLvMap.forEach((k, v) -> {
				String s = String.valueOf(v);
				// Each value is length-prefixed. For example, org with value 100 becomes
				// "org=3:100;", and a null value becomes "org=4:null;". This keeps values
				// containing ';' or '=' from producing colliding keys.
				cacheKey.append(k).append('=').append(s.length()).append(':').append(s).append(';');
			});
			if(cacheMap != null){
				if(cacheMap.get(cacheKey.toString()) != null){
					return cacheMap.get(cacheKey.toString());
				}
				Map<String, Set<Long>> result = DataCtrlService.calcuCtrlData(strategyInfo);// 获取数据控制对象管控后的允许与限制控制数据
				cacheMap.put(cacheKey.toString(), result);
				return result;
			}
			return DataCtrlService.calcuCtrlData(strategyInfo);// 获取数据控制对象管控后的允许与限制控制数据
		} catch(Exception e) {
			log.info("getCtrlDataByMap_error:" + Arrays.toString(e.getStackTrace()));
			throw new KDBizException(String.format(ResManager.loadKDString("调用数据控制服务异常，请检查数据控制方案或数据源与数据控制模型的映射关系。", "DataCtrlServiceHelper_0", "mpscmm-msbd-datacontrol", new Object[0])));
		}
	}

	/**
	 * 获取单据控制对象的数据
	 */
	private static Set<Long> getBillData(DynamicObject bill, String ctrlField) {
		try {
			String[] fields = ctrlField.split("\\.");// 按照.号获取相关的字段
			// Path errors and non-Long keys surface here and are rethrown with a message pointing
			// at the control field.
			return getAllValues(bill, fields, 0);// 获取单据或者行级.正常情况下只有从行级到字段才会存在多行，而多行的情况都是直接从单据直接到字段
		}catch(Exception e) {
			log.info("getBillData_error:" + Arrays.toString(e.getStackTrace()));
			throw new KDBizException(String.format(ResManager.loadKDString("数据控制服务获取单据数据异常，请检查控制字段是否正确。", "DataCtrlServiceHelper_1", "mpscmm-msbd-datacontrol", new Object[0])));
		}
	}

	/**
	 * 根据字段和位置递归调用获取单据数据
	 */
	private static Set<Long> getAllValues(DynamicObject bill, String[] fields, int i) {
		// A fresh set is returned at every level, and a null object, null path or exhausted index
		// yields an empty set.
		Set<Long> valueSet = new HashSet<>(8);
		if(bill == null || fields == null) {
			return valueSet;
		}
		if(i >= fields.length) {
			return valueSet;
		}
		// A reference field ends the walk: its own pk is collected and later segments are not
		// followed. So for "supplier.group", the supplier's pk is collected rather than the
		// group's.
		if(bill.get(fields[i]) != null && bill.get(fields[i]) instanceof DynamicObject) {
			if("material".equals(fields[i]) && i + 1 < fields.length && "masterid".equals(fields[i+1])) {
				// Special case: for "material.masterid", the pk of the material's masterid object
				// is collected instead of the material's own pk.
				valueSet.add((Long) bill.getDynamicObject("material").getDynamicObject("masterid").getPkValue());
			} else {
				valueSet.add((Long) bill.getDynamicObject(fields[i]).getPkValue());
			}
		} else if(bill.get(fields[i]) instanceof DynamicObjectCollection) {
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection(fields[i]);
			i++;
			for(DynamicObject entry : entrys) {
				valueSet.addAll(getAllValues(entry, fields, i));
			}
		}
		// Any other field type, such as a plain value, contributes nothing.
		return valueSet;
	}
}
