/*
 * Holds one shared, replaceable string array; getStrings returns the array itself, so a change
 * made through it is seen by every caller.
 */
package com.welvinia.tokenenchant.format;

/**
 * The strings shared by the number formats.
 */
public class CoreStrings {

    private static String[] strings = new String[4];

    public static String[] getStrings() {
        return strings;
    }

    public static void setStrings(String[] strings) {
        CoreStrings.strings = strings;
    }
}
