/*
 * Turns a JSON array of negative-stock records into one readable message. Each record carries a
 * bill text, a quantity text and a balance id, and the first record also carries the balance
 * entity name and a field config list. With config, the balance rows are loaded by id and each
 * record gets its configured fields appended, rendered by their show property. Without config,
 * only bill and quantity are joined.
 */
package kd.mpscmm.msbd.reserve.business.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.reserve.common.constant.NegativeTipConfConst;

/**
 * 负库存提示辅助
 * 
 */
@SuppressWarnings("AlibabaMessageNeedModify")
public class NegativeTipHelper {

	public static String dealSimpleMsg(String negativeMsg) {
		// Null or empty input yields null instead of an empty message.
		if(StringUtils.isEmpty(negativeMsg)) {
			return null;
		}
		JSONArray jsonArray = JSONArray.parseArray(negativeMsg);
		Map<Long, DynamicObject> dataMap =  getBalData(jsonArray);
		return getMsg(jsonArray, dataMap);
	}
	
	private static Map<Long, DynamicObject> getBalData(JSONArray jsonArray) {
		//取字段配置，查询库存数据需要字段
		JSONArray configFiedls = jsonArray.getJSONObject(0).getJSONArray("config");
		if(configFiedls == null || configFiedls.size() == 0) {
			return null;
		}
		String entityName = jsonArray.getJSONObject(0).getString("balentityname");
		
		//取id
		List<Long> balIds = new ArrayList<>(jsonArray.size());
		for(int i=0; i<jsonArray.size(); i++) {
			balIds.add(jsonArray.getJSONObject(i).getLong("balId"));
		}
		
		//拼查询字段
		StringBuilder buffer = new StringBuilder();
		BalanceTB tb = BalanceTB.getBalanceTB(entityName);
		//查询库存所有关键字段
		List<String> keyCols = tb.getKeyCols();
		// The select list is each key column of the balance table, then keycol and id. For key
		// columns a and b this gives "a,b,keycol,id".
		keyCols.forEach(field -> buffer.append(field).append(","));
		buffer.append("keycol").append(",");
		buffer.append("id");
		QFilter qFilter = new QFilter("id", "in", balIds);

		DynamicObject[] data = BusinessDataServiceHelper.load(entityName, buffer.toString(), qFilter.toArray());
		Map<Long, DynamicObject> dataMap = Arrays.asList(data).stream().collect(Collectors.toMap(item->item.getLong("id"), k->k));
		
		return dataMap;
	}
	
	/**
	 * 处理得到消息
	 */
	private static String getMsg(JSONArray jsonArray, Map<Long, DynamicObject> dataMap) {
		StringBuilder builder = new StringBuilder();
		for(int i=0; i<jsonArray.size(); i++) {

			JSONObject jsonObject = jsonArray.getJSONObject(i);
			// Without config, a record reads bill, "，", quantity: bill "B1" with qty "5" gives
			// "B1，5". With config, the localized insufficient-stock text and the configured fields
			// sit between bill and quantity. Records are joined with no separator.
			builder.append(jsonObject.getString("bill")).append("，");
			
			//有字段配置时，附加配置字段的库存信息
			if(dataMap != null) {
				builder.append(ResManager.loadKDString("库存不足。", "NegativeTipHelper_0", "mpscmm-mscommon-reserve"));
				
				DynamicObject dynamicObject = dataMap.get(jsonObject.getLong("balId"));
				JSONArray configFiedls = jsonArray.getJSONObject(0).getJSONArray("config");
				for(int j=0; j<configFiedls.size(); j++) {
					JSONObject configField = configFiedls.getJSONObject(j);
					String field = configField.getString("field");
					
					// Fields that are null or equal to Long 0 are left out.
					if(dynamicObject.get(field) != null && !Long.valueOf(0).equals(dynamicObject.get(field))) {
						builder.append(configField.getString("fieldName")).append("：");
						builder.append(getShowValue(dynamicObject,field, configField.getInteger("showprop"))).append("，");
					}
				}
			}
			String qtyStr = jsonObject.getString("qty");
			builder.append(qtyStr);
		}
		return builder.toString();
	}
	
	public static Object getSpecialType(String field, Integer showProp) {
		
		// Maps the three known type values to localized labels (inventory organisation, customer,
		// supplier), and any other value yields null.
		if("bos_org".equals(field)) {
			String loadKDString = ResManager.loadKDString("库存组织", "NegativeTipHelper_1", "mpscmm-mscommon-reserve");
			return getTypeValue(field, showProp, loadKDString);
			
		}else if("bd_customer".equals(field)) {
			String loadKDString = ResManager.loadKDString("客户", "NegativeTipHelper_2", "mpscmm-mscommon-reserve");
			return getTypeValue(field, showProp, loadKDString);
			
		}else if("bd_supplier".equals(field)) {
			String loadKDString = ResManager.loadKDString("供应商", "NegativeTipHelper_3", "mpscmm-mscommon-reserve");
			return getTypeValue(field, showProp, loadKDString);
		}
		
		return null;
	}

	private static String getTypeValue(String field, Integer showProp, String loadKDString) {
		// Both gives "value（label）", name gives the label alone, and anything else, null included,
		// gives the raw value.
		if(NegativeTipConfConst.SHOWPROP_BOTH.equals(showProp)) {
			StringBuilder showValue = new StringBuilder();
			showValue.append(field).append("（").append(loadKDString).append("）");
			return showValue.toString();
		}else if(NegativeTipConfConst.SHOWPROP_NAME.equals(showProp)){
			return loadKDString;
		}else {
			return field;
		}
	}

	public static Object getShowValue(DynamicObject dynamicObject, String field, Integer showProp) {
		//特殊类型字段
		if(Arrays.asList(NegativeTipConfConst.SPECIAL_FIELD_TYPE).contains(field)) {
			return getSpecialType(dynamicObject.getString(field), showProp);
		}
		Object obj = dynamicObject.get(field);
		//基础资料、日期等特殊处理
		StringBuilder showValue = new StringBuilder();
		if(obj instanceof DynamicObject){
			DynamicObject fieldDym = (DynamicObject)obj;
			boolean containsNum = fieldDym.containsProperty("number");
			boolean containsName = fieldDym.containsProperty("name");
			// For a referenced record, both gives "number（name）", or just the number when there is
			// no name property. A show property whose needed property is missing yields an empty
			// string.
			if(NegativeTipConfConst.SHOWPROP_BOTH.equals(showProp) && containsNum) {
				if(containsName){
					showValue.append(fieldDym.getString("number")).append("（").append(fieldDym.getString("name")).append("）");
				}else{
					showValue.append(fieldDym.getString("number"));
				}
			}else if(NegativeTipConfConst.SHOWPROP_NAME.equals(showProp) && containsName) {
				showValue.append(fieldDym.getString("name"));
			}else if(NegativeTipConfConst.SHOWPROP_NUMBER.equals(showProp) && containsNum){
				showValue.append(fieldDym.getString("number"));
			}
			return showValue.toString();
		} else if(obj instanceof Timestamp) {
			// A midnight timestamp loses its " 00:00:00.0" suffix so only the date shows. Any
			// other value is returned unchanged.
			if(obj.toString().contains(" 00:00:00.0")) {
				return obj.toString().replace(" 00:00:00.0", "");
			}
		}
		return obj;
	}
	
	
}
