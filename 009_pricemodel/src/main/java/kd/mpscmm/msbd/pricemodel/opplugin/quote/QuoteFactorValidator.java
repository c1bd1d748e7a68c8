/*
 * Allows only one audited, enabled quote-factor record per quote bill. A first pass counts how
 * many bills in the batch point at each quotebill key, and every bill whose key is shared is
 * rejected. A single query then loads the ids of enabled status-C records for the remaining keys.
 * Each remaining bill is rejected when such a record exists for its key but the bill is not itself
 * one of the returned ids.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.quote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 取价单据字段提交校验器
 */
public class QuoteFactorValidator extends AbstractValidator {
	/**
	 * execute main logic of validate
	 *
	 */
	@Override
	public void validate() {

		// Maps each quotebill primary key to a list holding one entry per bill in the batch that
		// uses it; only the list size is read later.
		final Map<String,List<String>> billIdGroups = new HashMap<>(16);

		final ExtendedDataEntity[] dataEntities = this.dataEntities;
		List<String>  quotebillname = new ArrayList<>();
		List<String>  dbQuoteBillNames = new ArrayList<>();
		ArrayList<ExtendedDataEntity> extendedDataEntities = new ArrayList<>();
		Map<String,String> idToBillMap = new HashMap<>(16);
		for (ExtendedDataEntity data : dataEntities) {
			final DynamicObject bill = data.getDataEntity();

			DynamicObject quotebill = bill.getDynamicObject("quotebill");
			// Precondition: quotebill must be set and its primary key must be a String.
			String pkValue = (String)quotebill.getPkValue();

			final boolean hasKey = billIdGroups.containsKey(pkValue);
			List<String> group = new ArrayList<>();
			if(hasKey) {
				group = billIdGroups.get(pkValue);
			}
			group.add(pkValue);
			billIdGroups.put(pkValue,group);//将相同取价单据放入对应组中
		}
		for (ExtendedDataEntity data : dataEntities) {
			final DynamicObject bill = data.getDataEntity();

			DynamicObject quotebill = bill.getDynamicObject("quotebill");
			String pkValue = (String)quotebill.getPkValue();
			final List<String> list = billIdGroups.get(pkValue);

			//相同取价单据，记录数超过1，不允许提交
			if(list.size()>1) {
				// Example: bills X and Y both reference quote bill Q1, and Z references Q2. Q1's
				// list then has size 2, so X and Y get this message and only Z is checked against
				// the database.
				addMessage(data,ResManager.loadKDString("相同取价单据记录，请分别操作。",
						"QuoteFactorValidator_0", "mpscmm-msbd-pricemodel"),ErrorLevel.Error);
			}else {
				quotebillname.add(pkValue);
				extendedDataEntities.add(data);
			}
		}
		QFilter filter = new QFilter("enable","=","1");
		filter.and(new QFilter("status","=","C"));
		filter.and(new QFilter("quotebill","in",quotebillname));
		DynamicObjectCollection plat_quotefactor = QueryServiceHelper.query("plat_quotefactor",
				"id,quotebill", new QFilter[]{filter});
		for (DynamicObject dynamicObject : plat_quotefactor) {

			// Records are keyed by their own id so checkIsCurrent can tell whether a bill is
			// itself the stored audited record.
			final String quotebill = dynamicObject.getString("quotebill");
			final String pkValue = dynamicObject.getString("id");
			dbQuoteBillNames.add(quotebill);
			idToBillMap.put(pkValue,quotebill);
		}

		String operateKey = this.getOperateKey();
		for (ExtendedDataEntity data : extendedDataEntities) {

			final DynamicObject bill = data.getDataEntity();
			DynamicObject quotebill = bill.getDynamicObject("quotebill");
			String status = bill.getString("status");

			String number = (String) quotebill.getPkValue();
			// Applies to bills already in status C, whatever the operation.
			if(StringUtils.equals("C",status)&&dbQuoteBillNames.contains(number)) {

				if(!checkIsCurrent(idToBillMap,data)) {
					addMessage(data,ResManager.loadKDString("同一取价单据仅允许存在一条已审核且可用状态的数据。",
							"QuoteFactorValidator_1", "mpscmm-msbd-pricemodel"),ErrorLevel.Error);
				}
			}

			// Applies the same test to any bill when the operation key is audit.
			if(StringUtils.equals("audit", operateKey)
					&&dbQuoteBillNames.contains(number)) {

				if(!checkIsCurrent(idToBillMap,data)) {
					addMessage(data,ResManager.loadKDString("同一取价单据仅允许存在一条已审核且可用状态的数据。",
							"QuoteFactorValidator_1", "mpscmm-msbd-pricemodel"),ErrorLevel.Error);
				}
			}
		}
	}

	/**
	 * True when the bill's id is among the ids returned by the query, meaning the audited enabled
	 * record for its quote bill is this very bill.
	 */
	private boolean checkIsCurrent(Map<String, String> map, ExtendedDataEntity data) {

		final DynamicObject bill = data.getDataEntity();
		String number = bill.getString("id");
		return  map.containsKey(number);
	}
}
