/*
 * Checks reserve strategies against the reserve schemes that use them. For each entity that has a
 * rule_entry collection, it queries on the scm route the schemes that reference the strategy's
 * primary key and passes them to checkSchemeDetail. That method reads the aggregate configuration
 * and checks rules only when three things hold: aggregate reserve is on, compatibleDetail is on,
 * and at least one referencing scheme has faggregate false. Then every rule that is not a predict
 * rule must have, for each aggregate field, a row whose compare_type is in compareList and whose
 * std_inv_col_no equals that field.
 */
package kd.mpscmm.msbd.reserve.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;
import kd.mpscmm.msbd.reserve.business.strategy.StrategyEngine;

/**
 * @description: 预留策略校验：启用总量预留且策略被明细预留方案引用时，校验非预计入规则的供需匹配维度
 */
public class ReserveStrategyValidator extends AbstractValidator {
    /**
     * Only rows with one of these compare types count as a supply-demand match for an aggregate
     * dimension; any other compare_type leaves the dimension unmatched.
     */
    private final List<String> compareList = new ArrayList<>(Arrays.asList("=", "A", "F"));
    @Override
    public void validate() {
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject billObj = entity.getDataEntity();
            DynamicObjectCollection entryList = billObj.getDynamicObjectCollection("rule_entry");
            // An entity without rule entries is skipped before any database query is made.
            if (entryList == null) {
                continue;
            }
            // The primary key is cast to Long and appended straight into the SQL text, so it must
            // be a Long value.
            Long pkValue = (Long) entity.getDataEntity().getPkValue();
            // 查询引用该预留策略的预留方案
            StringBuilder sql = new StringBuilder();
            sql.append("select a.f_number, a.faggregate,b.f_strategy_id from t_msmod_reserve_scheme a left join ")
               .append("t_scheme_strategy b on a.fid = b.fid where b.f_strategy_id = ").append(pkValue);
            DataSet dataSet = DBQueryDataSet(sql);
            // The dataset is fully drained inside checkSchemeDetail, then closed here.
            checkSchemeDetail(entity, entryList, dataSet);
            dataSet.close();
        }
    }


    /**
     *  根据sql查询结果
     * @param sql 查询语句
     * @return 查询结果
     */
    private DataSet DBQueryDataSet(StringBuilder sql) {
        // datasource
        String alogKey = this.getClass().getName();
        // Both the route and the algo key (the class name) are fixed, so every query goes to the
        // scm database.
        DBRoute route = DBRoute.of("scm");
        return DB.queryDataSet(alogKey, route, sql.toString());
    }

    /**
     * 启用总量预留且兼容明细预留时，若策略被明细预留方案引用，校验非预计入规则是否配置了所有总量预留维度
     * @param entity 数据包
     * @param entryList 分录
     * @param dataSet 引用该策略的预留方案
     */
    private void checkSchemeDetail(ExtendedDataEntity entity, DynamicObjectCollection entryList, DataSet dataSet) {
        Map<String, Object> aggregateCfg = ReserveAggregateHelper.getAggregateConfig();
        // Unboxing these casts throws NullPointerException if the configuration map lacks
        // isAggregate or compatibleDetail.
        boolean isAggregate = (boolean) aggregateCfg.get("isAggregate");
        List<String> aggregateField = (List<String>) aggregateCfg.get("aggregateField");
        boolean compatibleDetail = (boolean) aggregateCfg.get("compatibleDetail");
        boolean hasDetailScheme = false;
        // 是否存在引用该策略的明细（非总量）预留方案
        while (dataSet.hasNext()) {
            // The loop reads every row even after a match, and one non-aggregate scheme is enough
            // to require the check.
            if (!dataSet.next().getBoolean("faggregate")) {
                hasDetailScheme = true;
            }
        }
        // All three flags must be true; for example, aggregate on with compatibleDetail off
        // returns without checking any rule.
        if (!(isAggregate && compatibleDetail && hasDetailScheme)) {
            return;
        }
        // 启用总量预留、兼容明细预留且被明细预留方案引用时才需要校验
        Map<Object, DynamicObject> ruleMap = StrategyEngine.getRuleMap(entryList);
        // 非预计入预留规则需要配置所有总量预留维度的供需关系信息
        for (DynamicObject rule : ruleMap.values()) {
            // Predict rules are exempt from the dimension requirement.
            if (rule.getBoolean("ispredict")) {
                continue;
            }
            DynamicObjectCollection ruleEntryList = rule.getDynamicObjectCollection("rule_entry");
            // Example: aggregateField [material, unit] with rows (material, "=") and (unit, ">")
            // fails on unit, because ">" is not in compareList.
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
                    String msg = ResManager.loadKDString("启用总量预留，预留策略被明细预留方案引用，非预计入预留规则需要配置所有总量预留维度的供需匹配关系，请检查预留规则。",
                            "ReserveStrategyValidator_2", "mpscmm-mscommon-reserve");
                    addMessage(entity, msg, ErrorLevel.Error);
                    // Returning after the first missing field means each entity gets at most one
                    // error message.
                    return;
                }
            }
        }
    }
}
