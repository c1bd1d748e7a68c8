/*
 * Holds the field keys used to read and write purchase order amounts, with defaults for the header
 * and for the billentry rows. Each key has its own setter, so a bill with other field names can
 * remap one key and keep the rest. getInstance returns a fresh object, so remapping one instance
 * never affects another. The two array methods rebuild their arrays from the current field values
 * on each call.
 */
package kd.mpscmm.msbd.business.helper.botp;

/**
 * 采购订单金额计算涉及的字段标识（表头、物料明细分录 billentry）
 */
public class AmountPropertyKey {

    // 表头
    private String isTax = "istax";
    /**
     * exchangerate and exchangetype are separate keys, so the rate and its type can be remapped
     * independently.
     */
    private String exChangeRate = "exchangerate";
    private String exchangeType = "exchangetype";
    private String settleCurrency = "settlecurrency";
    /**
     * currency and settlecurrency are distinct keys and may point to different fields on a bill.
     */
    private String currency = "currency";

    // 分录
    private String qty = "qty";
    private String price = "price";
    private String priceAndTax = "priceandtax";
    private String taxRate = "taxrate";
    private String discountType = "discounttype";
    private String discountRate = "discountrate";
    private String discountAmount = "discountamount";
    private String amount = "amount";
    private String taxAmount = "taxamount";
    private String amountAndTax = "amountandtax";
    /**
     * The cur-prefixed keys name the local-currency amount fields, matching the cur amount values
     * held by POAmountInfo.
     */
    private String curAmount = "curamount";
    private String curTaxAmount = "curtaxamount";
    private String curAmountAndTax = "curamountandtax";
    /**
     * The getter is named getChangeType, but the default key is entrychangetype, not changetype.
     */
    private String changeType = "entrychangetype";

    /**
     * The public constructor gives the same defaults as getInstance.
     */
    public AmountPropertyKey() {
    }

    /**
     * 默认字段标识（每次返回新对象，调用方可按单据改写）
     */
    public static AmountPropertyKey getInstance() {
        return new AmountPropertyKey();
    }

    /**
     * Always five header keys in this order: istax, exchangerate, exchangetype, settlecurrency,
     * currency. After setCurrency("localcurrency"), the last element is localcurrency.
     */
    public String[] getHeadPropertyKeyArray() {
        return new String[] {isTax, exChangeRate, exchangeType, settleCurrency, currency};
    }

    /**
     * Fourteen entry keys in a fixed order ending with the change type key; a key changed by a
     * setter appears on the next call.
     */
    public String[] getEntryPropertyKeyArray() {
        return new String[] {qty, price, priceAndTax, taxRate, discountType, discountRate, discountAmount, amount,
            taxAmount, amountAndTax, curAmount, curTaxAmount, curAmountAndTax, changeType};
    }

    public String getIsTax() {
        return isTax;
    }

    /**
     * Setters do not check their argument, so a null key would appear as null in the arrays above.
     */
    public void setIsTax(String isTax) {
        this.isTax = isTax;
    }

    public String getExChangeRate() {
        return exChangeRate;
    }

    public void setExChangeRate(String exChangeRate) {
        this.exChangeRate = exChangeRate;
    }

    public String getExchangeType() {
        return exchangeType;
    }

    public void setExchangeType(String exchangeType) {
        this.exchangeType = exchangeType;
    }

    public String getSettleCurrency() {
        return settleCurrency;
    }

    public void setSettleCurrency(String settleCurrency) {
        this.settleCurrency = settleCurrency;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getQty() {
        return qty;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPriceAndTax() {
        return priceAndTax;
    }

    public void setPriceAndTax(String priceAndTax) {
        this.priceAndTax = priceAndTax;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public String getDiscountRate() {
        return discountRate;
    }

    public void setDiscountRate(String discountRate) {
        this.discountRate = discountRate;
    }

    public String getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(String discountAmount) {
        this.discountAmount = discountAmount;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(String taxAmount) {
        this.taxAmount = taxAmount;
    }

    public String getAmountAndTax() {
        return amountAndTax;
    }

    public void setAmountAndTax(String amountAndTax) {
        this.amountAndTax = amountAndTax;
    }

    public String getCurAmount() {
        return curAmount;
    }

    public void setCurAmount(String curAmount) {
        this.curAmount = curAmount;
    }

    public String getCurTaxAmount() {
        return curTaxAmount;
    }

    public void setCurTaxAmount(String curTaxAmount) {
        this.curTaxAmount = curTaxAmount;
    }

    public String getCurAmountAndTax() {
        return curAmountAndTax;
    }

    public void setCurAmountAndTax(String curAmountAndTax) {
        this.curAmountAndTax = curAmountAndTax;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }
}
