/*
 * Splits a description on newlines and puts the prefix before each piece.
 */
package com.welvinia.tokenenchant.internal.format;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out enchantment descriptions as lines.
 */
public class DescriptionFormatter {

    /**
     * One line for each line of the description, each begun with the prefix.
     */
    public static List<String> formatDescription(String prefix, String description) {
        List<String> lines = new ArrayList<>();
        // split drops trailing empty pieces, so "a", newline, "b", newline gives two lines, while
        // an empty line in the middle is kept as just the prefix.
        for (String line : description.split("\n")) {
            lines.add(prefix + line);
        }
        return lines;
    }
}
