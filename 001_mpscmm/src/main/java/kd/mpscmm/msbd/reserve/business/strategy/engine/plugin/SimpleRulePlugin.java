/*
 * Sample rule plugin: it wraps the stock row in a new QtyStore, lowers both the base-unit quantity
 * and the stock quantity by 10, and puts one fixed key into the context's extension data.
 */
package kd.mpscmm.msbd.reserve.business.strategy.engine.plugin;

import java.math.BigDecimal;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.strategy.QtyStore;

/**
 * 示例规则插件
 *
 */
public class SimpleRulePlugin implements RulePlugin {

    /**
     * 就地执行
     */
    @Override
    public QtyStore execute(ReserveContext context, DynamicObject entryObj, Row row) {
        QtyStore store = new QtyStore(row);
        // 基本单位库存 - 10
        store.setBaseQty(store.getBaseQty().subtract(BigDecimal.TEN));
        // 库存数量 - 10
        store.setQty(store.getQty().subtract(BigDecimal.TEN));

        // 扩展字段数据
        context.getExtensionContext().put("adasd", "asdasdas");

        return store;
    }
}
