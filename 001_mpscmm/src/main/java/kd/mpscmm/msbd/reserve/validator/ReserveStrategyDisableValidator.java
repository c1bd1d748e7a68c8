/*
 * Stops reserve strategies from being disabled while a reserve scheme still references them. One
 * query covers the whole batch: it collects the strategy ids from scheme strategy rows that point
 * at any strategy being disabled. Each strategy found there gets an error.
 */
package kd.mpscmm.msbd.reserve.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReserveStrategyDisableValidator extends AbstractValidator {
    @Override
    public void validate() {
        Set<Object> pkIds = new HashSet<>(this.dataEntities.length);
        for (ExtendedDataEntity entity : this.dataEntities) {
            pkIds.add(entity.getBillPkId());
        }
        // With no entities there is nothing to query, so the query is never built.
        if (pkIds.isEmpty()) {
            return;
        }
        QFilter strategyFilter = new QFilter("strategy_entry.strategy", "in", pkIds);
        // 所有已引用策略
        DataSet scheme =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "msmod_reserve_scheme", "strategy_entry.strategy as strategy",
                        strategyFilter.toArray(),
                        null);
        Set<Object> strategyIds = new HashSet<>(this.dataEntities.length);
        // forEach reads every row of the data set, and a strategy used by several schemes lands in
        // the set only once.
        scheme.forEach(
                v -> strategyIds.add(v.get("strategy"))
        );
        for (ExtendedDataEntity entity : this.dataEntities) {
            // 当前策略已被预留方案引用时，不允许禁用
            if (strategyIds.contains(entity.getBillPkId())) {
                addErrorMessage(entity, ResManager.loadKDString("该策略已被其他预留方案使用，不允许禁用。", "ReserveStrategyDisableValidator_0"
                        , "mpscmm-mscommon-reserve", new Object[0]));
            }
        }
    }

}
