/*
 * Recalculates the price, discount, tax, amount and local-currency fields of a bill's entry rows
 * whenever a header or entry field changes, reading and writing values through getValue,
 * getNullToZero and setValue inherited from AbstractAlgorithm. calByChange and calByEntryChange
 * map a changed field key to a cal-by handler. Each handler calls the basic calculators in a fixed
 * order so that every step reads fields an earlier step has just written. The header flag istax,
 * read by hasTax, decides whether priceandtax and amountandtax are the master values with price
 * and amount derived from them, or the other way round. The precision fields are shared state that
 * every rounding uses, and for the entity names im_purinbill and im_ospurinbill the chain also
 * keeps curdeductibleamt and intercostamt in step.
 */
package kd.mpscmm.msbd.mservice.invbillscene.algorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.mservice.invbillscene.enums.DiscountTypeEnum;
import kd.mpscmm.msbd.mservice.invbillscene.invbillconsts.BigDecimalConstants;

/**
 * @ClassName AbstractTaxAlgorithm
 * @Description 金额数量相关字段的计算基类
 */
public abstract class AbstractTaxAlgorithm extends AbstractAlgorithm {

    /**
     * Quotation codes compared with the header quotation value. Under "0" a local amount is the
     * foreign amount multiplied by the exchange rate; under "1" it is the foreign amount divided
     * by it. Any other value leaves the converted field at zero.
     */
    private static final String DIRECT_QUTATION = "0";
    private static final String INDIRECT_QUTATION = "1";
    protected static Log log = LogFactory.getLog(AbstractTaxAlgorithm.class);
    /**
     * Scale for settlement-currency amounts; initPrecision may replace the default of 2. Every
     * foreign amount, tax and discount amount is rounded HALF_UP to it.
     */
    protected int amountPrecision = 2;
    /**
     * Scale for the local-currency fields curamount, curtaxamount, curamountandtax,
     * curdeductibleamt and intercostamt.
     */
    protected int curAmountPrecision = 2;
    /**
     * Scale for unit prices and per-unit values obtained by division (price, priceandtax, actual
     * prices, per-unit discount rates); nothing in this class changes it.
     */
    protected int pricePrecision = 10;
    protected int curPricePrecision = 10;

    public static void setTaxAmountErrorTip(BigDecimal taxAmount) {
        if (taxAmount.compareTo(BigDecimalConstants.MAX_BIGDECIMAL_VALUE) > 0) {
        }
    }

    /* (非 Javadoc)
     * <p>Title: 精度取值</p>
     * <p>Description: </p>
     */
    protected void initPrecision() {
        // When settlecurrency is not set, the previous amountPrecision stays, so the default of 2
        // applies until a currency is chosen. Must run before the calculators, since they round
        // with these fields instead of reading the currency each time.
        DynamicObject oc = (DynamicObject) this.getValue("settlecurrency");
        if (oc != null) {
            // 取结算币别精度
            this.amountPrecision = oc.getInt("amtprecision");
        }
        // 取本位币
        oc = (DynamicObject) this.getValue("currency");
        // The header currency supplies the precision used for every cur field.
        if (oc != null) {
            // 取本位币精度
            this.curAmountPrecision = oc.getInt("amtprecision");
        }
    }

    /**
     * <p>
     * Title: 字段值变更相关字段计算
     * </p>
     * <p>
     * Description:
     * </p>
     */
    public boolean calByChange(String key) {
        // Handles header-level changes and returns true when the key maps to a recalculation,
        // false for any other key so the caller knows nothing was done. A change of currency,
        // biztime, exchangerate or quotation reconverts the local fields of every row, while the
        // foreign amounts stay as they are.
        boolean hasCal = true;
        switch (key) {
            // 汇率
            case "currency":
            case "biztime":
            case "exchangerate":
            case "quotation":
                this.calByExchangeRate();
                break;
            // A settlement currency change keeps local amounts fixed and rebuilds the foreign
            // amounts and prices from them.
            case "settlecurrency":
                this.calBySettleCurrency();
                break;
            // Switching istax only refreshes the deductible and intercostamt fields of each row;
            // prices and amounts are not recomputed here.
            case "istax":
                this.calByIsTax();
                break;
            default:
                hasCal = false;
                break;
        }
        return hasCal;
    }

    private void calByIsTax() {
        // Iterates rows 0 to getEntrySize() minus 1; an empty entry does nothing.
        int size = this.getEntrySize();
        for (int i = 0; i < size; i++) {
            calFarmieldsByCurAmount(i);
        }
    }

    /**
     * Each row goes through calEntryCurFileds, which converts taxamount, amount and amountandtax
     * into local currency with the current rate and quotation.
     */
    private void calByExchangeRate() {
        int size = this.getEntrySize();
        for (int i = 0; i < size; i++) {
            this.calEntryCurFileds(i);
        }
    }

    private void calBySettleCurrency() {
        int size = this.getEntrySize();
        // With tax included, the row's curamountandtax is kept and amountandtax is converted back
        // from it. Tax is then extracted, amount is the difference, and priceandtax is back-solved
        // from amountandtax before price is derived from it. curtaxamount is reconverted from the
        // new tax and curamount is the remaining local figure.
        if (this.hasTax()) {
            for (int i = 0; i < size; i++) {
                this.calAmountAndTaxByCur(i);
                this.calTaxAmount(i);
                this.calCurTaxAmount(i);
                this.calAmount(i);
                this.calCurAmount(i);
                this.calTaxPriceByAmountAndTax(i);
                this.calPrice(i);
                // Discount amount and actual prices come last because they read the prices just
                // back-solved and the new amounts.
                this.calDiscountAmount(i);
                this.calActualPrice(i);
                this.calActualTaxPrice(i);
            }
        } else {
            // Without tax, curamount is kept and amount is converted back from it. Tax and
            // amountandtax follow, and price is back-solved from amount before priceandtax is
            // derived from price.
            for (int i = 0; i < size; i++) {
                this.calAmountByCur(i);
                this.calTaxAmount(i);
                this.calCurTaxAmount(i);
                this.calAmountAndTax(i);
                this.calCurAmountAndTax(i);
                this.calPriceByAmount(i);
                this.calPriceAndTax(i);
                this.calDiscountAmount(i);
                this.calActualPrice(i);
                this.calActualTaxPrice(i);
            }
        }
    }

    /**
     * <p>
     * Title: 分录字段计算
     * </p>
     * <p>
     * Description:
     * </p>
     *
     * @param key
     * @param i
     * @return
     */
    public boolean calByEntryChange(String key, int i) {
        // Entry-level dispatcher for row i; returns true when the key has a handler, false
        // otherwise. qty and qtyunit2nd share the same recalculation, while intercostamt and
        // taxpayertype only touch the deductible and cost fields.
        boolean hasCal = true;
        switch (key) {
            case "qty":
                this.calByQty(i);
                break;
            case "qtyunit2nd":
                this.calByQty(i);
                break;
            case "price":
                this.calByPrice(i);
                break;
            case "taxrate":
                this.calByTaxRate(i);
                break;
            case "priceandtax":
                this.calByPriceAndTax(i);
                break;
            case "discounttype":
                this.calByDiscountType(i);
                break;
            case "discountrate":
                this.calByDiscountRate(i);
                break;
            case "discountamount":
                this.calByDiscountAmount(i);
                break;
            case "actualprice":
                this.calByActualPrice(i);
                break;
            case "actualtaxprice":
                this.calByActualTaxPrice(i);
                break;
            case "taxamount":
                this.calByTaxAmount(i);
                break;
            case "amount":
                this.calByAmount(i);
                break;
            case "amountandtax":
                this.calByAmountAndTax(i);
                break;
            case "deductiblerate":
                this.calByEductibleRate(i);
                break;
            case "intercostamt":
                this.calByIntercostAmt(i);
                break;
            case "taxpayertype":
                this.calCostAmtByTaxPayer(i);
                break;
            default:
                hasCal = false;
                break;
        }
        return hasCal;
    }

