/*
 * Formats tag names for text, leaving simple names bare.
 */
package com.welvinia.tokenenchant.core.internal.io.stream;

/**
 * Writes tag names as text.
 */
public class NbtText {

    /**
     * The name as it is, or quoted (with quotes and backslashes escaped) when it holds other
     * characters than letters, digits and {@code _-.+}.
     */
    public static String formatName(String name) {
        if (name.matches("[A-Za-z0-9_\\-.+]+")) {
            return name;
        }
        // Backslashes are escaped before quotes so the escapes added for quotes stay single: a"b
        // becomes "a\"b". An empty name fails the + pattern and is written as a pair of quotes.
        return '"' + name.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
