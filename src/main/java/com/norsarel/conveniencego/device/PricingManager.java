/*
 * Stateless conversions from the site's integer strings to doubles; non-numeric input throws
 * NumberFormatException.
 */
package com.norsarel.conveniencego.device;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Converts the site's sale amounts: cents to dollars and thousandths of a gallon to gallons.
 */
public class PricingManager {

    /**
     * "4523" gives 45.23.
     */
    public double parseCents(String cents) {
        return Double.parseDouble(cents) / 100;
    }

    /**
     * "12345" gives 12.345.
     */
    public double parseVolume(String volume3Dec) {
        return Double.parseDouble(volume3Dec) / 1000;
    }

    /**
     * Rounds half up to the given number of decimals.
     */
    public double roundTo(double value, int decimals) {
        // Going through Double.toString rounds the printed value: 2.675 gives 2.68, while new
        // BigDecimal(2.675) would give 2.67.
        return new BigDecimal(Double.toString(value)).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }
}