    /**
     * <p>
     * Title: 数量变化
     * </p>
     * <p>
     * Description:
     * </p>
     *
     * @param i
     */
    protected void calByQty(int i) {
        // With tax included, priceandtax is held and price is rederived from it; otherwise price
        // is held and priceandtax follows. This has to precede calDiscountAmount, which reads
        // priceandtax and qty.
        if (this.hasTax()) {
            this.calPrice(i);
        } else {
            this.calPriceAndTax(i);
        }
        this.calDiscountAmount(i);
        // Amounts are rebuilt after the discount amount because the tax-included amountandtax
        // subtracts discountamount. The local fields then read those amounts, and the actual
        // prices read amount, amountandtax and discountamount last.
        this.calEntryAmountFileds(i);
        this.calEntryCurFileds(i);
        this.calActualPrice(i);
        this.calActualTaxPrice(i);
    }

    /**
     * <p>
     * Title:	单价变化
     * </p>
     * <p>
     * Description:
     * </p>
     *
     * @param i
     */
    protected void calByPrice(int i) {
        // The edited price is held and priceandtax is derived from it whatever istax says, before
        // the same discount, amount, local and actual-price chain as a quantity change.
        this.calPriceAndTax(i);
        this.calDiscountAmount(i);
        this.calEntryAmountFileds(i);
        this.calEntryCurFileds(i);
        this.calActualPrice(i);
        this.calActualTaxPrice(i);
    }

    /**
     * <p>
     * Title: 税率变化
     * </p>
     * <p>
     * Description:
     * </p>
     *
     * @param i
     */
    protected void calByTaxRate(int i) {
        // Whichever price is master under the current istax stays fixed. With tax, the change runs
        // as a priceandtax edit, so price moves; without tax it runs as a price edit, so
        // priceandtax moves.
        if (this.hasTax()) {
            this.calByPriceAndTax(i);
        } else {
            this.calByPrice(i);
        }
    }

    /**
     * <p>
     * Title: 含税单价变化
     * </p>
     * <p>
     * Description:
     * </p>
     *
     * @param i
     */
    protected void calByPriceAndTax(int i) {
        // Price becomes the edited priceandtax divided by 1 plus the tax rate; the row amounts
        // then follow in the same order as for a price edit.
        this.calPrice(i);
        this.calDiscountAmount(i);
        this.calEntryAmountFileds(i);
        this.calEntryCurFileds(i);
        this.calActualPrice(i);
        this.calActualTaxPrice(i);
    }

    /**
     * <p>
     * Title: 折扣类型变化
     * </p>
     * <p>
     * Description:
     * </p>
     *
     * @param i
     */
    protected void calByDiscountType(int i) {
        // Keeps discountrate as entered and reinterprets it under the new type: a percentage for
        // DISRATE, a per-unit amount for UNITDIS and DISAMT.
        this.calDiscountAmount(i);
        this.calEntryAmountFileds(i);
        this.calEntryCurFileds(i);
        this.calActualPrice(i);
        this.calActualTaxPrice(i);
    }

    /**
     * <p>
     * Title: 折扣额变化
     * </p>
     * <p>
     * Description: 折扣额是独立变量
     * </p>
     *
     * @param i
     */
    protected void calByDiscountAmount(int i) {
        // The edited discount amount is held and discountrate is solved from it first.
        // calDiscountAmount is not called, so the entered figure is not overwritten before the
        // amounts subtract it.
        this.calDiscountRate(i);
        this.calEntryAmountFileds(i);
        this.calEntryCurFileds(i);
        this.calActualPrice(i);
        this.calActualTaxPrice(i);
    }

    /**
     * <p>
     * Title: 折扣率变化
     * </p>
     * <p>
     * Description: 折扣率为独立变量
     * </p>
     *
     * @param i
     */
    protected void calByDiscountRate(int i) {
        // The rate is held; discountamount is rebuilt from it and priceandtax before the amounts
        // and local fields.
        this.calDiscountAmount(i);
        this.calEntryAmountFileds(i);
        this.calEntryCurFileds(i);
        this.calActualPrice(i);
        this.calActualTaxPrice(i);
    }

    /**
     * <p>
     * Title: 税额变化
     * </p>
     * <p>
     * Description:
     * </p>
     *
     * @param i
     */
    protected void calByTaxAmount(int i) {
        // A manually entered tax amount is kept rather than recomputed from the rate. With tax,
        // amount becomes amountandtax minus the new tax; without tax, amountandtax becomes amount
        // plus the new tax. Local fields follow each change, and prices are left as they are.
        if (this.hasTax()) {
            this.calCurTaxAmount(i);
            this.calAmount(i);
            this.calCurAmount(i);
        } else {
            this.calCurTaxAmount(i);
            this.calAmountAndTax(i);
            this.calCurAmountAndTax(i);
        }

    }

    /**
     * <p>
     * Title: 实际单价变化
     * </p>
     * <p>
     * Description:actualprice is independent
     * </p>
     *
     * @param i
     */
    protected void calByActualPrice(int i) {
        // The edited actualprice is held: discountrate is solved from price and actualprice.
        // calActualPrice is not called, so the entered value survives while the amounts and
        // actualtaxprice are recomputed.
        this.calDiscountRateByActualPrice(i);
        this.calDiscountAmount(i);
        this.calEntryAmountFileds(i);
        this.calEntryCurFileds(i);
        this.calActualTaxPrice(i);
    }

    /**
     * <p>
     * Title: 实际含税单价变化
     * </p>
     * <p>
     * Description:different from price
     * </p>
     *
     * @param i
     */
    protected void calByActualTaxPrice(int i) {
        // discountrate is solved from priceandtax and actualtaxprice. actualtaxprice itself is not
        // recomputed, while actualprice is derived at the end from the new amount.
        this.calDiscountRateByActualTaxPrice(i);
        this.calDiscountAmount(i);
        // With tax, amountandtax is built directly from priceandtax and the discount, then tax is
        // extracted and amount is the difference. Without tax, amount comes from price and the
        // discount, followed by tax and the sum.
        if (this.hasTax()) {
            this.calAmountAndTaxByActualTaxPrice(i);
            this.calTaxAmount(i);
            this.calAmount(i);
        } else {
            this.calAmount(i);
            this.calTaxAmount(i);
            this.calAmountAndTax(i);
        }
        this.calEntryCurFileds(i);
        this.calActualPrice(i);
    }

    /**
     * <p>
     * Title: 金额变化
     * </p>
     * <p>
     * Description:
     * </p>
     *
     * @param i
     */
    protected void calByAmount(int i) {
        // The edited amount is held: local, tax and total fields follow from it first, and only
        // then is price back-solved from amount and qty. calAmount is never called, so the entered
        // amount is not replaced by one rebuilt from the rounded price.
        this.calCurAmount(i);
        this.calTaxAmount(i);
        this.calCurTaxAmount(i);
        this.calAmountAndTax(i);
        this.calCurAmountAndTax(i);
        this.calPriceByAmount(i); // 打通等效逆向计算
        this.calPriceAndTax(i);
        this.calDiscountAmount(i);
        this.calActualPrice(i);
        this.calActualTaxPrice(i);
    }

