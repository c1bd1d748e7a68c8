/*
 * After a status change on reserve service configurations, rebuilds the operation rule set for
 * each affected pair of service group and bill object. The changed configurations' ids are mapped
 * to their group and bill numbers. For each distinct pair, all enabled configurations are queried.
 * If none remain, the rule set is deleted. Otherwise it is loaded or created, its entry rows are
 * replaced with the union of the configurations' operation keys, and it is saved.
 */
package kd.mpscmm.msbd.reserve.op;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 预留服务配置算法--状态变化
 *
 * @Description 预留服务配置算法--状态变化
 */
public class ReserveServiceStatusOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(ReserveServiceStatusOp.class);

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();

        Set<Long> groupIdSet = new HashSet<>(8);

        for (DynamicObject dataEntity : dataEntities) {
            // Collects the configuration ids of the operated entities; the query below maps them
            // to group and bill numbers.
            groupIdSet.add(dataEntity.getLong("id"));
        }
        QFilter cfgFilter = new QFilter("id", "in", groupIdSet);
        DynamicObjectCollection selectCfg = QueryServiceHelper.query("msmod_reserve_service_cfg", "group.number,billobject.number", cfgFilter.toArray());
        // 收集涉及的服务分组与单据组合
        Set<String> serviceBillSet = new HashSet<>(16);
        for (DynamicObject cfg : selectCfg) {
            StringBuilder sb = new StringBuilder();
            // Each pair is joined with a comma and split again below; for example, S01 and B02
            // become "S01,B02". The set ensures each pair is handled once.
            sb.append(cfg.getString("group.number")).append(",").append(cfg.getString("billobject.number"));
            serviceBillSet.add(sb.toString());
        }

        // 获取当前生效的数据
        for (String str : serviceBillSet) {
            String[] cfgArray = str.split(",");
            String serviceNumber = cfgArray[0];
            String billNo = cfgArray[1];

            QFilter allCfgFilter = new QFilter("enable", "=", "1");
            allCfgFilter = allCfgFilter.and("group.number", "=", serviceNumber);
            allCfgFilter = allCfgFilter.and("billobject.number", "=", billNo);
            DynamicObjectCollection serviceCol = QueryServiceHelper.query("msmod_reserve_service_cfg",
                    "group.number,billobject.number,billoperation", allCfgFilter.toArray());

            // When no enabled configuration is left for the pair, its rule set is removed and
            // nothing is saved for it.
            if (serviceCol.size() == 0) {
                // 删除节点
                QFilter delFilter = new QFilter("opbizrule", "=", serviceNumber)
                        .and("objecttype", "=", billNo);
                DeleteServiceHelper.delete("bos_opbizruleset", delFilter.toArray());
                continue;
            }

            QFilter filter = new QFilter("opbizrule", "=", serviceNumber)
                    .and("objecttype", "=", billNo);
            DynamicObject opBiz = BusinessDataServiceHelper.loadSingle("bos_opbizruleset", filter.toArray());
            // A missing rule set is created and marked enabled; an existing one keeps its current
            // enabled value.
            if (opBiz == null) {
                opBiz = BusinessDataServiceHelper.newDynamicObject("bos_opbizruleset");
                opBiz.set("enabled", "1");
            }

            Set<String> opValSet = new HashSet<>(8);

            for (DynamicObject serviceCfg : serviceCol) {
                String[] opArray = serviceCfg.getString("billoperation").split(",");
                for (String op : opArray) {
                    if (StringUtils.isNotEmpty(op)) {
                        opValSet.add(op);
                    }
                }
            }

            // The entries are cleared before refilling so that operations of disabled
            // configurations drop out. Each distinct key gets one row; for example, "save,submit"
            // and "submit" produce two rows.
            DynamicObjectCollection entryEntity = opBiz.getDynamicObjectCollection("entryentity");
            entryEntity.clear();
            for (String opVal : opValSet) {
                DynamicObject op = entryEntity.addNew();
                op.set("operationkey", opVal);
            }
            // Both fields are set on new and loaded rule sets alike, matching the filter used to
            // find and delete them.
            opBiz.set("opbizrule", serviceNumber);
            opBiz.set("objecttype", billNo);
            SaveServiceHelper.save(new DynamicObject[]{opBiz});
        }
    }
}
