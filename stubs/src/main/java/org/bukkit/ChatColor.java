// Stand-in for the Bukkit API's ChatColor: the colour codes of chat text (a section sign and a code character).
package org.bukkit;

import java.util.regex.Pattern;

/**
 * Only eight of Bukkit's colours and formats exist here, so valueOf throws for any other name,
 * such as BLUE or BOLD.
 */
public enum ChatColor {
    AQUA('b'),
    DARK_PURPLE('5'),
    DARK_RED('4'),
    GRAY('7'),
    GREEN('a'),
    RED('c'),
    YELLOW('e'),
    RESET('r');

    public static final char COLOR_CHAR = '\u00A7';
    private static final Pattern STRIP_COLOR = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]");
    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return new String(new char[] {COLOR_CHAR, code});
    }

    public static String stripColor(String input) {
        return input == null ? null : STRIP_COLOR.matcher(input).replaceAll("");
    }

    /** Turns each altColorChar followed by a colour code into the section sign and the lower-cased code. */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] chars = textToTranslate.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && CODES.indexOf(chars[i + 1]) > -1) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }
}
