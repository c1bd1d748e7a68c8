/*
 * Computes bill money figures in two ways. The calcTotalAmount overloads sum mapped entry-row
 * amounts of the billentry collection into header totals. They drop pairs whose header or entry
 * field is absent and skip rows whose change type ChangeTypeEnum.isCancel accepts. calAmount sends
 * a BillAmountInfo either to a quantity-driven path, which derives amounts from quantity and unit
 * price, or to an amount-driven path, which works back from an entered amount to unit prices. Both
 * paths apply the discount type, round amounts to the settlement precision, convert to local
 * currency through CurrencyHelper unless isZero accepts the exchange rate, and return figures
 * under the info's mapped names.
 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.mpscmm.msbd.common.enums.ChangeTypeEnum;
import kd.mpscmm.msbd.common.enums.DiscountTypeEnum;
import kd.mpscmm.msbd.common.pojo.BillAmountInfo;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;

/**
 * 计算金额helper类提供对外调用方法
 */
public class BillAmountHelper {

    /**
     * Entry field holding each row's change type, used by the overloads that take no
     * changeTypeField; a row whose value ChangeTypeEnum.isCancel accepts is left out of the
     * totals.
     */
    private static final String DEFAULT_CHANGE_TYPE = "entrychangetype";

    /**
     * Key of the entry collection that calcTotalAmount sums; every overload reads this collection
     * and none lets the caller name another one.
     */
    private static final String DEFAULT_BILL_ENTRY = "billentry";

    /**
     * 按照标准单据的表头字段ID合计金额
     * 单据分录字段变更类型字段标识：entrychangetype
     *
     * @param bill 单据对象
     * @return 合计后的金额（key-表头ID, value-金额合集）
     */
    public static Map<String, BigDecimal> calcTotalAmount(DynamicObject bill) {
        // Delegates with the default change-type field, so the standard five header totals are
        // summed from the standard entry fields.
        return calcTotalAmount(bill, DEFAULT_CHANGE_TYPE);
    }

    /**
     * 按照标准单据的表头字段ID合计金额
     *
     * @param bill 单据对象
     * @param changeTypeField 分录行变更类型字段标识
     * @return 合计后的金额（key-表头ID, value-金额合集）
     */
    public static Map<String, BigDecimal> calcTotalAmount(DynamicObject bill, String changeTypeField) {
        // Standard mapping from each header total field to the entry field it sums: net amount,
        // tax amount, tax-inclusive total and the two local-currency amounts. Pairs whose fields
        // are missing from the bill or the entry are dropped later, so a bill lacking some of them
        // still gets the rest.
        Map<String, String> fieldMapping = new HashMap<>(8);
        fieldMapping.put("totalamount", "amount");
        fieldMapping.put("totaltaxamount", "taxamount");
        fieldMapping.put("totalallamount", "amountandtax");
        fieldMapping.put("curtotalamount", "curamount");
        fieldMapping.put("curtotalallamount", "curamountandtax");
        return calcTotalAmount(bill, fieldMapping, changeTypeField);
    }

    /**
     * 按照自定义的表头字段ID合计金额
     * 单据分录字段变更类型字段标识：entrychangetype
     *
     * @param bill 单据对象
     * @param fieldMapping 表头字段、分录字段映射关系（key-表头字段ID, value-分录行金额字段ID）
     * @return 合计后的金额（key-表头ID, value-金额合集）
     */
    public static Map<String, BigDecimal> calcTotalAmount(DynamicObject bill, Map<String, String> fieldMapping) {
        // Caller-supplied mapping with the default change-type field; the mapping passed in is not
        // modified, because filtering builds new maps.
        return calcTotalAmount(bill, fieldMapping, DEFAULT_CHANGE_TYPE);
    }

