/*
 * Sales order variant of POAmountInfo that also carries the entity name and the entry row, both
 * fixed at construction. Setting the exchange type also sets the parent's indirect rate flag.
 * convertMap copies the current amounts into a new map keyed by the standard field names.
 */
package kd.mpscmm.msbd.business.helper.botp;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 销售订单分录金额计算的入参与结果：与采购订单的金额信息相同，另带单据标识、分录行和汇率类型
 */
public class SOAmountInfo extends POAmountInfo {

    // 单据标识
    private final String entityName;

    // 参与计算的分录行
    private final DynamicObject entryInfo;

    // 汇率类型：0 直接汇率，1 间接汇率
    private String exchangeType;

    public SOAmountInfo(String entityName, DynamicObject entryInfo) {
        this.entityName = entityName;
        this.entryInfo = entryInfo;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject getEntryInfo() {
        return entryInfo;
    }

    public String getExchangeType() {
        return exchangeType;
    }

    public void setExchangeType(String exchangeType) {
        this.exchangeType = exchangeType;
        // Only "1" sets the indirect flag; "0", null or any other value clears it, and
        // exchangeType and the flag change together.
        setIndirectExRate("1".equals(exchangeType));
    }

    /**
     * 税率，为空时为0
     */
    @Override
    public BigDecimal getTaxRate() {
        BigDecimal taxRate = super.getTaxRate();
        // Callers of this override never get null: an unset rate gives 0.
        return taxRate == null ? BigDecimal.ZERO : taxRate;
    }

    /**
     * 已计算的金额信息，key 为单据字段标识
     */
    public Map<String, Object> convertMap() {
        // Keys are fixed default names, not the ones from getPropertyKey(), so remapping an
        // AmountPropertyKey leaves this map unchanged. taxrate goes through the override, so it is
        // 0 rather than null.
        Map<String, Object> map = new HashMap<>(32);
        map.put("istax", isTax());
        map.put("qty", getQty());
        map.put("price", getPrice());
        map.put("priceandtax", getPriceAndTax());
        map.put("taxrate", getTaxRate());
        map.put("discounttype", getDiscountType());
        map.put("discountrate", getDiscountRate());
        map.put("discountamount", getDiscountAmount());
        map.put("amount", getAmount());
        map.put("taxamount", getTaxAmount());
        map.put("amountandtax", getAmountAndTax());
        map.put("exchangerate", getExChangeRate());
        map.put("exchangetype", getExchangeType());
        map.put("curamount", getCurAmount());
        map.put("curtaxamount", getCurTaxAmount());
        map.put("curamountandtax", getCurAmountAndTax());
        return map;
    }
}
