/*
 * Offers null-tolerant BigDecimal helpers: blank and zero tests, percent-to-fraction conversion,
 * value equality that ignores scale, and conversion of any object with zero as the fallback.
 */
package kd.mpscmm.msbd.common.utils;

import java.math.BigDecimal;

/**
 * BigDecimal 工具类
 */
public class BigDecimalUtil {

    public static final BigDecimal ZERO = BigDecimal.ZERO;

    public static final BigDecimal ONE = BigDecimal.ONE;

    public static final BigDecimal HUNDRED = new BigDecimal("100");

    private BigDecimalUtil() {
    }

    /**
     * 为空或为零
     */
    public static boolean isBlank(BigDecimal value) {
        // compareTo ignores scale, so 0.00 counts as blank just like 0 and null.
        return value == null || value.compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * 不为空且不为零
     */
    public static boolean isNotBlank(BigDecimal value) {
        return !isBlank(value);
    }

    /**
     * 为零（空值按零处理）
     */
    public static boolean isZero(BigDecimal value) {
        // Gives the same result as isBlank, using signum instead of compareTo.
        return value == null || value.signum() == 0;
    }

    /**
     * 除以100（百分比转小数），空值返回0
     */
    public static BigDecimal div100(BigDecimal value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        // Only shifts the decimal point, so no rounding occurs; 13 becomes 0.13 and 6.5 becomes
        // 0.065.
        return value.movePointLeft(2);
    }

    /**
     * 按数值大小比较是否相等，两者都为空时相等
     */
    public static boolean equals(BigDecimal a, BigDecimal b) {
        if (a == null || b == null) {
            // With a null on either side, the result is true only when both are null.
            return a == b;
        }
        // Scale is ignored, so 1.0 equals 1.00.
        return a.compareTo(b) == 0;
    }

    /**
     * 转为非空的 BigDecimal，空值或无法转换时返回0
     */
    public static BigDecimal getNotNull(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            // Goes through toString so a Double keeps its printed digits; 0.1 stays 0.1 rather
            // than its binary expansion.
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            // Unparseable text such as "abc" yields zero instead of an exception.
            return BigDecimal.ZERO;
        }
    }
}
