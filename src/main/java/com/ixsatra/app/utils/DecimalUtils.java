/*
 * Parses BigDecimal amounts and rounds them to two decimal places with HALF_UP, so 2.345 becomes
 * 2.35.
 */
package com.ixsatra.app.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DecimalUtils {
    private static final RoundingMode ROUNDING = RoundingMode.HALF_UP;

    public static BigDecimal parse(String value) {
        return parseOrDefault(value, null);
    }

    public static BigDecimal parseOrDefault(String value, BigDecimal defaultValue) {
        BigDecimal decimal = null;
        // A null value returns null, not defaultValue; defaultValue applies only when the text
        // fails to parse.
        if (value == null) return decimal;
        try {
            decimal = new BigDecimal(value).setScale(2, ROUNDING);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            decimal = defaultValue;
        }
        return decimal;
    }

    public static BigDecimal roundToCents(BigDecimal value) {
        if (value == null) return null;
        return roundToCentsOrFallback(value, null);
    }

    public static BigDecimal roundToCentsOrFallback(BigDecimal value, BigDecimal fallback) {
        return setScaleWithFallback(value, fallback, 2, ROUNDING);
    }

    /**
     * A null value falls back to fallback at the same scale, and gives null when both are null.
     */
    public static BigDecimal setScaleWithFallback(BigDecimal value, BigDecimal fallback, int newScale, RoundingMode roundingMode) {
        if (value == null) {
            if (fallback == null) return null;
            return fallback.setScale(newScale, roundingMode);
        }
        return value.setScale(newScale, roundingMode);
    }

    public static BigDecimal multiplyToCents(BigDecimal x, BigDecimal y) {
        // Only the product is rounded, so 1.5 times 2.333 is 3.4995, giving 3.50. Both factors
        // must be non-null.
        return x.multiply(y).setScale(2, ROUNDING);
    }

}
