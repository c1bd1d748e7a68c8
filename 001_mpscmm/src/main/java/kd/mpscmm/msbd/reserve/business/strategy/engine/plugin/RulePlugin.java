package kd.mpscmm.msbd.reserve.business.strategy.engine.plugin;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.strategy.QtyStore;

/**
 * 策略方案规则插件
 *
 */
public interface RulePlugin {

    /**
     * 方法就地执行
     */
    QtyStore execute(ReserveContext reserveContext, DynamicObject entryObj, Row row);
}
