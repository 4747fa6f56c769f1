/*
 * Tests and converts plain decimal text.
 */
package com.welvinia.tokenenchant.format;

/**
 * Reads plain numbers: digits with an optional minus sign and decimal part.
 */
public class NumberParser {

    public static boolean isNumeric(String text) {
        // matches requires the whole text to fit: "-1.5" passes, while "1." and "+1" fail.
        return text.matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * A whole number as a Long, else a Double.
     */
    public static Number parse(String text) {
        // "12" gives Long 12 and "1.5" gives Double 1.5; a whole number beyond the long range
        // throws NumberFormatException.
        return text.contains(".") ? (Number) Double.valueOf(text) : (Number) Long.valueOf(text);
    }
}
