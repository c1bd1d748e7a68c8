/*
 * Extends BillAmountInfo with local-currency amounts, a settlement price precision that defaults
 * to 10, and the field key set in use. Computed values are collected into amountKV, keyed by field
 * key, for writing back to the entry. amountKV is a LinkedHashMap, so values keep the order they
 * were put in, and putting an existing key replaces its value in place.
 */
package kd.mpscmm.msbd.business.helper.botp;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.mpscmm.msbd.common.pojo.BillAmountInfo;

/**
 * 采购订单分录金额计算的入参与结果：计算结果按字段标识放入 amountKV，供写回分录
 */
public class POAmountInfo extends BillAmountInfo {

    // 结算单价精度
    private int settlePricePrecision = 10;

    // 本位币金额
    private BigDecimal curAmount;

    // 本位币税额
    private BigDecimal curTaxAmount;

    // 本位币价税合计
    private BigDecimal curAmountAndTax;

    // 字段标识
    private AmountPropertyKey propertyKey;

    // 计算结果：字段标识 -> 值
    private final Map<String, Object> amountKV = new LinkedHashMap<>(16);

    /**
     * 记录一个计算结果，字段标识为空时忽略
     */
    public void put(String key, Object value) {
        // A null key is skipped without error, so a result with no field key is not recorded.
        if (key != null) {
            amountKV.put(key, value);
        }
    }

    public Map<String, Object> getAmountKV() {
        // Returns the map itself, so callers see later puts and can change its contents.
        return amountKV;
    }

    public AmountPropertyKey getPropertyKey() {
        return propertyKey;
    }

    public void setPropertyKey(AmountPropertyKey propertyKey) {
        this.propertyKey = propertyKey;
    }

    public int getSettlePricePrecision() {
        return settlePricePrecision;
    }

    public void setSettlePricePrecision(int settlePricePrecision) {
        this.settlePricePrecision = settlePricePrecision;
    }

    public BigDecimal getCurAmount() {
        return curAmount;
    }

    public void setCurAmount(BigDecimal curAmount) {
        this.curAmount = curAmount;
    }

    public BigDecimal getCurTaxAmount() {
        return curTaxAmount;
    }

    public void setCurTaxAmount(BigDecimal curTaxAmount) {
        this.curTaxAmount = curTaxAmount;
    }

    public BigDecimal getCurAmountAndTax() {
        return curAmountAndTax;
    }

    public void setCurAmountAndTax(BigDecimal curAmountAndTax) {
        this.curAmountAndTax = curAmountAndTax;
    }
}