    /**
     * 按照自定义的表头字段ID合计金额
     *
     * @param bill 单据对象
     * @param fieldMapping 表头字段、分录字段映射关系（key-表头字段ID, value-分录行金额字段ID）
     * @param changeTypeField 分录行变更类型字段标识
     * @return 合计后的金额（key-表头ID, value-金额合集）
     */
    public static Map<String, BigDecimal> calcTotalAmount(DynamicObject bill, Map<String, String> fieldMapping, String changeTypeField) {
        // Result keyed by header field; it ends up holding exactly the mapped header fields that
        // exist on the bill, each starting at zero.
        Map<String, BigDecimal> calcResult = new HashMap<>(8);
        DynamicObjectType billType = bill.getDynamicObjectType();

        // 取表头对应需要更新结果的字段
        Map<String, String> filteredMapping = mappingFilter(billType, fieldMapping);
        // No mapped header field exists on this bill, so an empty map is returned rather than a
        // map of zeros.
        if (filteredMapping.isEmpty()) {
            return calcResult;
        }

        // Every surviving header field is zeroed first, so a field is reported as zero when the
        // entry is empty, when its entry field is missing, or when every row is cancelled.
        for (String headField : filteredMapping.keySet()) {
            calcResult.put(headField, BigDecimal.ZERO);
        }

        // 分录实体，为空则直接返回
        DynamicObjectCollection entry = bill.getDynamicObjectCollection(DEFAULT_BILL_ENTRY);
        // A null or empty entry collection returns the zeros set above.
        if (entry == null || entry.isEmpty()) {
            return calcResult;
        }

        // 取分录对应需要更新结果的字段
        DynamicObjectType entryType = entry.get(0).getDynamicObjectType();
        // Entry metadata is taken from the first row, so every row is read through that one type;
        // header fields whose entry field is absent keep their zero and are not summed.
        Map<String, DynamicProperty> entryFieldProperties = getEntryFieldProperties(entryType, filteredMapping);
        if (entryFieldProperties.isEmpty()) {
            return calcResult;
        }

        // The change-type property may not exist on the entry type; in that case no row counts as
        // cancelled and all rows are summed.
        DynamicProperty changeTypeProp = entryType.getProperty(changeTypeField);
        // For each kept row, each mapped amount is added to its header total, with a null value
        // counting as zero through getNotNull. Example: rows with amount 100.00, null and 50.00
        // give totalamount 150.00, and a row whose change type is a cancel adds nothing even when
        // its amount is set.
        for (DynamicObject row : entry) {
            // 变更类型为取消的分录行不参与计算
            if (null != changeTypeProp && ChangeTypeEnum.isCancel((String) changeTypeProp.getValueFast(row))) {
                continue;
            }

            for (Map.Entry<String, DynamicProperty> propertyEntry : entryFieldProperties.entrySet()) {
                String headKey = propertyEntry.getKey();
                // calcResult.get cannot return null here, because every key of
                // entryFieldProperties comes from filteredMapping, whose keys were all zeroed
                // above.
                calcResult.put(headKey, calcResult.get(headKey).add(BigDecimalUtil.getNotNull(propertyEntry.getValue().getValueFast(row))));
            }
        }
        return calcResult;
    }

    /**
     * 计算
     * 【默认不计算】不返回 固定折扣额折算出的折扣率（isCalDiscountRate=true时要求返回该字段）
     *
     * @param amountInfo 计算入参集合
     * @return java.util.Map<java.lang.String, java.lang.Object>
     */
    public static Map<String, Object> calAmount(BillAmountInfo amountInfo) {
        // Passes FALSE, so a fixed discount is handled like a unit discount through discountRate
        // rather than being converted from an entered discount amount.
        return calAmount(amountInfo, Boolean.FALSE);

    }

    /**
     * 计算
     *
     * @param amountInfo        计算入参集合
     * @param isCalDiscountRate true:返回 固定折扣额折算出的折扣率给调用方
     * @return java.util.Map<java.lang.String, java.lang.Object>
     */

    public static Map<String, Object> calAmount(BillAmountInfo amountInfo, Boolean isCalDiscountRate) {
        Map<String, Object> result = new HashMap(16);
        // isInputamount selects the direction: true means the amount fields were entered and unit
        // prices are derived from them; false means amounts are derived from quantity and price.
        boolean inputamount = amountInfo.isInputamount();

        if (inputamount) {
            result = calAmount4Amount(amountInfo, isCalDiscountRate);
        } else {
            result = calAmount4Qty(amountInfo, isCalDiscountRate);
        }
        return result;
    }


    /**
     * Quantity-driven calculation from qty, the unit price matching isTax, the tax rate and the
     * discount. Prices keep scale 10, and amounts are rounded HALF_UP to settleAmtPrecision. When
     * qty is blank, only the two prices are normalised.
     */
    private static Map<String, Object> calAmount4Qty(BillAmountInfo amountInfo, Boolean isCalDiscountRate) {
        Map<String, Object> result = new HashMap(16);
        boolean isTax = amountInfo.isTax();
        BigDecimal qty = amountInfo.getQty();
        BigDecimal price = amountInfo.getPrice();//单价
        BigDecimal priceAndTax = amountInfo.getPriceAndTax(); // 含税单价
        // The tax rate is passed through div100 and then used as a fraction, with ONE.add(taxRate)
        // as the gross-up factor. The examples below assume a fraction of 0.13, precision 2 and
        // quantity 10.
        BigDecimal taxRate = BigDecimalUtil.div100(amountInfo.getTaxRate());// 税率
        String discountType = amountInfo.getDiscountType(); // 折扣类型
        BigDecimal discountRate = amountInfo.getDiscountRate(); // 折扣率
        int settleAmtPrecision = amountInfo.getSettleAmtPrecision(); // 结算金额精度
        BigDecimal exChangeRate = amountInfo.getExChangeRate(); //汇率

        // All outputs start at zero, so a figure that no branch sets is reported as zero.
        BigDecimal amount = BigDecimalUtil.ZERO;
        BigDecimal taxAmount = BigDecimalUtil.ZERO;
        BigDecimal discountAmount = BigDecimalUtil.ZERO;
        BigDecimal amountAndTax = BigDecimalUtil.ZERO;
        BigDecimal curAmount = BigDecimalUtil.ZERO;
        BigDecimal curAmountAndTax = BigDecimalUtil.ZERO;
        BigDecimal curTaxAmount = BigDecimal.ZERO;


        /** 金额计算 */
        if(isCalDiscountRate==null) {
            isCalDiscountRate = Boolean.FALSE;
        }

        // With a fixed discount and the flag set, the entered discount amount drives the
        // calculation. The input rate is cleared here and either recomputed from that amount in
        // the fixed-discount branches or left at zero, so it does not reach the result.
        if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && isCalDiscountRate) {//固定折扣额
            discountRate = BigDecimal.ZERO;//将折扣率置零,后面的计算不受影响

            discountAmount = amountInfo.getDiscountAmount();

        }