    /**
     * <p>
     * Title: 价税合计变化
     * </p>
     * <p>
     * Description:
     * </p>
     *
     * @param i
     */
    protected void calByAmountAndTax(int i) {
        // The edited amountandtax is held: the local total, tax and amount are derived first, then
        // priceandtax is back-solved and price follows from it. calAmountAndTax is not called, so
        // the entered figure stays.
        this.calCurAmountAndTax(i);
        this.calTaxAmount(i);
        this.calCurTaxAmount(i);
        this.calAmount(i);
        this.calCurAmount(i);
        this.calTaxPriceByAmountAndTax(i); // 打通等效逆向计算
        this.calPrice(i);
        this.calDiscountAmount(i);
        this.calActualPrice(i);
        this.calActualTaxPrice(i);

    }

    /**
     * A deductible rate change only recomputes curdeductibleamt and intercostamt for the row.
     */
    protected void calByEductibleRate(int i) {
        this.calFarmieldsByCurAmount(i);
    }

//================================基础计算方法================================

    /**
     * <p>
     * Title: 根据含税单价和税率计算单价
     * </p>
     * <p>
     * Description:
     * </p>
     *
     * @param i
     */
    private void calPrice(int i) {

        // price = priceandtax / (1 + taxrate/100), rounded HALF_UP to pricePrecision. The rate is
        // divided by 100 at its own scale plus 2, which keeps it exact: taxrate 13 becomes 0.13,
        // so priceandtax 113 gives price 100.0000000000 with the default precision.
        BigDecimal taxPrice = getNullToZero("priceandtax", i);
        BigDecimal taxRate = this.getNullToZero("taxrate", i);
        // 单价计算
        BigDecimal price = BigDecimalConstants.ZERO;
        if (taxPrice != null) {
            BigDecimal zero = BigDecimalConstants.ZERO;
            BigDecimal one = BigDecimalConstants.ONE;
            BigDecimal oneHundred = BigDecimalConstants.ONEHUNDRED;
            taxRate = taxRate == null ? zero : taxRate.divide(oneHundred, taxRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
            price = taxPrice.divide(one.add(taxRate), pricePrecision, BigDecimal.ROUND_HALF_UP);
        }
        this.setValue("price", price, i);
    }

    /**
     * <p>
     * Title: 根据单价和税率计算含税单价
     * </p>
     * <p>
     * Description:
     * </p>
     *
     * @param i
     */
    private void calPriceAndTax(int i) {
        // Inverse of calPrice: priceandtax = price × (1 + taxrate/100), rounded to pricePrecision.
        // For example, price 100 and taxrate 13 give 113.0000000000. The multiplication is exact,
        // so only the final setScale rounds.
        BigDecimal price = this.getNullToZero("price", i);
        BigDecimal taxRate = this.getNullToZero("taxrate", i);
        // 含税单价计算
        BigDecimal taxPrice = BigDecimalConstants.ZERO;
        BigDecimal one = BigDecimalConstants.ONE;
        BigDecimal oneHundred = BigDecimalConstants.ONEHUNDRED;
        taxRate = taxRate.divide(oneHundred, taxRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
        taxPrice = price.multiply(one.add(taxRate));
        taxPrice = taxPrice.setScale(pricePrecision, BigDecimal.ROUND_HALF_UP);
        this.setValue("priceandtax", taxPrice, i);
    }

    /**
     * <p>
     * Title: 根据金额计算不含税单价
     * </p>
     * <p>
     * Description:
     * </p>
     *
     * @param i
     */
    protected void calPriceByAmount(int i) {
        // 折扣方式类型
        String discountType = (String) this.getValue("discounttype", i);
        DiscountTypeEnum discountTypeEnum;
        BigDecimal price = BigDecimal.ZERO, qty, amount, discount;
        // Back-solves the unit price from amount and qty by undoing the discount. A zero qty
        // returns before anything is written, so price keeps its old value instead of dividing by
        // zero.
        qty = this.getNullToZero("qty", i);
        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        amount = this.getNullToZero("amount", i);
        // With no discount type, price is amount/qty at pricePrecision; a zero amount writes price
        // 0.
        if (StringUtils.isEmpty(discountType)) {
            if (amount.compareTo(BigDecimal.ZERO) != 0) {
                price = amount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
            }
        } else {
            // An unknown discount type code also returns without writing.
            discountTypeEnum = DiscountTypeEnum.get(discountType);
            if (null == discountTypeEnum) {
                return;
            }
            discount = this.getNullToZero("discountrate", i);
            switch (discountTypeEnum) {
                // DISRATE treats discountrate as a percentage: price = amount / (qty × (1 −
                // rate/100)). For example, amount 80, qty 10 and rate 20 give 80 / 8 = 10. A rate
                // of 100 makes the divisor zero, so that case is skipped and price is written as
                // 0.
                case DISRATE:
                    if (amount.compareTo(BigDecimal.ZERO) != 0) {
                        if (discount.compareTo(BigDecimal.ZERO) != 0) {
                            discount = discount.divide(BigDecimalConstants.ONEHUNDRED, discount.scale() + 2, BigDecimal.ROUND_HALF_UP);
                        }
                        if (discount.compareTo(BigDecimalConstants.ONE) != 0) {
                            price = amount.divide(qty.multiply(BigDecimal.ONE.subtract(discount)), pricePrecision, BigDecimal.ROUND_HALF_UP);
                        }
                    }
                    break;
                // UNITDIS and DISAMT treat discountrate as a per-unit amount that is added back.
                // For example, amount 80, qty 10 and discount 2 give 8 + 2 = 10.
                case UNITDIS:
                case DISAMT:
                    if (amount.compareTo(BigDecimal.ZERO) != 0) {
                        price = amount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP).add(discount);
                    }
                    break;
                case NULL:
                    if (amount.compareTo(BigDecimal.ZERO) != 0) {
                        price = amount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                    }
                    break;
                default:
                    break;
            }
        }
        this.setValue("price", price, i);
    }

    /**
     * <p>
     * Title: 根据价税合计计算含税单价
     * </p>
     * <p>
     * Description:
     * </p>
     *
     * @param i
     */
    protected void calTaxPriceByAmountAndTax(int i) {
        // 折扣方式类型
        String discountType = (String) this.getValue("discounttype", i);
        DiscountTypeEnum discountTypeEnum;
        BigDecimal taxPrice = BigDecimal.ZERO, qty, itemAmount, discount;
        // Same back-solve as calPriceByAmount, but from amountandtax into priceandtax. It has the
        // same early returns on zero qty or an unknown discount type, and a DISRATE rate of 100
        // again writes 0.
        qty = this.getNullToZero("qty", i);
        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        itemAmount = this.getNullToZero("amountandtax", i);
        if (StringUtils.isEmpty(discountType)) {
            if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
                taxPrice = itemAmount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
            }
        } else {
            discountTypeEnum = DiscountTypeEnum.get(discountType);
            if (null == discountTypeEnum) {
                return;
            }
            discount = this.getNullToZero("discountrate", i);
            switch (discountTypeEnum) {
                case DISRATE:
                    if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
                        if (discount.compareTo(BigDecimal.ZERO) != 0) {
                            discount = discount.divide(BigDecimalConstants.ONEHUNDRED, discount.scale() + 2, BigDecimal.ROUND_HALF_UP);
                        }
                        if (discount.compareTo(BigDecimalConstants.ONE) != 0) {
                            taxPrice = itemAmount.divide(qty.multiply(BigDecimal.ONE.subtract(discount)), pricePrecision, BigDecimal.ROUND_HALF_UP);
                        }
                    }
                    break;
                case UNITDIS:
                case DISAMT:
                    if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
                        taxPrice = itemAmount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP).add(discount);
                    }
                    break;
                case NULL:
                    if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
                        taxPrice = itemAmount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                    }
                    break;
                default:
                    break;
            }
        }
        this.setValue("priceandtax", taxPrice, i);
    }

    /**
     * <p>
     * Title: 计算折扣率
     * </p>
     * <p>
     * Description:discountamount
     * </p>
     *
     * @param i
     */

    private void calDiscountRate(int i) {
        BigDecimal discountRate;
        // Solves discountrate from a known discountamount, inverting calDiscountAmount; percentage
        // rates use four decimals. Zero qty, zero priceandtax or no discount type writes 0, while
        // an unknown type returns without writing.
        int discountRatePrecision = 4;
        BigDecimal taxPrice = getNullToZero("priceandtax", i);
        BigDecimal taxRate = getNullToZero("taxrate", i);
        BigDecimal qty = getNullToZero("qty", i);
        BigDecimal discountAmount = this.getNullToZero("discountamount", i);
        String discountType = (String) getValue("discounttype", i);
        discountRate = BigDecimal.ZERO;
        if (BigDecimal.ZERO.compareTo(qty) == 0 || BigDecimal.ZERO.compareTo(taxPrice) == 0 || StringUtils.isEmpty(discountType)) {
            this.setValue("discountrate", discountRate, i);
            return;
        }
        DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discountType);
        if (null == discountTypeEnum) {
            return;
        }
        switch (discountTypeEnum) {
            // DISRATE: rate = discountamount × 100 / (qty × priceandtax). For example, discount
            // 10, qty 5 and priceandtax 10 give 1000 / 50 = 20.0000.
            case DISRATE:
                discountRate = discountAmount.multiply(BigDecimalConstants.ONEHUNDRED).divide(qty.multiply(taxPrice), discountRatePrecision, BigDecimal.ROUND_HALF_UP);
                break;
            case UNITDIS:
            case DISAMT:
                // For the per-unit types with tax, the rate is discountamount/qty. Without tax it
                // is divided by qty × (1 + taxrate/100), matching how calDiscountAmount grossed it
                // up. For example, without tax, discount 11.30, qty 5 and taxrate 13 give 11.30 /
                // 5.65 = 2.
                if (this.hasTax()) {
                    discountRate = discountAmount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                } else {
                    taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
                    discountRate = discountAmount.divide(qty.multiply(BigDecimal.ONE.add(taxRate)), pricePrecision, BigDecimal.ROUND_HALF_UP);
                }
                break;
            default:
                break;
        }
        this.setValue("discountrate", discountRate, i);
    }

    /**
     * <p>
     * Title: 根据实际单价计算折扣率
     * </p>
     * <p>
     * Description:
     * </p>
     *
     * @param i
     */
    protected void calDiscountRateByActualPrice(int i) {
        BigDecimal discountRate;
        // Derives discountrate from the gap between price and actualprice. For DISRATE it is a
        // percentage of price with four decimals; for the per-unit types it is the plain
        // difference. For example, price 10 and actualprice 8 give 20.0000 or 2.
        int discountRatePrecision = 4;
        BigDecimal price = this.getNullToZero("price", i);
        BigDecimal actualPrice = this.getNullToZero("actualprice", i);
        String discountType = (String) this.getValue("discounttype", i);
        discountRate = BigDecimal.ZERO;
        if (StringUtils.isEmpty(discountType)) {
            this.setValue("discountrate", discountRate, i);
            return;
        }
        DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discountType);
        if (null == discountTypeEnum) {
            return;
        }
        switch (discountTypeEnum) {
            case DISRATE:
                // A zero price leaves the DISRATE result at 0 instead of dividing by zero.
                if (BigDecimal.ZERO.compareTo(price) != 0) {
                    discountRate = price.subtract(actualPrice).multiply(BigDecimalConstants.ONEHUNDRED).divide(price, discountRatePrecision, BigDecimal.ROUND_HALF_UP);
                }
                break;
            case UNITDIS:
            case DISAMT:
                discountRate = price.subtract(actualPrice);
                break;
            default:
                break;
        }
        this.setValue("discountrate", discountRate, i);

    }

    /**
     * <p>
     * Title: 根据实际含税单价计算折扣率
     * </p>
     * <p>
     * Description:
     * </p>
     *
     * @param i
     */
    private void calDiscountRateByActualTaxPrice(int i) {
        BigDecimal discountRate;
        // Mirror of calDiscountRateByActualPrice on the tax-inclusive side, comparing priceandtax
        // with actualtaxprice, with the same empty-type and unknown-type handling.
        int discountRatePrecision = 4;
        BigDecimal price = this.getNullToZero("priceandtax", i);
        BigDecimal actualPrice = this.getNullToZero("actualtaxprice", i);
        String discountType = (String) this.getValue("discounttype", i);
        discountRate = BigDecimal.ZERO;
        if (StringUtils.isEmpty(discountType)) {
            this.setValue("discountrate", discountRate, i);
            return;
        }
        DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discountType);
        if (null == discountTypeEnum) {
            return;
        }
        switch (discountTypeEnum) {
            case DISRATE:
                if (BigDecimal.ZERO.compareTo(price) != 0) {
                    discountRate = price.subtract(actualPrice).multiply(BigDecimalConstants.ONEHUNDRED).divide(price, discountRatePrecision, BigDecimal.ROUND_HALF_UP);
                }
                break;
            case UNITDIS:
            case DISAMT:
                discountRate = price.subtract(actualPrice);
                break;
            default:
                break;
        }
        this.setValue("discountrate", discountRate, i);
    }

    /**
     * <p>
     * Title: 计算抵扣优惠额
     * </p>
     * <p>
     * Description: priceandtax & discountrate
     * </p>
     *
     * @param i
     */
    public void calDiscountAmount(int i) {
        BigDecimal discountAmount;
        // Builds discountamount from priceandtax, qty and discountrate; no discount type writes 0,
        // and an unknown type returns without writing. With tax included, calAmountAndTax
        // subtracts this value from qty × priceandtax.
        BigDecimal price = this.getNullToZero("priceandtax", i);
        BigDecimal qty = this.getNullToZero("qty", i);
        BigDecimal discountRate = this.getNullToZero("discountrate", i);
        String discountType = (String) this.getValue("discounttype", i);
        discountAmount = BigDecimal.ZERO;
        if (StringUtils.isEmpty(discountType)) {
            this.setValue("discountamount", discountAmount, i);
            return;
        }
        DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discountType);
        if (null == discountTypeEnum) {
            return;
        }
        switch (discountTypeEnum) {
            case DISRATE:
                // DISRATE: priceandtax × qty × rate/100, rounded to amountPrecision. For example,
                // priceandtax 10, qty 5 and rate 20 give 10.00.
                discountAmount = price.multiply(qty).multiply(discountRate.divide(BigDecimalConstants.ONEHUNDRED, discountRate.scale() + 2, BigDecimal.ROUND_HALF_UP)).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
                break;
            case UNITDIS:
            case DISAMT:
                // A per-unit discount larger than priceandtax is reset to 0 and written back to
                // discountrate, so the stored rate never exceeds priceandtax afterwards.
                if (discountRate.compareTo(price) > 0) {
                    discountRate = BigDecimal.ZERO;
                    this.setValue("discountrate", discountRate, i);
                }
                // With tax, the amount is qty × discount. Without tax, it is grossed up by 1 +
                // taxrate/100. For example, qty 5, discount 2 and taxrate 13 give 10.00 with tax
                // and 11.30 without.
                if (this.hasTax()) {
                    discountAmount = qty.multiply(discountRate).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
                } else {
                    BigDecimal taxRate = this.getNullToZero("taxrate", i);
                    taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED, discountRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
                    discountAmount = qty.multiply(discountRate).multiply(BigDecimal.ONE.add(taxRate)).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
                }
                break;
            default:
                break;
        }
        this.setValue("discountamount", discountAmount, i);
    }

    /**
     * <p>
     * Title: 计算实际金额/数量：amount & discountamount
     * </p>
     * <p>
     * Description: actualPrices
     * </p>
     *
     * @param i
     */
    private void calActualPrice(int i) {
        // Without a discount, the actual price is simply price; with one it is amount/qty at
        // pricePrecision, so the discount is spread over each unit. For example, amount 80 and qty
        // 10 give 8. A zero amount or qty writes 0.
        BigDecimal discountAmount = this.getNullToZero("discountamount", i);
        if (BigDecimal.ZERO.compareTo(discountAmount) == 0) {
            BigDecimal price = this.getNullToZero("price", i);
            this.setValue("actualprice", price, i);
        } else {
            BigDecimal amount = this.getNullToZero("amount", i);
            BigDecimal qty = this.getNullToZero("qty", i);
            if (BigDecimal.ZERO.compareTo(amount) == 0 || BigDecimal.ZERO.compareTo(qty) == 0) {
                this.setValue("actualprice", BigDecimal.ZERO, i);
            } else {
                BigDecimal price = amount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                this.setValue("actualprice", price, i);
            }
        }
    }

    /**
     * <p>
     * Title: 计算含税实际单价：amountandtax & discountamount
     * </p>
     * <p>
     * Description: actualtaxprice
     * </p>
     *
     * @param i
     */

    private void calActualTaxPrice(int i) {
        // Same rule on the tax side: priceandtax when there is no discount, otherwise
        // amountandtax/qty, or 0 when either of those is zero.
        BigDecimal discountAmount = this.getNullToZero("discountamount", i);
        if (BigDecimal.ZERO.compareTo(discountAmount) == 0) {
            BigDecimal taxPrice = this.getNullToZero("priceandtax", i);
            this.setValue("actualtaxprice", taxPrice, i);
        } else {
            BigDecimal amountAndTax = this.getNullToZero("amountandtax", i);
            BigDecimal qty = this.getNullToZero("qty", i);
            if (BigDecimal.ZERO.compareTo(amountAndTax) == 0 || BigDecimal.ZERO.compareTo(qty) == 0) {
                this.setValue("actualtaxprice", BigDecimal.ZERO, i);
            } else {
                BigDecimal taxPrice = amountAndTax.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                this.setValue("actualtaxprice", taxPrice, i);
            }
        }
    }

    /**
     * <p>
     * Title: 根据含税单价和折扣类型计算价税合计
     * </p>
     * <p>
     * Description: 价税合计 amountandtax
     * </p>
     *
     * @param i
     */
    private void calAmountAndTaxByActualTaxPrice(int i) {
        // With tax, amountandtax is built from priceandtax, qty and discountrate directly instead
        // of subtracting discountamount, and an unknown discount type returns without writing.
        // Without tax it is simply amount plus taxamount, so those two must already be current.
        if (this.hasTax()) {
            BigDecimal priceAndTax = this.getNullToZero("priceandtax", i);
            BigDecimal qty = this.getNullToZero("qty", i);
            BigDecimal taxAmount = BigDecimal.ZERO;
            BigDecimal discountRate = this.getNullToZero("discountrate", i);
            String discountType = (String) this.getValue("discounttype", i);
            if (StringUtils.isEmpty(discountType)) {
                taxAmount = qty.multiply(priceAndTax).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
            } else {
                DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discountType);
                if (null == discountTypeEnum) {
                    return;
                }
                switch (discountTypeEnum) {
                    // DISRATE: priceandtax × qty × (1 − rate/100). For example, priceandtax 10,
                    // qty 5 and rate 20 give 40.
                    case DISRATE:
                        taxAmount = priceAndTax.multiply(qty).multiply(BigDecimal.ONE.subtract(discountRate.divide(BigDecimalConstants.ONEHUNDRED, discountRate.scale() + 2, BigDecimal.ROUND_HALF_UP)));
                        break;
                    case UNITDIS:
                    case DISAMT:
                        // Per-unit types: qty × (priceandtax − discount). For example, 5 × (10 −
                        // 2) gives 40.00.
                        taxAmount = qty.multiply(priceAndTax.subtract(discountRate)).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
                        break;
                    case NULL:
                        taxAmount = qty.multiply(priceAndTax).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
                        break;
                    default:
                        break;
                }
            }
            this.setValue("amountandtax", taxAmount, i);
        } else {
            BigDecimal amount = this.getNullToZero("amount", i);
            BigDecimal tax = this.getNullToZero("taxamount", i);
            BigDecimal taxAmount = amount.add(tax);
            this.setValue("amountandtax", taxAmount, i);
        }
    }

    /**
     * 根据单价和折扣及优惠方式类型计算价税合计 setscale与外部保持精度一致，后续需要改动外面的保留精度此处跟着改
     * <p>
     * Title: 计算价税合计
     * </p>
     * <p>
     * Description: 价税合计 amountandtax
     * </p>
     *
     * @param i
     */
    private void calAmountAndTax(int i) {
        // With tax, amountandtax = qty × priceandtax − discountamount, rounded to amountPrecision,
        // so discountamount must be current. Without tax it is amount + taxamount, so calAmount
        // and calTaxAmount must run first, as calEntryAmountFileds orders them.
        if (this.hasTax()) { // 含税
            BigDecimal priceAndTax = this.getNullToZero("priceandtax", i);
            BigDecimal qty = this.getNullToZero("qty", i);
            BigDecimal taxAmount = BigDecimal.ZERO;
            BigDecimal discountAmount = this.getNullToZero("discountamount", i);
            BigDecimal discountRate = this.getNullToZero("discountrate", i);
            String discountType = (String) this.getValue("discounttype", i);
            // For a full 100% DISRATE discount, the gross is rounded before subtracting, just as
            // calDiscountAmount rounded the discount, so the total comes out 0.00. For example,
            // with qty 1 and priceandtax 10.005, the discount is 10.01. Subtracting first would
            // give −0.005, which rounds HALF_UP to −0.01.
            if (DiscountTypeEnum.DISRATE.getValue().equals(discountType) && discountRate.compareTo(BigDecimalConstants.ONEHUNDRED) == 0) {
                taxAmount = qty.multiply(priceAndTax).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP).subtract(discountAmount);
            } else {
                taxAmount = qty.multiply(priceAndTax).subtract(discountAmount).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
            }
            setTaxAmountErrorTip(taxAmount);
            this.setValue("amountandtax", taxAmount, i);
        } else {
            BigDecimal amount = this.getNullToZero("amount", i);
            BigDecimal tax = this.getNullToZero("taxamount", i);
            BigDecimal taxAmount = amount.add(tax);
            setTaxAmountErrorTip(taxAmount);
            this.setValue("amountandtax", taxAmount, i);
        }
    }

    /**
     * <p>
     * Title: 根据本位币价税合计计算价税合计
     * </p>
     * <p>
     * Description:
     * </p>
     *
     * @param i
     */
    private void calAmountAndTaxByCur(int i) {
        // Converts curamountandtax back to the settlement currency, the inverse of
        // calCurAmountAndTax: it divides by the rate under "0" and multiplies under "1". For
        // example, 700 at rate 7 under "0" gives 100.00. A zero rate or zero local total writes 0.
        BigDecimal exchangeRate = getNullToZero("exchangerate");
        BigDecimal curAmountAndTax = getNullToZero("curamountandtax", i);
        BigDecimal amountAndTax = BigDecimal.ZERO;
        if (exchangeRate.compareTo(BigDecimal.ZERO) == 0 || curAmountAndTax.compareTo(BigDecimal.ZERO) == 0) {
            this.setValue("amountandtax", amountAndTax, i);
            return;
        }
        Object quotation = getValue("quotation");
        if (DIRECT_QUTATION.equals(quotation)) {
            amountAndTax = curAmountAndTax.divide(exchangeRate, amountPrecision, RoundingMode.HALF_UP);
        } else if (INDIRECT_QUTATION.equals(quotation)) {
            amountAndTax = curAmountAndTax.multiply(exchangeRate).setScale(amountPrecision, RoundingMode.HALF_UP);
        }
        this.setValue("amountandtax", amountAndTax, i);
    }

    /**
     * <p>
     * Title: 本位币价税合计计算
     * </p>
     * <p>
     * Description: 含税时根据价税合计和汇率计算，否则为本位币金额与本位币税额之和
     * </p>
     *
     * @param i
     */
    private void calCurAmountAndTax(int i) {
        // With tax, the local total is amountandtax converted by the rate: multiplied under "0",
        // divided under "1", and 0 for a zero rate under "1". Without tax it is curamount +
        // curtaxamount, which must be current. For example, with tax, 113 at rate 7 under "0"
        // gives 791.00.
        if (this.hasTax()) { // 含税
            BigDecimal taxAmount = getNullToZero("amountandtax", i);
            BigDecimal exchangeRate = getNullToZero("exchangerate");
            BigDecimal localTaxAmount = BigDecimal.ZERO;
            Object quotation = getValue("quotation");
            if (DIRECT_QUTATION.equals(quotation)) {
                localTaxAmount = taxAmount.multiply(exchangeRate).setScale(curAmountPrecision, RoundingMode.HALF_UP);
            } else if (INDIRECT_QUTATION.equals(quotation)) {
                if (exchangeRate.compareTo(BigDecimal.ZERO) != 0) {
                    localTaxAmount = taxAmount.divide(exchangeRate, curAmountPrecision, RoundingMode.HALF_UP);
                }
            }
            this.setValue("curamountandtax", localTaxAmount, i);
        } else {
            BigDecimal localAmount = this.getNullToZero("curamount", i);
            BigDecimal localTax = this.getNullToZero("curtaxamount", i);
            this.setValue("curamountandtax", localAmount.add(localTax), i);
        }
        // Refreshes intercostamt from the new local total and the curdeductibleamt already on the
        // row. In the tax-excluded order of calEntryCurFileds this runs last, so it replaces the
        // intercostamt that calCurAmount wrote from the previous local total.
        this.calIntercostAmt(i);
    }

    /**
     * <p>
     * Title: 计算税额
     * </p>
     * <p>
     * Description: taxamount amount taxrate
     * </p>
     *
     * @param i
     */

    private void calTaxAmount(int i) {
        // With tax, the tax is extracted from the gross as amountandtax × r / (1 + r), with r =
        // taxrate/100. For example, 113 at 13 gives 14.69 / 1.13 = 13.00. Without tax it is amount
        // × r rounded, so 100 at 13 gives 13.00. A zero base or zero rate writes 0.
        if (this.hasTax()) { // 已含税时：金额=amountandtax
            BigDecimal taxAmount = getNullToZero("amountandtax", i);
            BigDecimal taxRate = getNullToZero("taxrate", i);
            BigDecimal tax = BigDecimalConstants.ZERO;
            if (taxAmount.compareTo(BigDecimal.ZERO) != 0 && taxRate.compareTo(BigDecimal.ZERO) != 0) {
                taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
                tax = taxAmount.multiply(taxRate).divide(taxRate.add(BigDecimalConstants.ONE), amountPrecision, BigDecimal.ROUND_HALF_UP);
            }
            this.setValue("taxamount", tax, i);
        } else {
            BigDecimal amount = getNullToZero("amount", i);
            BigDecimal taxRate = getNullToZero("taxrate", i);
            BigDecimal tax = BigDecimalConstants.ZERO;
            if (amount.compareTo(BigDecimal.ZERO) != 0 && taxRate.compareTo(BigDecimal.ZERO) != 0) {
                taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
                tax = amount.multiply(taxRate).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
            }
            this.setValue("taxamount", tax, i);
        }

    }

    /**
     * <p>
     * Title: 本位币税额计算
     * </p>
     * <p>
     * Description: 根据税额和汇率计算本位币税额
     * </p>
     *
     * @param i
     */
    private void calCurTaxAmount(int i) {
        // Converts taxamount into local currency by the same quotation rule as the other cur
        // fields. For example, tax 13.00 at rate 7 under "0" gives 91.00, and under "1" a zero
        // rate writes 0.
        Object quotation = getValue("quotation");
        BigDecimal tax = getNullToZero("taxamount", i);
        BigDecimal exchangerate = getNullToZero("exchangerate");
        BigDecimal localTax = BigDecimal.ZERO;
        if (DIRECT_QUTATION.equals(quotation)) {
            localTax = tax.multiply(exchangerate).setScale(curAmountPrecision, RoundingMode.HALF_UP);
        } else if (INDIRECT_QUTATION.equals(quotation)) {
            if (exchangerate.compareTo(BigDecimal.ZERO) != 0) {
                localTax = tax.divide(exchangerate, curAmountPrecision, RoundingMode.HALF_UP);
            }
        }
        this.setValue("curtaxamount", localTax, i);
    }

    /**
     * <p>
     * Title: 计算金额
     * </p>
     * <p>
     * Description:
     * </p>
     *
     * @param i
     */

    private void calAmount(int i) {
        // With tax, amount = amountandtax − taxamount, so both must be current and the three
        // foreign figures add up exactly. Without tax, amount is built from price, qty and the
        // discount, rounded to amountPrecision, and an unknown discount type returns without
        // writing.
        if (this.hasTax()) {
            BigDecimal taxAmount = this.getNullToZero("amountandtax", i);
            BigDecimal tax = this.getNullToZero("taxamount", i);

            BigDecimal amount = taxAmount.subtract(tax);
            this.setValue("amount", amount, i);
        } else {
            BigDecimal price = this.getNullToZero("price", i);
            BigDecimal qty = this.getNullToZero("qty", i);
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal discountRate = this.getNullToZero("discountrate", i);
            String discountType = (String) this.getValue("discounttype", i);
            if (StringUtils.isEmpty(discountType)) {
                amount = qty.multiply(price).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
            } else {
                DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discountType);
                if (null == discountTypeEnum) {
                    return;
                }
                switch (discountTypeEnum) {
                    // DISRATE: price × qty × (1 − rate/100). For example, price 10, qty 5 and rate
                    // 20 give 40.00.
                    case DISRATE:
                        BigDecimal $discountRate = discountRate.divide(BigDecimalConstants.ONEHUNDRED, discountRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
                        amount = price.multiply(qty).multiply(BigDecimal.ONE.subtract($discountRate)).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
                        break;
                    // Per-unit types subtract the discount from price before multiplying. For
                    // example, 5 × (10 − 2) gives 40.00.
                    case UNITDIS:
                    case DISAMT:
                        amount = qty.multiply(price.subtract(discountRate)).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
                        break;
                    case NULL:
                        amount = qty.multiply(price).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
                        break;
                    default:
                        break;
                }
            }
            this.setValue("amount", amount, i);
        }
    }

    /**
     * <p>
     * Title: 根据汇率和本位币金额计算不含税金额
     * </p>
     * <p>
     * Description:
     * </p>
     *
     * @param i
     */
    private void calAmountByCur(int i) {
        // Converts curamount back into the settlement currency by dividing by the rate under "0"
        // and multiplying under "1". A zero rate, a zero local amount or any other quotation
        // writes 0.
        BigDecimal exchangeRate = getNullToZero("exchangerate");
        BigDecimal curAmount = getNullToZero("curamount", i);
        BigDecimal amount = BigDecimal.ZERO;
        Object quotation = getValue("quotation");

        if (exchangeRate.compareTo(BigDecimal.ZERO) == 0 || curAmount.compareTo(BigDecimal.ZERO) == 0) {
            this.setValue("amount", amount, i);
            return;
        }
        if (DIRECT_QUTATION.equals(quotation)) {
            amount = curAmount.divide(exchangeRate, amountPrecision, RoundingMode.HALF_UP);
        } else if (INDIRECT_QUTATION.equals(quotation)) {
            if (exchangeRate.compareTo(BigDecimal.ZERO) != 0) {
                amount = curAmount.multiply(exchangeRate).setScale(amountPrecision, RoundingMode.HALF_UP);
            }
        }
        this.setValue("amount", amount, i);
    }

    /**
     * <p>
     * Title: 本位币金额计算
     * </p>
     * <p>
     * Description:
     * </p>
     *
     * @param i
     */
    private void calCurAmount(int i) {
        // With tax, the local amount = curamountandtax − curtaxamount, so it must run after both.
        // Without tax it converts amount by the rate and quotation, and calEntryCurFileds then
        // builds the local total from it.
        if (this.hasTax()) {
            BigDecimal LocalTaxAmount = this.getNullToZero("curamountandtax", i);
            BigDecimal LocalTax = this.getNullToZero("curtaxamount", i);
            this.setValue("curamount", LocalTaxAmount.subtract(LocalTax), i);
        } else {
            BigDecimal amount = this.getNullToZero("amount", i);
            BigDecimal exchangerate = this.getNullToZero("exchangerate");
            Object quotation = getValue("quotation");
            BigDecimal localTaxAmount = BigDecimal.ZERO;
            if (DIRECT_QUTATION.equals(quotation)) {
                localTaxAmount = amount.multiply(exchangerate).setScale(curAmountPrecision, RoundingMode.HALF_UP);
            } else if (INDIRECT_QUTATION.equals(quotation)) {
                if (exchangerate.compareTo(BigDecimal.ZERO) != 0) {
                    localTaxAmount = amount.divide(exchangerate, curAmountPrecision, RoundingMode.HALF_UP);
                }
            }
            this.setValue("curamount", localTaxAmount, i);
        }
        // Every local amount change refreshes the deductible and intercostamt fields, which read
        // curamountandtax. In the tax-included order that total has already been updated.
        this.calFarmieldsByCurAmount(i);
    }

    /**
     * <p>Title: 纳税人类型变化时重算成本金额</p>
     *
     * @param i
     */
    private void calCostAmtByTaxPayer(int i) {
        // Applies only to the two purchase-in entity names and to billtype numbers other than the
        // one tested by isPurInFarmBillType. intercostamt = curamountandtax − curdeductibleamt, or
        // 0 when taxpayertype is blank. Other bills keep intercostamt unchanged.
        boolean inFarmBillType = this.isPurInFarmBillType();
        if (!inFarmBillType && this.isPurInBill()) {
            BigDecimal curAmountAndTax = this.getNullToZero("curamountandtax", i);
            BigDecimal curdeductibleAmt = this.getNullToZero("curdeductibleamt", i);
            BigDecimal interCostAmt = curAmountAndTax.subtract(curdeductibleAmt).setScale(curAmountPrecision, BigDecimal.ROUND_HALF_UP);

            Object taxPayerType = this.getValue("taxpayertype", i);
            if (StringUtils.isBlank(taxPayerType)) {
                interCostAmt = BigDecimal.ZERO;
            }
            this.setValue("intercostamt", interCostAmt, i);

        }
    }

    /**
     * <p>
     * Title: 计算扣除金额
     * </p>
     * <p>
     * Description:
     * </p>
     *
     * @param i
     */
    protected void calFarmieldsByCurAmount(int i) {
        //全面营改增采购入库单扣除额提取
        boolean isPurInBill = this.isPurInBill();
        // Does nothing unless isPurInBill is true. Otherwise it derives the settlement-currency
        // deductible amount, converts it to curdeductibleamt, and sets intercostamt to the local
        // total minus it.
        if (!isPurInBill) {
            return;
        }
        this.getNullToZero("curamount", i);
        BigDecimal amount = this.getNullToZero("amount", i); //金额
        BigDecimal deductibleRate = this.getNullToZero("deductiblerate", i); //可抵扣率
        deductibleRate = deductibleRate.divide(BigDecimalConstants.ONEHUNDRED, deductibleRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
        BigDecimal curAmountAndTax = this.getNullToZero("curamountandtax", i);
        BigDecimal amountAndTax = this.getNullToZero("amountandtax", i);
        BigDecimal deductibleAmt;
        // With tax: amountandtax × deductiblerate/100 / (1 + taxrate/100); for example, 113 at
        // rate 100 and tax 13 gives 100.00. Without tax: amount × deductiblerate/100; for example,
        // 100 × 0.9 gives 90.00.
        if (this.hasTax()) { //含税：可抵扣金额=价税合计*可抵扣率/(1+税率)
            BigDecimal taxRate = this.getNullToZero("taxrate", i);
            taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
            deductibleAmt = amountAndTax.multiply(deductibleRate).divide(taxRate.add(BigDecimalConstants.ONE), amountPrecision, BigDecimal.ROUND_HALF_UP); //可抵扣金额
        } else { //不含税：可抵扣金额=金额*可抵扣率
            deductibleAmt = amount.multiply(deductibleRate).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
        }
        // 可抵扣金额算本位币
        BigDecimal exchangeRate = (BigDecimal) getValue("exchangerate");
        // The rate is read with getValue rather than getNullToZero, and a null rate is treated as
        // 1, so the deductible amount passes through unchanged under either quotation.
        if (null == exchangeRate) {
            exchangeRate = BigDecimal.ONE;
        }
        String quotation = (String) this.getValue("quotation");
        if (DIRECT_QUTATION.equals(quotation)) {
            deductibleAmt = deductibleAmt.multiply(exchangeRate).setScale(curAmountPrecision, RoundingMode.HALF_UP);
        } else if (INDIRECT_QUTATION.equals(quotation)) {
            if (BigDecimal.ZERO.compareTo(exchangeRate) != 0) {
                deductibleAmt = deductibleAmt.divide(exchangeRate, curAmountPrecision, RoundingMode.HALF_UP);
            }
        }

        // For example, under "0" at rate 7 a deductible of 100.00 becomes 700.00; with
        // curamountandtax 791.00, intercostamt then becomes 91.00.
        this.setValue("curdeductibleamt", deductibleAmt, i);  // 可抵扣金额
        // 本位币价税合计-本位币可抵扣金额
        BigDecimal interCostAmt = curAmountAndTax.subtract(deductibleAmt).setScale(curAmountPrecision, BigDecimal.ROUND_HALF_UP);

        // Outside the bill type tested by isPurInFarmBillType, a blank taxpayertype forces
        // intercostamt to 0. For that bill type the difference is kept regardless of taxpayertype.
        boolean inFarmBillType = this.isPurInFarmBillType();
        if (!inFarmBillType) {
            Object taxPayerType = this.getValue("taxpayertype", i);
            if (StringUtils.isBlank(taxPayerType)) {
                interCostAmt = BigDecimal.ZERO;
            }
        }

        this.setValue("intercostamt", interCostAmt, i);
        return;
    }

    /**
     * <p>
     * Title: 制内成本金额
     * </p>
     * <p>
     * Description:
     * </p>
     *
     * @param i
     */
    protected void calIntercostAmt(int i) {
        // Recomputes only intercostamt from the current curamountandtax and curdeductibleamt,
        // leaving the deductible amount as it is. It follows the same purchase-in and taxpayertype
        // rules as calFarmieldsByCurAmount.
        boolean isPurInBill = this.isPurInBill();
        if (!isPurInBill) {
            return;
        }
        BigDecimal curAmountAndTax = this.getNullToZero("curamountandtax", i);
        BigDecimal curdeductibleAmt = this.getNullToZero("curdeductibleamt", i);
        BigDecimal interCostAmt = curAmountAndTax.subtract(curdeductibleAmt).setScale(curAmountPrecision, BigDecimal.ROUND_HALF_UP);

        boolean inFarmBillType = this.isPurInFarmBillType();
        if (!inFarmBillType) {
            Object taxPayerType = this.getValue("taxpayertype", i);
            if (StringUtils.isBlank(taxPayerType)) {
                interCostAmt = BigDecimal.ZERO;
            }
        }

        this.setValue("intercostamt", interCostAmt, i);
        return;
    }

    protected void calByIntercostAmt(int i) {
        // Inverse of calIntercostAmt for an edited intercostamt: curdeductibleamt =
        // curamountandtax − intercostamt. Unlike the other deductible methods, it has no
        // entity-name or taxpayertype check.
        BigDecimal curAmountAndTax = this.getNullToZero("curamountandtax", i);
        BigDecimal intercostAmt = this.getNullToZero("intercostamt", i);
        BigDecimal deductibleAmt = curAmountAndTax.subtract(intercostAmt).setScale(curAmountPrecision, BigDecimal.ROUND_HALF_UP);
        this.setValue("curdeductibleamt", deductibleAmt, i);
    }


    /**
     * <p>
     * Title: 判断是不是全面营改增采购入库单
     * </p>
     * <p>
     * Description:
     * </p>
     *
     * @return
     */
    protected boolean isPurInFarmBillType() {
        // True only when the header billtype is set and its number field equals the code tested
        // below; a missing billtype gives false.
        Object value = getValue("billtype");
        if (value == null) {
            return false;
        }
        DynamicObject billType = (DynamicObject) getValue("billtype");
        if (null == billType) {
            return false;
        }
        Object number = billType.get("number");
        if ("im_PurInBill_FARM_BT_S".equals(number)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * <p>
     * Title: 采购入库单逻辑
     * </p>
     * <p>
     * Description:
     * </p>
     *
     * @return
     */
    private boolean isPurInBill() {
        // True for exactly the two entity names tested. The deductible calculations in
        // calFarmieldsByCurAmount, calIntercostAmt and calCostAmtByTaxPayer are gated on it.
        final String entityName = this.getEntityName();
        if (!"im_purinbill".equals(entityName) && !"im_ospurinbill".equals(entityName)) {
            return false;
        }
        return true;
    }

    /**
     * <p>
     * Title: 分录金额字段
     * </p>
     * <p>
     * Description: 一次性计算 更重要的是优化，避免两回合计算
     * </p>
     *
     * @param i
     */
    protected void calEntryAmountFileds(int i) {
        // The call order matters here. With tax, amountandtax is built from priceandtax and
        // discountamount, tax is extracted from it, and amount is the remainder. Without tax,
        // amount comes from price, tax is amount × rate, and amountandtax is their sum. Swapping
        // the calls would make a step read a stale input.
        if (this.hasTax()) {
            this.calAmountAndTax(i);
            this.calTaxAmount(i);
            this.calAmount(i);
        } else {
            this.calAmount(i);
            this.calTaxAmount(i);
            this.calAmountAndTax(i);
        }
    }

    /**
     * <p>
     * 在不计算税额相关金额时，只计算金额，各取所需
     * </p>
     * <p>
     * Description: 对应不需要税额相关的金额，只需要显示非税金额即可。
     * </p>
     *
     * @param i
     */
    protected void calEntryAmountFiledsValue(int i) {
        // Only amount is set, as plain qty × price; tax, total and discount fields are left
        // untouched.
        this.calAmountValue(i);
    }

    /**
     * <p>
     * 计算不计算税额的金额
     * </p>
     * <p>
     * Description:
     * </p>
     *
     * @param i
     */
    private void calAmountValue(int i) {
        // Ignores discount type and tax. For example, qty 5 × price 10 gives 50.00.
        BigDecimal price = this.getNullToZero("price", i);
        BigDecimal qty = this.getNullToZero("qty", i);
        BigDecimal amount = BigDecimal.ZERO;
        amount = qty.multiply(price).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
        this.setValue("amount", amount, i);
    }

    /**
     * <p>
     * Title: 分录本位币字段
     * </p>
     * <p>
     * Description: 汇率 本位币字段
     * </p>
     *
     * @param i
     */
    protected void calEntryCurFileds(int i) {
        // Same ordering rule in local currency. With tax, the converted total comes first, then
        // tax, then amount as their difference. Without tax, the converted amount and tax come
        // first and the total is their sum.
        if (this.hasTax()) {
            this.calCurAmountAndTax(i);
            this.calCurTaxAmount(i);
            this.calCurAmount(i);
        } else {
            this.calCurAmount(i);
            this.calCurTaxAmount(i);
            this.calCurAmountAndTax(i);
        }
    }

    public boolean hasTax() {
        // Reads the header istax flag. The cast unboxes the value, so a null istax throws
        // NullPointerException in every calculator that branches on it.
        boolean isTax = (Boolean) this.getValue("istax");
        return isTax;
    }
}
