/*
 * Validates reserve scheme bills with two independent checks for each bill, and both checks may
 * add errors. checkStrategy allows a scheme without autoreserve at most one strategy row.
 * checkSchemeDetail runs when the aggregate-reservation config has isAggregate and
 * compatibleDetail on and the scheme itself is not aggregate. In that case getAllRuleMap collects
 * the rule ids referenced by every strategy row and loads those rules. Each non-predict rule must
 * then cover every aggregate field with a row whose compare type is in compareList.
 */
package kd.mpscmm.msbd.reserve.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;

public class ReserveSchemeValidator extends AbstractValidator {

    /**
     * Compare types that count as covering an aggregate dimension, so a row with any other compare
     * type does not satisfy the check.
     */
    private final List<String> compareList = new ArrayList<>(Arrays.asList("=", "A", "F"));
    @Override
    public void validate() {
        for (ExtendedDataEntity entity : dataEntities) {
            this.checkStrategy(entity);
            this.checkSchemeDetail(entity);
        }
    }

    private void checkSchemeDetail(ExtendedDataEntity entity) {
        // 校验明细预留方案的规则是否配置了所有总量预留维度
        Map<String, Object> aggregateCfg = ReserveAggregateHelper.getAggregateConfig();
        boolean isAggregate = (boolean) aggregateCfg.get("isAggregate");
        List<String> aggregateField = (List<String>) aggregateCfg.get("aggregateField");
        boolean compatibleDetail = (boolean) aggregateCfg.get("compatibleDetail");

        // 启用了总量预留的情况下，如果兼容明细预留，明细预留方案中需要为所有总量预留维度配置比较方式为 =、A、F 的规则行
        boolean aggregate = (boolean) entity.getDataEntity().get("aggregate");
        if (isAggregate && compatibleDetail && !aggregate) {
            // 获取方案关联的预留规则
            Map<Object, DynamicObject> reserveRule = this.getAllRuleMap(entity);
            for (Map.Entry<Object, DynamicObject> entry : reserveRule.entrySet()) {
                DynamicObject rule = entry.getValue();
                // 非预计入预留规则才校验
                if (!rule.getBoolean("ispredict")) {
                    DynamicObjectCollection ruleEntryList = rule.getDynamicObjectCollection("rule_entry");
                    // Example: with aggregate fields [x, y], a rule whose rows are (A, x) and (F,
                    // y) passes, while a rule with only (=, x) fails on y.
                    for (String field : aggregateField) {
                        boolean isFind = false;
                        for (DynamicObject ruleRow : ruleEntryList) {
                            if (compareList.contains(ruleRow.getString("compare_type"))
                                    && field.equals(ruleRow.getString("std_inv_col_no"))) {
                                isFind = true;
                                break;
                            }
                        }
                        if (!isFind) {
                            String msg = ResManager.loadKDString("启用总量预留，明细预留方案.预留策略.非预计入预留规则需要配置所有总量预留维度的供需匹配关系，请检查预留策略.预留规则。",
                                    "ReserveSchemeValidator_4", "mpscmm-mscommon-reserve"
                                    , new Object[0]);
                            this.addMessage(entity, msg, ErrorLevel.Error);
                            // Returning after the first uncovered field ends the check for the
                            // whole scheme, so a scheme gets at most one such message even if
                            // several rules fall short.
                            return;
                        }
                    }
                }
            }
        }
    }

    // 获取方案下所有预留策略引用的预留规则
    private Map<Object, DynamicObject> getAllRuleMap(ExtendedDataEntity entity) {
        // 遍历预留方案子单据体
        DynamicObjectCollection dynamicObjectCollection = entity.getDataEntity().getDynamicObjectCollection("strategy_entry");
        // Ids repeat when several strategies reference the same rule.
        List<Long> ruleIdList = new ArrayList<>(16);
        for (DynamicObject entry : dynamicObjectCollection) {
            // 遍历每一个预留策略, 获取每一个预留策略下的预留规则
            DynamicObject strategy = entry.getDynamicObject("strategy");
            // Strategy rows with no strategy selected are skipped.
            if (strategy != null) {
                DynamicObjectCollection ruleEntries = strategy.getDynamicObjectCollection("rule_entry");
                for (DynamicObject ruleEntry : ruleEntries) {
                    DynamicObject ruleEntryDynamicObject = ruleEntry.getDynamicObject("reserve_inv_rule");
                    // Each rule row must reference a rule with a Long primary key, because a null
                    // reserve_inv_rule would throw here.
                    Long pkValue = (Long)ruleEntryDynamicObject.getPkValue();
                    ruleIdList.add(pkValue);
                }
            }
        }
        // 所有预留规则id
        QFilter qFilter = new QFilter("id", "in", ruleIdList);

        return BusinessDataServiceHelper.loadFromCache("msmod_reserve_inv_rule", qFilter.toArray());
    }

    private void checkStrategy(ExtendedDataEntity entity){
        // 获取并判断预留策略
        DynamicObject billObj = entity.getDataEntity();
        boolean isAuto = billObj.getBoolean("autoreserve");
        DynamicObjectCollection strategyEntryList = billObj.getDynamicObjectCollection("strategy_entry");
        // 手工预留方案只允许一条策略
        if (!isAuto) {
            // Only more than one row is rejected, so a manual scheme with zero strategy rows
            // passes this check.
            if (strategyEntryList.size() > 1){
                this.addMessage(entity, ResManager.loadKDString("手工预留方案只允许维护一条预留策略。",
                        "ReserveSchemeValidator_3", "mpscmm-mscommon-reserve"
                        , new Object[0]), ErrorLevel.Error);
            }
        }
    }
}
