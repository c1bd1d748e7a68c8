/*
 * Holds an integer ratio between two units of a material, where one source unit equals
 * numerator/denominator target units, and converts BigDecimal quantities in either direction at a
 * scale and rounding mode the caller chooses. Instances come only from the static factories, which
 * fold a zero term or two equal terms into the shared 1:1 instance, so no ratio with a zero term
 * is ever created.
 */
package kd.mpscmm.msbd.reserve.business;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 物料计量单位换算率：1 个源单位 = numerator / denominator 个目标单位。
 * 由 UnitHelper.getConvRate 依据物料计量单位换算（BaseDataServiceHelper.getMUConv）构造，无换算时为 1:1。
 */
public class ConvRate {

    private static final ConvRate ONE = new ConvRate(1, 1);

    private final int numerator;
    private final int denominator;

    private ConvRate(int numerator, int denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    /**
     * 1:1 换算率（同一单位或无换算关系）
     */
    public static ConvRate getInstance() {
        return ONE;
    }

    public static ConvRate getInstance(int numerator, int denominator) {
        // Example: getInstance(0, 5) and getInstance(12, 12) both return the 1:1 instance, which
        // is why toSrcQty never divides by zero.
        if (numerator == 0 || denominator == 0 || numerator == denominator) {
            return ONE;
        }
        return new ConvRate(numerator, denominator);
    }

    public int getNumerator() {
        return numerator;
    }

    public int getDenominator() {
        return denominator;
    }

    /**
     * 源单位数量换算为目标单位数量：qty * numerator / denominator
     */
    public BigDecimal toDesQty(BigDecimal srcQty, int scale, RoundingMode mode) {
        // A null quantity gives zero instead of an exception, in both directions.
        if (srcQty == null) {
            return BigDecimal.ZERO;
        }
        return srcQty.multiply(BigDecimal.valueOf(numerator)).divide(BigDecimal.valueOf(denominator), scale, mode);
    }

    /**
     * 目标单位数量换算回源单位数量：qty * denominator / numerator
     */
    public BigDecimal toSrcQty(BigDecimal desQty, int scale, RoundingMode mode) {
        if (desQty == null) {
            return BigDecimal.ZERO;
        }
        return desQty.multiply(BigDecimal.valueOf(denominator)).divide(BigDecimal.valueOf(numerator), scale, mode);
    }

    @Override
    public String toString() {
        return numerator + ":" + denominator;
    }
}
