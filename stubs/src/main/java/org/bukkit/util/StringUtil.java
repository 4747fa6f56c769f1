// Stand-in for the Bukkit API's StringUtil: tab-completion helpers.
package org.bukkit.util;

import java.util.Collection;

public final class StringUtil {
    /** Adds to the collection each of the originals that starts with the token, case ignored. */
    public static <T extends Collection<? super String>> T copyPartialMatches(String token, Iterable<String> originals,
            T collection) {
        // Null arguments go unchecked here; Bukkit's StringUtil throws IllegalArgumentException
        // for them.
        for (String string : originals) {
            if (string.regionMatches(true, 0, token, 0, token.length())) {
                collection.add(string);
            }
        }
        return collection;
    }
}
