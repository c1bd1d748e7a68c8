/*
 * Keeps the platform operation business rule of one bill and one service group in step with the
 * enabled task service configurations. updateOpBizRuleSet gathers the operation keys of all
 * enabled configurations. It deletes the rule when there are none, and otherwise loads or creates
 * the rule and rewrites its operation entries.
 */
package kd.mpscmm.msbd.workbench.business.register;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 任务服务配置注册：把单据上启用了任务服务（任务生成/任务撤销）的操作登记到平台的操作业务规则（bos_opbizruleset），
 * 使单据执行这些操作时触发对应的任务服务。
 */
public class TaskServiceConfOpRegister {

    private static final String TASK_SERVICE_CONF = "msbd_task_service_conf";

    private static final String OP_BIZ_RULE_SET = "bos_opbizruleset";

    private TaskServiceConfOpRegister() {
    }

    /**
     * 按单据与服务分组当前启用的任务服务配置，重建该单据的操作业务规则；没有启用的配置时删除规则
     *
     * @param entityNumber 单据标识
     * @param serviceId 服务分组id
     * @param serviceNumber 服务分组编码（操作业务规则编码）
     */
    public static void updateOpBizRuleSet(String entityNumber, Object serviceId, String serviceNumber) {
        // Only enabled configurations of this bill and this service group count.
        QFilter cfgFilter = new QFilter("billobj.number", "=", entityNumber)
                .and("group", "=", serviceId)
                .and("enable", "=", "1");
        DynamicObjectCollection cfgCol = QueryServiceHelper.query(TASK_SERVICE_CONF, "billoperation",
                cfgFilter.toArray());
        // LinkedHashSet removes duplicates and keeps the order in which keys are first seen. For
        // example, "save,submit" and "submit,audit" give save, submit, audit.
        Set<String> opKeys = new LinkedHashSet<>(8);
        for (DynamicObject cfg : cfgCol) {
            String billOperation = cfg.getString("billoperation");
            if (StringUtils.isEmpty(billOperation)) {
                continue;
            }
            // Splits on commas and skips empty pieces such as those from ",,". Spaces around a key
            // are not trimmed.
            for (String op : billOperation.split(",")) {
                if (StringUtils.isNotEmpty(op)) {
                    opKeys.add(op);
                }
            }
        }
        QFilter ruleFilter = new QFilter("opbizrule", "=", serviceNumber).and("objecttype", "=", entityNumber);
        // When no keys remain, the rule is deleted and nothing is saved.
        if (opKeys.isEmpty()) {
            DeleteServiceHelper.delete(OP_BIZ_RULE_SET, ruleFilter.toArray());
            return;
        }
        // An existing rule is reused and keeps its own enabled value; only a newly created rule is
        // set to enabled.
        DynamicObject opBiz = BusinessDataServiceHelper.loadSingle(OP_BIZ_RULE_SET, ruleFilter.toArray());
        if (opBiz == null) {
            opBiz = BusinessDataServiceHelper.newDynamicObject(OP_BIZ_RULE_SET);
            opBiz.set("enabled", "1");
        }
        DynamicObjectCollection entryEntity = opBiz.getDynamicObjectCollection("entryentity");
        // The entries are cleared and rebuilt, so operations no longer configured disappear from
        // the rule.
        entryEntity.clear();
        for (String opKey : opKeys) {
            DynamicObject op = entryEntity.addNew();
            op.set("operationkey", opKey);
        }
        // Setting both keys lets a newly created rule match the same filter the next time this
        // runs.
        opBiz.set("opbizrule", serviceNumber);
        opBiz.set("objecttype", entityNumber);
        SaveServiceHelper.save(new DynamicObject[]{opBiz});
    }
}
