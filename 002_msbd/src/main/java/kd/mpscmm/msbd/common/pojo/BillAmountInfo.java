/*
 * Carries the inputs of an amount calculation: quantity, prices, tax rate, discount, amounts,
 * exchange rate and precisions. It also tells the caller under which field name each result
 * belongs. getProperytMappingName looks up the caller's mapping and falls back to the lower-cased
 * result key. No calculation happens here; it is plain serializable state.
 */
package kd.mpscmm.msbd.common.pojo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 单据金额计算入参（BillAmountHelper.calAmount）
 * 计算结果按 getProperytMappingName 返回的字段标识放回：
 * PRICE、PRICEANDTAX、AMOUNT、DISCOUNTAMOUNT、DISCOUNTRATE、TAXAMOUNT、AMOUNTANDTAX、CURAMOUNT、CURTAXAMOUNT、CURAMOUNTANDTAX，
 * 未映射时为其小写（price、priceandtax ...）。
 */
public class BillAmountInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    // 是否录入金额（true：按金额反算，false：按数量、单价计算）
    private boolean inputamount;

    // 是否含税
    private boolean tax;

    /**
     * Quantity of the line, with no default, so it stays null until set.
     */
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

    /**
     * The amount fields carry no defaults, so they are null until a caller or the calculation sets
     * them.
     */
    private BigDecimal amount;

    private BigDecimal taxAmount;

    private BigDecimal amountAndTax;

    // 汇率
    private BigDecimal exChangeRate;

    // 是否间接汇率
    private boolean indirectExRate;

    // 结算币金额精度
    private int settleAmtPrecision = 2;

    // 本位币金额精度
    private int currencyAmtPrecision = 2;

    // 结果字段映射（key：PRICE 等，value：字段标识）
    private Map<String, String> properytMapping = new HashMap<>(16);

    /**
     * 结果项对应的字段标识，未映射时为结果项的小写
     *
     * @param key 结果项，如 PRICE、AMOUNT
     * @return 字段标识
     */
    public String getProperytMappingName(String key) {
        // A null map is tolerated and treated like a missing entry.
        String name = properytMapping == null ? null : properytMapping.get(key);
        // An empty mapped name also falls back. Key "PRICE" with no entry gives "price", while a
        // mapping of PRICE to "pricefield" gives "pricefield".
        if (name == null || name.isEmpty()) {
            return key.toLowerCase(Locale.ROOT);
        }
        return name;
    }

    /**
     * Returns the live map, so a caller can add mappings to it directly instead of replacing it.
     */
    public Map<String, String> getProperytMapping() {
        return properytMapping;
    }

    /**
     * Null is accepted; lookups then fall back to the lower-cased key for every result.
     */
    public void setProperytMapping(Map<String, String> properytMapping) {
        this.properytMapping = properytMapping;
    }

    public boolean isInputamount() {
        return inputamount;
    }

    public void setInputamount(boolean inputamount) {
        this.inputamount = inputamount;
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

    /**
     * Both precisions default to 2 decimal places when never set.
     */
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
}
