// Stand-in for MineResetLite's Phrases: its message texts by key (from its config.yml), with {0}-style arguments.
package com.koletar.jj.mineresetlite;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public final class Phrases {
    static final Map<String, String> PHRASES = new HashMap<>();

    /** The text of the key with the arguments filled in; a key without a text gives the key itself. */
    public static String phrase(String key, Object... args) {
        return MessageFormat.format(PHRASES.getOrDefault(key, key), args);
    }
}
