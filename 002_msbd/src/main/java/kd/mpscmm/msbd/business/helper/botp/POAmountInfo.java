package kd.mpscmm.msbd.business.helper.botp;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 采购订单分录金额计算的入参与结果：计算结果按字段标识放入 amountKV，供写回分录
 */
public class POAmountInfo {

    // 是否含税
    private boolean tax;

    // 数量
    private BigDecimal qty;

    // 单价
    private BigDecimal price;

    // 含税单价
    private BigDecimal priceAndTax;

    // 税率（%）
    private BigDecimal taxRate;

    // 折扣方式
    private String discountType;

    // 折扣率（%）或单位折扣额
    private BigDecimal discountRate;

    // 折扣额
    private BigDecimal discountAmount;

    // 汇率
    private BigDecimal exChangeRate;

    // 是否间接汇率
    private boolean indirectExRate;

    // 结算单价精度
    private int settlePricePrecision = 10;

    // 结算金额精度
    private int settleAmtPrecision = 2;

    // 本位币金额精度
    private int currencyAmtPrecision = 2;

    // 金额
    private BigDecimal amount;

    // 税额
    private BigDecimal taxAmount;

    // 价税合计
    private BigDecimal amountAndTax;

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
        if (key != null) {
            amountKV.put(key, value);
        }
    }

    public Map<String, Object> getAmountKV() {
        return amountKV;
    }

    public AmountPropertyKey getPropertyKey() {
        return propertyKey;
    }

    public void setPropertyKey(AmountPropertyKey propertyKey) {
        this.propertyKey = propertyKey;
    }

    public boolean isTax() {
        return tax;
    }

    public void setTax(boolean tax) {
        this.tax = tax;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getPriceAndTax() {
        return priceAndTax;
    }

    public void setPriceAndTax(BigDecimal priceAndTax) {
        this.priceAndTax = priceAndTax;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public BigDecimal getDiscountRate() {
        return discountRate;
    }

    public void setDiscountRate(BigDecimal discountRate) {
        this.discountRate = discountRate;
    }

    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(BigDecimal discountAmount) {
        this.discountAmount = discountAmount;
    }

    public BigDecimal getExChangeRate() {
        return exChangeRate;
    }

    public void setExChangeRate(BigDecimal exChangeRate) {
        this.exChangeRate = exChangeRate;
    }

    public boolean getIndirectExRate() {
        return indirectExRate;
    }

    public void setIndirectExRate(boolean indirectExRate) {
        this.indirectExRate = indirectExRate;
    }

    public int getSettlePricePrecision() {
        return settlePricePrecision;
    }

    public void setSettlePricePrecision(int settlePricePrecision) {
        this.settlePricePrecision = settlePricePrecision;
    }

    public int getSettleAmtPrecision() {
        return settleAmtPrecision;
    }

    public void setSettleAmtPrecision(int settleAmtPrecision) {
        this.settleAmtPrecision = settleAmtPrecision;
    }

    public int getCurrencyAmtPrecision() {
        return currencyAmtPrecision;
    }

    public void setCurrencyAmtPrecision(int currencyAmtPrecision) {
        this.currencyAmtPrecision = currencyAmtPrecision;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getAmountAndTax() {
        return amountAndTax;
    }

    public void setAmountAndTax(BigDecimal amountAndTax) {
        this.amountAndTax = amountAndTax;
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
