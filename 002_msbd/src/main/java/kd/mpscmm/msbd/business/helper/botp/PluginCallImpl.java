/*
 * Wraps one call to an IAmountCalculateCasePlugin. The constructor captures the entity name, the
 * amount map and the already computed amount and tax. When call runs for a plugin, these are
 * passed to calculteAmountAndTax.
 */
package kd.mpscmm.msbd.business.helper.botp;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.extplugin.PluginCall;
import kd.sdk.scmc.sm.extpoint.IAmountCalculateCasePlugin;

/**
 * 扩展点 SCMC_SM_BILL_CALCULTEAMOUNTANDTAX 的调用：把已计算的价税合计与金额信息交给客户化插件，取回插件算出的价税合计
 *
 * @param <T> 扩展插件类型
 * @param <R> 返回值类型（价税合计 BigDecimal）
 */
public class PluginCallImpl<T extends IAmountCalculateCasePlugin, R> implements PluginCall<T, R> {

    // 已计算的价税合计
    private final BigDecimal amountAndTax;

    // 单据标识
    private final String entityName;

    // 已计算的金额信息及插件要求的字段值
    private final Map<String, Object> amountMap;

    public PluginCallImpl(BigDecimal amountAndTax, String entityName, Map<String, Object> amountMap) {
        this.amountAndTax = amountAndTax;
        this.entityName = entityName;
        this.amountMap = amountMap;
    }

    @SuppressWarnings("unchecked")
    @Override
    public R call(T plugin) {
        BigDecimal result = plugin.calculteAmountAndTax(entityName, amountMap, amountAndTax);
        // A null from the plugin keeps the computed value: a computed 113.00 with a null result
        // gives 113.00. The cast to R is unchecked, so the value is a BigDecimal whatever R is
        // declared as.
        return (R) (result == null ? amountAndTax : result);
    }
}