        /** 金额计算 */
        if (BigDecimalUtil.isNotBlank(qty)) {// 当数量不为空时
            // 含税价不为空
            if (isTax && BigDecimalUtil.isNotBlank(priceAndTax)) {// 含税
                // Tax-inclusive path: the net price is backed out of the tax-inclusive price, e.g.
                // 11.3 / 1.13 = 10.0000000000, and is returned as the pre-discount net price.
                price = priceAndTax.divide(BigDecimalUtil.ONE.add(taxRate), 10, RoundingMode.HALF_UP);

                // A blank type or the NULL discount type falls to the plain total at the else
                // below: 10 × 11.3 = 113.00.
                if (!StringUtils.isBlank(discountType) && !discountType
                    .equals(DiscountTypeEnum.NULL.getValue())) {//存在折扣类型
                    // A discount rate is a percentage of the tax-inclusive gross: rate 10 gives
                    // discountAmount 10 × 11.3 × 0.10 = 11.30 and amountAndTax 113 − 11.30 =
                    // 101.70.
                    if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {//折扣率
                        if (BigDecimalUtil.isBlank(discountRate)) {//折扣率为空
                            amountAndTax = qty.multiply(priceAndTax)
                                .setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                        } else {
                            // discountAmount   含税金额 X 折扣率 = 折扣金额（含税）
                            BigDecimal dividedDiscountRate = BigDecimalUtil.div100(discountRate);
                            discountAmount = qty.multiply(priceAndTax).multiply(dividedDiscountRate)
                                .setScale(settleAmtPrecision, RoundingMode.HALF_UP);

                            // At exactly 100% the gross is rounded before subtracting, so it
                            // cancels the equally rounded discount to an exact zero; otherwise the
                            // unrounded gross minus the discount is rounded once.
                            if (BigDecimalUtil.ONE.compareTo(dividedDiscountRate) == 0) {
                                amountAndTax = qty.multiply(priceAndTax)
                                    .setScale(settleAmtPrecision, RoundingMode.HALF_UP)
                                    .subtract(discountAmount);
                            } else {
                                amountAndTax = qty.multiply(priceAndTax).subtract(discountAmount)
                                    .setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                            }
                        }
                    } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                        || (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && !isCalDiscountRate)) {//单位折扣或者固定折扣
                        // Here discountRate holds a per-unit discount off the tax-inclusive price,
                        // and a fixed discount without the flag is read the same way. Unit
                        // discount 1.3 gives discountAmount 10 × 1.3 = 13.00 and amountAndTax 113
                        // − 13 = 100.00.
                        if (BigDecimalUtil.isBlank(discountRate)) {//单位折扣为空
                            amountAndTax = qty.multiply(priceAndTax)
                                .setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                        } else {
                            // discountAmount   含税单价 - 单位折扣 = 折扣后含税单价
                            //                  数量 X 折扣后含税单价 = 折扣后含税金额
                            discountAmount = qty.multiply(discountRate)
                                .setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                            // When the unit discount equals the price, rounding the gross first
                            // makes the subtraction cancel to exactly zero, mirroring the 100%
                            // rate case.
                            if (priceAndTax.compareTo(discountRate) == 0) {
                                amountAndTax = qty.multiply(priceAndTax)
                                    .setScale(settleAmtPrecision, RoundingMode.HALF_UP)
                                    .subtract(discountAmount);
                            } else {
                                amountAndTax = qty.multiply(priceAndTax).subtract(discountAmount)
                                    .setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                            }
                        }
                    } else if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && isCalDiscountRate) {//固定折扣额
                        // Fixed discount with the flag: the entered amount is taken off the
                        // rounded gross and also spread back into a per-unit rate. Discount 20
                        // gives discountRate 20 / 10 = 2.0000000000 and amountAndTax 113.00 −
                        // 20.00 = 93.00.
                        if (BigDecimalUtil.isBlank(discountAmount)) {
                            amountAndTax = qty.multiply(priceAndTax)
                                .setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                        } else {
                            // 折扣金额 / 数量 = 折算出的单位折扣（含税）
                            // 含税金额 - 折扣金额 = 折扣后含税金额
                            discountAmount = discountAmount.setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                            discountRate = discountAmount.divide(qty, 10, RoundingMode.HALF_UP);
                            amountAndTax = qty.multiply(priceAndTax)
                                .setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                            amountAndTax = amountAndTax.subtract(discountAmount);
                        }
                    }
                } else {
                    amountAndTax = qty.multiply(priceAndTax)
                        .setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                }

