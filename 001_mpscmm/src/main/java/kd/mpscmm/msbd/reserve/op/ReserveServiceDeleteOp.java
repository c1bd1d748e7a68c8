/*
 * Keeps the operation rule sets in bos_opbizruleset in step when reserve service configurations
 * are deleted. Before the delete transaction runs, the deleted configurations are grouped by
 * service group number and bill object number, and their ids are collected for each pair. For each
 * pair, the enabled configurations on record are queried. If every one of them is being deleted,
 * the pair's rule set is deleted. Otherwise, the operation keys of the remaining configurations go
 * to ReserveServiceCfgHelper.updateOpBizInfo together with the deleted ids.
 */
package kd.mpscmm.msbd.reserve.op;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.reserve.business.helper.ReserveServiceCfgHelper;

/**
 * 预留服务配置算法--服务配置删除
 *
 * @Description 预留服务配置算法--服务配置删除
 */
public class ReserveServiceDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        super.onPreparePropertys(e);

        // group and billobject are read as references whose numbers drive the grouping, so both
        // must be loaded.
        e.getFieldKeys().add("group");
        e.getFieldKeys().add("billobject");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("operation");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();
        // serviceMap lists the bill numbers under each group number. serviceNameAndIdMap holds the
        // deleted ids under the group number joined directly to the bill number; for example, S01
        // and B02 give the key S01B02.
        Map<String, Set<String>> serviceMap = new HashMap<>(dataEntities.length);
        Map<String, List<Long>> serviceNameAndIdMap = new HashMap<>(8);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject serviceGroup = dataEntity.getDynamicObject("group");
            String serviceNumber = serviceGroup.getString("number");
            DynamicObject dynamicObject = dataEntity.getDynamicObject("billobject");
            String billNo = dynamicObject.getString("number");
            Set<String> billSet = serviceMap.computeIfAbsent(serviceNumber, key -> new HashSet<>());
            billSet.add(billNo);
            Long serviceId = dataEntity.getLong("id");
            String key = serviceNumber + billNo;
            List<Long> idList = serviceNameAndIdMap.get(key);
            if (idList == null) {
                idList = new ArrayList<>(8);
            }
            idList.add(serviceId);
            serviceNameAndIdMap.put(key, idList);
        }
        updateBosBizRule(serviceMap, serviceNameAndIdMap);
    }

    private void updateBosBizRule(Map<String, Set<String>> serviceMap, Map<String, List<Long>> serviceNameAndIdMap) {
        // 获取当前生效的数据
        for (Map.Entry<String, Set<String>> stringSetEntry : serviceMap.entrySet()) {
            String serviceNumber = stringSetEntry.getKey();
            Set<String> billNoSet = stringSetEntry.getValue();
            for (String billNo : billNoSet) {
                // Uses the same joined key to look up the ids being deleted for this group and
                // bill pair.
                List<Long> serviceIdList = serviceNameAndIdMap.get(serviceNumber + billNo);
                Set<String> opValSet = new HashSet<>(8);

                QFilter qFilter = new QFilter("number", "=", serviceNumber);
                // The group's number is resolved to its id because the configuration query below
                // filters group by id.
                DynamicObject serviceGroup = QueryServiceHelper.queryOne("msmod_reservesergroup", "id", qFilter.toArray());

                QFilter fs = new QFilter("group", "=", serviceGroup.getLong("id"))
                        .and(new QFilter("billobject", "=", billNo)).and("enable", "=", "1");
                DynamicObjectCollection serviceCol = QueryServiceHelper.query("msmod_reserve_service_cfg",
                        "id,billoperation", fs.toArray());
                // allMatch is also true when the query returns no rows, so an empty result deletes
                // the rule set too. For example, if enabled ids {1,2} are both being deleted, the
                // rule set is deleted; with {1,2,3}, the operations of config 3 are kept.
                if (serviceCol.stream().allMatch(cfg -> serviceIdList.contains(cfg.getLong("id")))) {
                    QFilter delFilter = new QFilter("opbizrule", "=", serviceNumber)
                            .and("objecttype", "=", billNo);
                    DeleteServiceHelper.delete("bos_opbizruleset", delFilter.toArray());
                } else {
                    for (DynamicObject serviceCfg : serviceCol) {
                        if (!serviceIdList.contains(serviceCfg.getLong("id"))) {
                            // billoperation is a comma-separated list of operation keys. Empty
                            // pieces, such as from a trailing comma, are skipped, and the set
                            // removes duplicates.
                            String[] opArray = serviceCfg.getString("billoperation").split(",");
                            for (String op : opArray) {
                                if (StringUtils.isNotEmpty(op)) {
                                    opValSet.add(op);
                                }
                            }
                        }
                    }
                    // Only the operations of configurations that stay enabled and are not being
                    // deleted reach the helper.
                    ReserveServiceCfgHelper.updateOpBizInfo(serviceIdList, serviceNumber, billNo, opValSet);
                }
            }
        }
    }
}
