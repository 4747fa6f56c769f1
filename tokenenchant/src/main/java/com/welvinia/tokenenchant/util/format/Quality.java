/*
 * Turns an enchantment level into a formatted percentage string.
 */
package com.welvinia.tokenenchant.util.format;

import java.text.DecimalFormat;

/**
 * The quality of an enchantment level: how much of the quality limit the level reaches.
 */
public class Quality {

    /**
     * The level as a percentage of the limit (at most 100), written with the decimal format
     * pattern given.
     */
    public static String calculateQuality(int level, String format, int limit) {
        // The 100.0 makes the division floating-point. With level 5, limit 10 and format 0.0: min
        // gives 5, 100.0*5/10 = 50.0, shown as 50.0 in the default locale's symbols; level 15 is
        // capped and gives 100.0.
        return new DecimalFormat(format).format(100.0 * Math.min(level, limit) / limit);
    }
}
