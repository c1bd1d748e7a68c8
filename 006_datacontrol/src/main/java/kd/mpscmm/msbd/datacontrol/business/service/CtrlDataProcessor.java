/*
 * Turns per-row control results from several control schemes into one allowed-id set and one
 * limited-id set. processData groups rows by scheme code and splits each scheme's rows whose
 * output result equals the scheme's return object into allowed and limited ids. It combines the
 * per-scheme allowed sets through the strategy's scheme expression, or by intersection when there
 * is none, and then subtracts the limited ids pooled over all schemes.
 */
package kd.mpscmm.msbd.datacontrol.business.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.datacontrol.business.helper.ExpointHelper;
import kd.mpscmm.msbd.datacontrol.business.pojo.CtrlDataInfo;
import kd.mpscmm.msbd.datacontrol.business.pojo.CtrlSchemeInfo;
import kd.mpscmm.msbd.datacontrol.business.pojo.CtrlStrategyInfo;
import kd.mpscmm.msbd.datacontrol.business.untils.ExpressionUtils;

public class CtrlDataProcessor {

	/**
	 * Supplies the scheme collection and the scheme expression; processData may rewrite that
	 * expression, so the caller's strategy object changes.
	 */
	private CtrlStrategyInfo strategyInfo = new CtrlStrategyInfo();
	
	/**
	 * Filled by processData and read through the getters afterwards; evaluating an expression
	 * replaces the allowed set with a new object, so an earlier reference would be stale.
	 */
	private Set<Long> allowData = new HashSet<>();
	private Set<Long> limitData = new HashSet<>();
	
	
	public Set<Long> getAllowData() {
		return allowData;
	}

	public Set<Long> getLimitData() {
		return limitData;
	}

	@SuppressWarnings("unused")
	private CtrlDataProcessor() {
	}
	
	public CtrlDataProcessor(CtrlStrategyInfo strategyInfo) {
		this.strategyInfo = strategyInfo;
	}
	
	/**
	 * 根据受控对象的查询结果和策略结构进行管控处理
	 * 
	 * @param dataList 受控数据；包含：受控对象Id、受控结果、是否可控、受控方案编码
	 */
	protected void processData(List<CtrlDataInfo> dataList){
		if(CommonUtils.isNull(dataList)) {
			return;
		}
		
		
		// 根据受控方案对查询出本体信息进行分类
		Map<String, List<CtrlDataInfo>> schemeDataInfoMap = new HashMap<>(8);
		Map<String,Set<Long>> schemeDataMap =new HashMap<>(8);
		
		for(CtrlDataInfo dataInfo : dataList){
			// Only scheme codes that occur in dataList become keys, so a scheme without rows takes
			// no part below.
			List<CtrlDataInfo> schemeList = schemeDataInfoMap.computeIfAbsent(dataInfo.getCtrlScheme(),k -> new ArrayList<>());
			schemeList.add(dataInfo);
		}
		
		//遍历schemeDataInfoMap，找到数据包含控制类型的数据，分组：allowSet  limitSet
		Iterator<Map.Entry<String, List<CtrlDataInfo>>> it = schemeDataInfoMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, List<CtrlDataInfo>> next = it.next();
			CtrlSchemeInfo schemeInfo = strategyInfo.getCtrlSchemeColl().get(next.getKey());
			List<CtrlDataInfo> schemeList = next.getValue();
			Set<Long> allowDatasByScheme = new HashSet<>(8);
			Set<Long> limitDatasByScheme = new HashSet<>(8);
			
			Map<String, Set<Long>> notMatchAllowMap = new HashMap<>(8);
			Map<String, Set<Long>> notMatchLimitMap = new HashMap<>(8);
			
			
			String returnlObj  = schemeInfo.getReturnObj();
			for(CtrlDataInfo dataInfo : schemeList){
				String outputResult = dataInfo.getOutputResult();
				// Rows whose output result differs from the return object are not dropped here but
				// grouped by that output result for beforeCalculate.
				if(dataInfo.isAllow()){
					if(outputResult.equals(returnlObj)) {
						allowDatasByScheme.add(dataInfo.getData());
					}
					else {
						Set<Long> datas = notMatchAllowMap.computeIfAbsent(dataInfo.getOutputResult(), k-> new HashSet<>(8));
						datas.add(dataInfo.getData());
					}
				}
				else{
					if(outputResult.equals(returnlObj)) {
						limitDatasByScheme.add(dataInfo.getData());
					}
					else {
						Set<Long> datas = notMatchLimitMap.computeIfAbsent(dataInfo.getOutputResult(), k-> new HashSet<>(8));
						datas.add(dataInfo.getData());
					}
				}
			}
			
			//执行beforeCalculate逻辑点
			ExpointHelper.beforeCalculate(schemeInfo, notMatchAllowMap, allowDatasByScheme);
			ExpointHelper.beforeCalculate(schemeInfo, notMatchLimitMap, limitDatasByScheme);
			
			// Only schemes with allowed ids enter the expression map; a scheme left with only
			// limited ids is also cut from the expression below, so the expression names only
			// schemes present in the map.
			if(allowDatasByScheme.size() > 0 ){
				schemeDataMap.put(next.getKey(), allowDatasByScheme); //allow要和表达式做运算
			}
			if(limitDatasByScheme.size() >0 ){
				limitData.addAll(limitDatasByScheme); //限制的直接加
			}
			// 如果存在受控表达式，从表达式中去掉只有限制数据的方案
			if(allowDatasByScheme.size() == 0 && limitDatasByScheme.size() > 0
					&& StringUtils.isNotEmpty(strategyInfo.getSchemeExpression())) {
				String expression = ExpressionUtils.removeString(strategyInfo.getSchemeExpression(), next.getKey());
				strategyInfo.setSchemeExpression(expression);
			}
		}
		if(schemeDataMap.size() >0 ){
			//若配置了表达式，则进行受控方案间的结果运算(取allowSet)
			if(StringUtils.isNotEmpty(strategyInfo.getSchemeExpression())){
				allowData = ExpressionUtils.evaluateExpression(strategyInfo.getSchemeExpression(), schemeDataMap);
			}
			else{
				// Without an expression the allowed sets are intersected: A {1,2,3} and B {2,3,4}
				// give {2,3}. The first set itself is narrowed, so that map entry changes too.
				Set<Long> firstSet = schemeDataMap.values().stream().findFirst().orElse(null);
				if(firstSet != null) {
					schemeDataMap.values().stream().forEach(set ->firstSet.retainAll(set));
				}
				allowData.addAll(firstSet);
			}
			
			// An empty combined result also discards the limited ids, so both result sets come
			// back empty.
			if(allowData.size() == 0) {
				limitData.clear();
				return;
			}
		}
		// allowSet减去limitSet
		if(allowData.size() >0 && limitData.size() >0 ){
			// Example: allowed {2,3} and limited {3} leave allowed {2}, and limited is then
			// cleared, so after this method at most one of the two sets is non-empty.
			allowData.removeAll(limitData);
			limitData.clear();
		}
	}
	
	
}
