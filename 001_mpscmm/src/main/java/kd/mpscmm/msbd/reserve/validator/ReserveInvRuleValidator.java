/*
 * Validates reserve inventory rule bills in two stages for each bill. checkRuleFiled reads the
 * standard inventory column map for the bill's supply source object. It reports rows with compare
 * type "=", ">" or "<" that have no value source. When the reserved material is a header field, it
 * also reports rows whose supply column lies in the bill entry. Then, if the aggregate-reservation
 * config has both isAggregate and compatibleDetail on and the rule is not a predict rule, a SQL
 * query finds the reserve schemes that reach this rule through their strategies. If any of them is
 * a detail scheme, every aggregate field must be matched by a rule row whose compare type is in
 * compareList.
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
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;

/**
 * 预留规则校验类
 */
public class ReserveInvRuleValidator extends AbstractValidator {
    /**
     * Compare types that count as covering an aggregate dimension, so rows with ">" or "<" do not
     * satisfy the aggregate check.
     */
    private final List<String> compareList = new ArrayList<>(Arrays.asList("=", "A", "F"));

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : dataEntities) {
            checkRuleFiled(entity);
            // 启用总量预留且兼容明细预留时，校验规则是否配置了所有总量预留维度
            Map<String, Object> aggregateCfg = ReserveAggregateHelper.getAggregateConfig();
            boolean isAggregate = (boolean) aggregateCfg.get("isAggregate");
            boolean compatibleDetail = (boolean) aggregateCfg.get("compatibleDetail");

            // 非预计入预留规则才校验
            if (isAggregate && compatibleDetail && !entity.getDataEntity().getBoolean("ispredict")) {
                List<String> aggregateFieldList = (List<String>) aggregateCfg.get("aggregateField");
                DynamicObject billObj = entity.getDataEntity();
                Long pkValue = (Long) billObj.getPkValue();
                StringBuilder sql = new StringBuilder();
                // The query goes from this rule's id through t_scheme_ruleentry to the strategies
                // using it, then through t_scheme_strategy to the schemes holding those
                // strategies, and returns each scheme's faggregate flag.
                sql.append("select a.f_number, a.faggregate,b.f_strategy_id from t_msmod_reserve_scheme a join ")
                        .append("t_scheme_strategy b on a.fid = b.fid  where b.f_strategy_id in(")
                        .append("select c.fid from t_msmod_stragtegy c join t_scheme_ruleentry d on c.fid=d.fid where d.f_pick_inv_rule_id = ")
                        .append(pkValue).append(") ");
                DataSet dataSet = queryDataSet(sql);
                boolean hasDetailScheme = false;
                // Every row is read, and a single scheme with faggregate false is enough to
                // require the aggregate-field check.
                while (dataSet.hasNext()) {
                    if (!dataSet.next().getBoolean("faggregate")) {
                        hasDetailScheme = true;
                    }
                }
                dataSet.close();
                // 明细预留方案时，校验
                if (hasDetailScheme) {
                    DynamicObjectCollection ruleEntryList = billObj.getDynamicObjectCollection("rule_entry");
                    // Example: aggregate fields [x, y] with rule rows (=, x) and (>, y) find x but
                    // not y, since ">" is not in compareList, so one error is added; the break
                    // stops at the first missing field, so a bill gets at most one such message.
                    for (String field : aggregateFieldList) {
                        boolean isFind = false;
                        for (DynamicObject ruleRow : ruleEntryList) {
                            if (compareList.contains(ruleRow.getString("compare_type"))
                                    && field.equals(ruleRow.getString("std_inv_col_no"))) {
                                isFind = true;
                                break;
                            }
                        }
                        if (!isFind) {
                            String msg = ResManager.loadKDString("启用总量预留，预留规则已被明细预留方案引用，非预计入预留规则需要配置所有总量预留维度的供需匹配关系，请检查预留规则。",
                                    "ReserveInvRuleValidator_1", "mpscmm-mscommon-reserve"
                                    , new Object[0]);
                            this.addMessage(entity, msg, ErrorLevel.Error);
                            break;
                        }
                    }
                }
            }
        }
    }

    private DataSet queryDataSet(StringBuilder sql) {
        // Runs the SQL on the scm route, labelled with this class's name.
        return DB.queryDataSet(this.getClass().getName(), DBRoute.of("scm"), sql.toString());
    }

    private void checkRuleFiled(ExtendedDataEntity entity) {
        // 获取并遍历预留规则子单据体数据
        DynamicObject billObj = entity.getDataEntity();
        DynamicObjectCollection ruleEntryList = billObj.getDynamicObjectCollection("rule_entry");
        // 标准库存字段映射关联列
        String billentry = entity.getDataEntity().get("supsrcobj.id").toString();
        Map<String, String> balColMap = ColsMapHelper.findBillColMaps(billentry, "msmod_std_inv_field").getBalColMap();

        // 预留的物料字段
        String materiel = balColMap.get("materiel");
        String billEntry = balColMap.get("billentry");
        // When the map has no materiel entry, neither row check runs, not even the value-source
        // check.
        if (materiel != null) {
            // 物料是单头字段时，不允许使用分录字段
            String[] materielArray = materiel.split("\\.");
            for (DynamicObject ruleRow : ruleEntryList) {
                // The cast needs seq to be stored as an Integer.
                int seq = (int) ruleRow.get("seq");
                String compareType = ruleRow.getString("compare_type");
                if ("=".equals(compareType) || ">".equals(compareType) || "<".equals(compareType)) {
                    String requireBillCol = ruleRow.getString("require_bill_col");
                    // An empty or null require_bill_col on an "=", ">" or "<" row adds one error
                    // naming that row's seq, and rows with other compare types need no value
                    // source.
                    if ("".equals(requireBillCol) || requireBillCol == null) {
                        addErrorMessage(entity, String.format(ResManager.loadKDString("请填写“预留规则”第%1$s行“取值方式”。",
                                "ReserveInvRuleValidator_0", "mpscmm-mscommon-reserve"
                                , new Object[0]), seq));
                    }
                }
                // 规则行对应的供给字段
                String supCol = balColMap.get(ruleRow.getString("std_inv_col_no"));
                // 供给字段属于单据体时报错
                if (materielArray.length == 1) {
                    if (billEntry != null) {
                        // A supply column whose path begins with the bill entry key belongs to the
                        // entry. The error is added once per such row, so several rows give
                        // several identical messages.
                        if (supCol != null && supCol.startsWith(billEntry)) {
                            addErrorMessage(entity, ResManager.loadKDString("预留的物料是单头字段时，不允许使用单据体（分录）字段，请检查预留映射配置。", "RuleEngine_1", "mpscmm-mscommon-reserve"
                                    , new Object[0]));
                        }
                    }
                }
            }
        }
    }
}
