/*
 * Keeps the operation business rule for one service number and bill object in step with the
 * reserve service configs. If no rule exists, an enabled rule is created listing the given
 * operations. If a rule exists, the operations of the other enabled configs in the service group
 * of the same number are merged into opValSet, and the rule's entries are rebuilt from it. Either
 * way, the rule is saved.
 */
package kd.mpscmm.msbd.reserve.business.helper;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class ReserveServiceCfgHelper {

	private static Log logger = LogFactory.getLog(ReserveServiceCfgHelper.class);

	/**
	 * opValSet is changed in place, and the configs whose ids are in serviceIdList are left out of
	 * the merge.
	 */
	public static void updateOpBizInfo(List<Long> serviceIdList, String serviceNumber, String billNo,
			Set<String> opValSet) {
		QFilter filter = new QFilter("opbizrule", "=", serviceNumber).and("objecttype", "=", billNo);
		DynamicObject opBiz = BusinessDataServiceHelper.loadSingle("bos_opbizruleset", filter.toArray());
		if (opBiz == null) {
			opBiz = BusinessDataServiceHelper.newDynamicObject("bos_opbizruleset");
			opBiz.set("opbizrule", serviceNumber);
			opBiz.set("objecttype", billNo);
			opBiz.set("enabled", "1");
			DynamicObjectCollection entryEntity = opBiz.getDynamicObjectCollection("entryentity");
			// 启用操作
			for (String opVal : opValSet) {
				DynamicObject op = entryEntity.addNew();
				op.set("operationkey", opVal);
			}
		} else {
			QFilter qFilter = new QFilter("number", "=", serviceNumber);

			DynamicObject serviceGroup = QueryServiceHelper.queryOne("msmod_reservesergroup", "id", qFilter.toArray());

			// A reserve service group whose number equals serviceNumber must exist, since its id
			// is read directly.
			QFilter fs = new QFilter("group", "=", serviceGroup.getLong("id"))
					.and(new QFilter("billobject", "=", billNo)).and("enable", "=", "1");

			DynamicObjectCollection serviceCol = QueryServiceHelper.query("msmod_reserve_service_cfg",
					"id,billoperation", fs.toArray());
			for (DynamicObject serviceCfg : serviceCol) {
				if (!serviceIdList.contains(serviceCfg.getLong("id"))) {
					// The operations are split on commas and empty pieces are dropped, so
					// "save,,audit" adds save and audit.
					String[] opArray = serviceCfg.getString("billoperation").split(",");
					for (String op : opArray) {
						if (StringUtils.isNotEmpty(op)) {
							opValSet.add(op);
						}
					}
				}
			}
			// 已存在规则，则仅更新操作项
			DynamicObjectCollection entryEntity = opBiz.getDynamicObjectCollection("entryentity");
			// Clearing the entries first makes them match opValSet exactly, so old operations are
			// removed.
			entryEntity.clear();
			// 启用操作
			for (String opVal : opValSet) {
				DynamicObject op = entryEntity.addNew();
				op.set("operationkey", opVal);
			}
			opBiz.set("opbizrule", serviceNumber);
			opBiz.set("objecttype", billNo);
		}
		logger.info("保存启用操作");
		SaveServiceHelper.save(new DynamicObject[] { opBiz });
	}

}