                // Tax is split out of the discounted total and amount is the remainder, so amount
                // + taxAmount equals amountAndTax exactly: 101.70 / 1.13 × 0.13 = 11.70, leaving
                // amount 90.00.
                taxAmount = amountAndTax
                    .divide(BigDecimalUtil.ONE.add(taxRate), 10, RoundingMode.HALF_UP)
                    .multiply(taxRate).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                amount = amountAndTax.subtract(taxAmount)
                    .setScale(settleAmtPrecision, RoundingMode.HALF_UP);
            }
            // 不含税
            // price不为空
            else if (!isTax && BigDecimalUtil.isNotBlank(price)) {
                // Tax-exclusive path: the tax-inclusive price is derived at scale 10, e.g. 10 ×
                // 1.13 = 11.3000000000, and feeds the tax-inclusive discount amounts below.
                priceAndTax = price.multiply(BigDecimalUtil.ONE.add(taxRate)).setScale(10,
                    RoundingMode.HALF_UP);
                if (!StringUtils.isBlank(discountType) && !discountType
                    .equals(DiscountTypeEnum.NULL.getValue())) {//存在折扣类型
                    // The discount amount is reported tax-inclusive, while the net amount is
                    // reduced by the same percentage. Rate 10 gives discountAmount 10 × 11.3 ×
                    // 0.10 = 11.30 and amount 10 × 10 × 0.90 = 90.00.
                    if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {//折扣率
                        if (BigDecimalUtil.isBlank(discountRate)) {

                            amount = qty.multiply(price)
                                .setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                        } else {
                            //discountAmount     含税金额 X 折扣率
                            BigDecimal dividedDiscountRate = BigDecimalUtil.div100(discountRate);
                            discountAmount = qty.multiply(priceAndTax).multiply(dividedDiscountRate)
                                .setScale(settleAmtPrecision, RoundingMode.HALF_UP);

                            amount = qty.multiply(price).multiply(
                                    BigDecimalUtil.ONE.subtract(dividedDiscountRate))
                                .setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                        }
                    } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType) || (
                        DiscountTypeEnum.FIXEDDIS.getValue()
                            .equals(discountType) && !isCalDiscountRate)) {//单位折扣或者固定折扣
                        // A unit discount, or a fixed discount without the flag, is taken off the
                        // net price, and its amount is grossed up by tax. Unit discount 1 gives
                        // discountAmount 10 × 1 × 1.13 = 11.30 and amount 10 × (10 − 1) = 90.00.
                        if (BigDecimalUtil.isBlank(discountRate)) {//单位折扣为空
                            amount = qty.multiply(price)
                                .setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                        } else {

                            //discountAmount     数量 X 折扣率 X (1+税率)（含税）
                            //                   数量 x (单价 - 折扣率) = 金额
                            discountAmount = qty.multiply(discountRate)
                                .multiply(BigDecimalUtil.ONE.add(taxRate))
                                .setScale(settleAmtPrecision, RoundingMode.HALF_UP);

                            amount = qty.multiply(price.subtract(discountRate))
                                .setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                        }
                    } else if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && isCalDiscountRate) {//固定折扣额
                        // Fixed discount with the flag: the entered tax-inclusive amount is turned
                        // into a net per-unit discount. 11.30 gives discountRate 11.30 / 10 / 1.13
                        // = 1.0000000000 and amount 10 × 9 = 90.00.
                        if (BigDecimalUtil.isBlank(discountAmount)) {
                            amount = qty.multiply(price)
                                .setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                        } else {
                            // 折扣金额 / 数量 / (1+税率) = 折算出的单位折扣（不含税）
                            // 数量 x (单价 - 单位折扣) = 金额
                            discountAmount = discountAmount.setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                            discountRate = discountAmount.divide(qty, 10, RoundingMode.HALF_UP)
                                .divide(BigDecimalUtil.ONE.add(taxRate), 10, RoundingMode.HALF_UP);
                            amount = qty.multiply(price.subtract(discountRate))
                                .setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                        }
                    }
                } else {
                    // With no discount type, amount = 10 × 10 = 100.00.
                    amount = qty.multiply(price).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                }

                // Tax is charged on the rounded net amount and added to it, the reverse of the
                // tax-inclusive path: 90.00 × 0.13 = 11.70, giving a total of 101.70.
                taxAmount = amount.multiply(taxRate)
                    .setScale(settleAmtPrecision, RoundingMode.HALF_UP);

                amountAndTax = amount.add(taxAmount);
                amountAndTax = amountAndTax.setScale(settleAmtPrecision, RoundingMode.HALF_UP);
            }
            // 以上都不满足时，单价、含税单价全为0
            else {
                // Quantity is present but the price matching isTax is blank, so both prices are
                // reported as zero and the computed amounts stay zero.
                priceAndTax = BigDecimalUtil.ZERO;
                price = BigDecimalUtil.ZERO;
            }
        }
        else {// 当数量为空时
            // 含税单价不为空
            if (isTax && BigDecimalUtil.isNotBlank(priceAndTax)) {// 含税
                // Blank quantity: the two prices are normalised to scale 10 and derived from each
                // other, while the amount, tax and total figures keep their initial zeros.
                priceAndTax = priceAndTax.setScale(10, RoundingMode.HALF_UP);
                price = priceAndTax
                    .divide(BigDecimalUtil.ONE.add(taxRate), 10, RoundingMode.HALF_UP);
            }
            // 不含税
            // 单价不为空
            else if (!isTax && BigDecimalUtil.isNotBlank(price)) {
                price = price.setScale(10, RoundingMode.HALF_UP);
                priceAndTax = price.multiply(BigDecimalUtil.ONE.add(taxRate))
                    .setScale(10, RoundingMode.HALF_UP);
            }
            // 以上都不满足时，单价、含税单价全为0
            else {
                priceAndTax = BigDecimalUtil.ZERO;
                price = BigDecimalUtil.ZERO;
            }
        }
        // Local-currency figures are filled only when isZero rejects the exchange rate; otherwise
        // they stay zero. In the tax-inclusive case the total is converted and curAmount is the
        // difference; in the tax-exclusive case the amount is converted and the total is the sum.
        // Either way the converted net and tax add up to the converted total.
        if(!BigDecimalUtil.isZero(exChangeRate)) {
            int currencyAmtPrecision = amountInfo.getCurrencyAmtPrecision();
            boolean indirectRate = amountInfo.getIndirectExRate();
            curTaxAmount = CurrencyHelper.convert(taxAmount, exChangeRate, indirectRate,
                currencyAmtPrecision, RoundingMode.HALF_UP);
            if(isTax) {
                curAmountAndTax = CurrencyHelper.convert(amountAndTax, exChangeRate, indirectRate,
                    currencyAmtPrecision, RoundingMode.HALF_UP);
                curAmount = curAmountAndTax.subtract(curTaxAmount);
            } else {
                curAmount = CurrencyHelper.convert(amount, exChangeRate, indirectRate,
                    currencyAmtPrecision, RoundingMode.HALF_UP);
                curAmountAndTax = curAmount.add(curTaxAmount);
            }
        }
        // Each figure is stored under the field name the info maps for its logical key. The
        // returned discount rate is the input rate, zero, or the rate recomputed from a fixed
        // discount.
        result.put(amountInfo.getProperytMappingName("PRICE"), price);
        result.put(amountInfo.getProperytMappingName("PRICEANDTAX"), priceAndTax);
        result.put(amountInfo.getProperytMappingName("AMOUNT"), amount);
        result.put(amountInfo.getProperytMappingName("DISCOUNTAMOUNT"), discountAmount);
        result.put(amountInfo.getProperytMappingName("DISCOUNTRATE"), discountRate);
        result.put(amountInfo.getProperytMappingName("TAXAMOUNT"), taxAmount);
        result.put(amountInfo.getProperytMappingName("AMOUNTANDTAX"), amountAndTax);
        result.put(amountInfo.getProperytMappingName("CURAMOUNT"), curAmount);
        result.put(amountInfo.getProperytMappingName("CURTAXAMOUNT"), curTaxAmount);
        result.put(amountInfo.getProperytMappingName("CURAMOUNTANDTAX"), curAmountAndTax);

        return result;
    }

    //填写金额的操作
    private static Map<String,Object> calAmount4Amount(BillAmountInfo amountInfo, Boolean isCalDiscountRate) {
        // Amount-driven calculation: the total matching isTax is rounded, the other amounts are
        // recomputed from it, and unit prices are worked back by dividing by qty. The examples
        // below use tax fraction 0.13, precision 2 and quantity 10.
        Map<String, Object> result = new HashMap(16);
        boolean isTax = amountInfo.isTax();
        BigDecimal qty = amountInfo.getQty();
        BigDecimal price = amountInfo.getPrice();//单价
        BigDecimal priceAndTax = amountInfo.getPriceAndTax(); // 含税单价
        BigDecimal taxRate = BigDecimalUtil.div100(amountInfo.getTaxRate());// 税率
        String discountType = amountInfo.getDiscountType(); // 折扣类型
        BigDecimal discountRate = amountInfo.getDiscountRate(); // 折扣率
        int settleAmtPrecision = amountInfo.getSettleAmtPrecision(); // 结算金额精度
        BigDecimal exChangeRate = amountInfo.getExChangeRate(); // 汇率

        // Unlike the quantity-driven path, the outputs start from the entered values, so figures
        // that no branch recomputes are returned as entered.
        BigDecimal amount = amountInfo.getAmount();
        BigDecimal taxAmount = amountInfo.getTaxAmount();
        BigDecimal discountAmount = amountInfo.getDiscountAmount();

        /** 金额计算 */
        if(isCalDiscountRate==null) {
            // A null flag is read as false, as in the quantity-driven path.
            isCalDiscountRate = Boolean.FALSE;
        }
        // With a fixed discount and the flag set, the input rate is cleared; it is recomputed from
        // the entered discount amount below, or stays zero when that amount is blank.
        if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && isCalDiscountRate) {//固定折扣额
            discountRate = BigDecimal.ZERO;//将折扣率置零,后面的计算不受影响

        }


        // The entered tax-inclusive total drives the calculation for tax-inclusive bills and is
        // returned unchanged when the branch below does not run.
        BigDecimal amountAndTax = amountInfo.getAmountAndTax();

        BigDecimal curAmount = BigDecimalUtil.ZERO;
        BigDecimal curTaxAmount = BigDecimal.ZERO;
        BigDecimal curAmountAndTax = BigDecimalUtil.ZERO;


        /** 金额计算 */
        if (BigDecimalUtil.isNotBlank(qty)) {
            // 含税金额不为空
            if (isTax && amountAndTax != null) {// 含税
                // Tax-inclusive path: the total is rounded and split into tax and net amount as in
                // the quantity-driven path, so 101.70 gives tax 11.70 and amount 90.00.
                amountAndTax = amountAndTax.setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                taxAmount = amountAndTax
                    .divide(BigDecimal.ONE.add(taxRate), 10, RoundingMode.HALF_UP)
                    .multiply(taxRate).setScale(settleAmtPrecision, RoundingMode.HALF_UP);

                amount = amountAndTax.subtract(taxAmount)
                    .setScale(settleAmtPrecision, RoundingMode.HALF_UP);

                if (!StringUtils.isBlank(discountType) && !discountType
                    .equals(DiscountTypeEnum.NULL.getValue())) {//有折扣类型
                    // A discount rate is undone by grossing the per-unit total back up. Rate 10 on
                    // 101.70 gives priceAndTax 101.70 / 10 / 0.90 = 11.3 and discountAmount 11.3 ×
                    // 10 × 0.10 = 11.30.
                    if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {//折扣率
                        if (BigDecimalUtil.isBlank(discountRate)) {//折扣率为空
                            priceAndTax = amountAndTax.divide(qty, 10, RoundingMode.HALF_UP);
                        } else {
                            // 含税单价 X 数量 X 折扣率 = 折扣金额
                            //（价税合计）/ （数量 - 数量 X 折扣率） = 含税单价
                            BigDecimal dividedDiscountRate = BigDecimalUtil.div100(discountRate);

                            // A 100% rate would divide by zero through 1 − rate, so the price is
                            // set to zero instead, which also makes discountAmount zero.
                            if (BigDecimalUtil.equals(dividedDiscountRate, BigDecimal.ONE)) {
                                priceAndTax = BigDecimal.ZERO;
                            } else {
                                priceAndTax = amountAndTax.divide(qty, 10, RoundingMode.HALF_UP)
                                    .divide(BigDecimal.ONE.subtract(dividedDiscountRate), 10,
                                        RoundingMode.HALF_UP);
                            }
                            discountAmount = priceAndTax.multiply(qty).multiply(dividedDiscountRate)
                                .setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                        }
                    } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                        || (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)
                        && !isCalDiscountRate)) {//单位折扣或固定折扣
                        // A unit discount, or a fixed discount without the flag, is added back to
                        // the per-unit total: 100.00 / 10 + 1.3 = 11.3, with discountAmount 1.3 ×
                        // 10 = 13.00.
                        if (BigDecimalUtil.isBlank(discountRate)) {
                            priceAndTax = amountAndTax.divide(qty, 10, RoundingMode.HALF_UP);
                        } else {
                            // 价税合计 / 数量 + 单位折扣 = 含税单价

                            priceAndTax = amountAndTax.divide(qty, 10, RoundingMode.HALF_UP)
                                .add(discountRate);
                            discountAmount = discountRate.multiply(qty)
                                .setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                        }
                    } else if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && isCalDiscountRate) {//固定折扣额
                        // Fixed discount with the flag: the entered amount is added back before
                        // dividing and is also spread into a per-unit rate. A total of 93.00 with
                        // discount 20 gives priceAndTax 113 / 10 = 11.3 and discountRate
                        // 2.0000000000.
                        if (BigDecimalUtil.isBlank(discountAmount)) {
                            priceAndTax = amountAndTax.divide(qty, 10, RoundingMode.HALF_UP);
                        } else {
                            // （价税合计 + 折扣金额）/ 数量 = 含税单价
                            discountRate  = discountAmount.divide(qty, 10, RoundingMode.HALF_UP);
                            priceAndTax = amountAndTax.add(discountAmount).divide(qty,10,RoundingMode.HALF_UP);
                        }
                    }
                } else {
                    // With no discount type, priceAndTax is the total per unit: 113.00 / 10 =
                    // 11.3.
                    priceAndTax = amountAndTax.divide(qty, 10, RoundingMode.HALF_UP);
                }

                // The net price is derived from the tax-inclusive one: 11.3 / 1.13 =
                // 10.0000000000.
                price = priceAndTax.divide(BigDecimal.ONE.add(taxRate), 10, RoundingMode.HALF_UP);

            }
            // 不含税
            // 金额不为空
            else if (!isTax && amount != null) {
                // Tax-exclusive path: the entered amount is rounded, and tax is charged on it and
                // added to give the total, so 90.00 gives tax 11.70 and amountAndTax 101.70.
                amount=amount.setScale(settleAmtPrecision,RoundingMode.HALF_UP);
                taxAmount = amount.multiply(taxRate)
                    .setScale(settleAmtPrecision, RoundingMode.HALF_UP);

                amountAndTax = amount.add(taxAmount).setScale(settleAmtPrecision, RoundingMode.HALF_UP);

                if (!StringUtils.isBlank(discountType) && !discountType
                    .equals(DiscountTypeEnum.NULL.getValue())) {// 有折扣类型
                    // The pre-discount net price is recovered by dividing out 1 − rate, and the
                    // discount amount is reported tax-inclusive. Rate 10 gives price 90 / 10 /
                    // 0.90 = 10 and discountAmount 10 × 1.13 × 10 × 0.10 = 11.30.
                    if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {//折扣率
                        if (BigDecimalUtil.isBlank(discountRate)) {
                            // 单价  = 金额 / 数量
                            price = amount.divide(qty, 10, RoundingMode.HALF_UP);
                        } else {
                            // 金额 / 数量 / (1 - 折扣率) = 折扣前单价 （逆推）
                            BigDecimal dividedDiscountRate = BigDecimalUtil.div100(discountRate);
                            // At 100% the price is set to zero rather than dividing by zero, so
                            // discountAmount is zero too.
                            if (BigDecimalUtil.equals(dividedDiscountRate, BigDecimal.ONE)) {
                                price = BigDecimal.ZERO;
                            } else {
                                price = amount.divide(qty, 10, RoundingMode.HALF_UP)
                                    .divide(BigDecimal.ONE.subtract(dividedDiscountRate), 10,
                                        RoundingMode.HALF_UP);
                            }

                            //折扣金额倒推
                            discountAmount = price.multiply(BigDecimal.ONE.add(taxRate)).setScale(10, RoundingMode.HALF_UP)
                                .multiply(qty).multiply(dividedDiscountRate)
                                .setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                        }
                    } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                        || (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)
                        && !isCalDiscountRate)) {//单位折扣或者固定折扣
                        // A unit discount, or a fixed discount without the flag, is a net per-unit
                        // amount added back to the price, with its amount grossed up by tax: 90 /
                        // 10 + 1 = 10, and discountAmount 1 × 10 × 1.13 = 11.30.
                        if (BigDecimalUtil.isBlank(discountRate)) {
                            price = amount.divide(qty, 10, RoundingMode.HALF_UP);
                        } else {
                            // 金额 / 数量 + 单位折扣 = 单价
                            price = amount.divide(qty, 10, RoundingMode.HALF_UP).add(discountRate);
                            //折扣金额 = 数量 x 折扣率 * （1+税率）含税
                            discountAmount = discountRate.multiply(qty).multiply(BigDecimal.ONE.add(taxRate)).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                        }

                    } else if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && isCalDiscountRate) {//固定折扣额

                        // Fixed discount with the flag: the entered tax-inclusive amount becomes a
                        // net per-unit rate that is added back, so 11.30 / 10 / 1.13 = 1 and price
                        // 9 + 1 = 10.
                        if (BigDecimalUtil.isBlank(discountAmount)) {
                            price = amount.divide(qty, 10, RoundingMode.HALF_UP);
                        } else {
                            // 金额 / 数量 + 单位折扣（不含税） = 折扣前单价
                            discountRate = discountAmount.divide(qty, 10, RoundingMode.HALF_UP).
                                divide(BigDecimal.ONE.add(taxRate), 10, RoundingMode.HALF_UP);
                            price = amount.divide(qty, 10, RoundingMode.HALF_UP).add(discountRate);

                        }


                    }
                } else {
                    // With no discount type, price = 90.00 / 10 = 9.
                    price = amount.divide(qty, 10, RoundingMode.HALF_UP);
                }


                // The tax-inclusive price is derived from the net price at scale 10: 10 × 1.13 =
                // 11.3.
                priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate)).setScale(10, RoundingMode.HALF_UP);

            }

        }

        else {// 当数量为空时
            // Blank quantity leaves nothing to divide by, so both prices are zero, while the
            // entered amounts are returned and converted unchanged. When quantity is present but
            // the driving total is null, neither branch runs and prices and amounts come back as
            // entered.
            price = BigDecimal.ZERO;
            priceAndTax = BigDecimal.ZERO;
        }
        // This is the same local-currency conversion as in the quantity-driven path: it is skipped
        // when isZero accepts the rate and is arranged so that the converted net and tax add up to
        // the converted total.
        if(!BigDecimalUtil.isZero(exChangeRate)) {
            int currencyAmtPrecision = amountInfo.getCurrencyAmtPrecision();
            boolean indirectRate = amountInfo.getIndirectExRate();
            curTaxAmount = CurrencyHelper.convert(taxAmount, exChangeRate, indirectRate,
                currencyAmtPrecision, RoundingMode.HALF_UP);
            if(isTax) {
                curAmountAndTax = CurrencyHelper.convert(amountAndTax, exChangeRate, indirectRate,
                    currencyAmtPrecision, RoundingMode.HALF_UP);
                curAmount = curAmountAndTax.subtract(curTaxAmount);
            } else {
                curAmount = CurrencyHelper.convert(amount, exChangeRate, indirectRate,
                    currencyAmtPrecision, RoundingMode.HALF_UP);
                curAmountAndTax = curAmount.add(curTaxAmount);
            }
        }
        // Results are keyed by the info's mapped field names, as in the quantity-driven path.
        result.put(amountInfo.getProperytMappingName("PRICE"), price);
        result.put(amountInfo.getProperytMappingName("PRICEANDTAX"), priceAndTax);
        result.put(amountInfo.getProperytMappingName("AMOUNT"), amount);
        result.put(amountInfo.getProperytMappingName("DISCOUNTAMOUNT"), discountAmount);
        result.put(amountInfo.getProperytMappingName("DISCOUNTRATE"), discountRate);
        result.put(amountInfo.getProperytMappingName("TAXAMOUNT"), taxAmount);
        result.put(amountInfo.getProperytMappingName("AMOUNTANDTAX"), amountAndTax);
        result.put(amountInfo.getProperytMappingName("CURAMOUNT"), curAmount);
        result.put(amountInfo.getProperytMappingName("CURTAXAMOUNT"), curTaxAmount);
        result.put(amountInfo.getProperytMappingName("CURAMOUNTANDTAX"), curAmountAndTax);

        return result;
    }



    /**
     * 表头字段过滤，去掉表头不存在的字段
     *
     * @param billType 单据元数据类型
     * @param fieldMapping 字段映射关系
     * @return Map<String, String>
     */
    private static Map<String, String> mappingFilter(DynamicObjectType billType,
        Map<String, String> fieldMapping) {
        // A mapping pair is kept only when its header field exists on the bill type; entry fields
        // are checked separately by getEntryFieldProperties.
        Map<String, String> filteredMapping = new HashMap<>(8);
        for (Map.Entry<String, String> entry : fieldMapping.entrySet()) {
            String key = entry.getKey();
            if (billType.getProperty(key) != null) {
                filteredMapping.put(key, entry.getValue());
            }
        }
        return filteredMapping;
    }

    /**
     * 获取合计需要用到的分录字段属性
     *
     * @param entryType 分录元数据类型
     * @param filteredMapping 字段映射关系（经过表头、分录字段过滤的）
     * @return Map<String, DynamicProperty>
     */
    private static Map<String, DynamicProperty> getEntryFieldProperties(DynamicObjectType entryType,
        Map<String, String> filteredMapping) {
        // Each entry field name is resolved to its property once, so the row loop reads values
        // with getValueFast instead of looking names up per row; pairs whose entry field is
        // missing are dropped.
        Map<String, DynamicProperty> entryFieldProperties = new HashMap<>(8);
        for (Map.Entry<String, String> entry : filteredMapping.entrySet()) {
            DynamicProperty property = entryType.getProperty(entry.getValue());
            if (property != null) {
                entryFieldProperties.put(entry.getKey(), property);
            }
        }
        return entryFieldProperties;
    }


}
