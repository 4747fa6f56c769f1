/*
 * Holds a shared java.util.logging Logger, created once during class initialization through
 * LogFactory, along with a static names array and an initialised flag that other code reads and
 * changes through the public field and static setters. The static block builds the logger name by
 * XOR-ing each char of a literal with a key that cycles through seven table values, then clears
 * the flag before fetching the logger.
 */
package com.welvinia.tokenenchant.util;

import com.welvinia.tokenenchant.util.logging.LogFactory;

import java.util.logging.Logger;

public class LoggerHolder
{
    private static String[] names;
    public static boolean initialised;
    public static Logger log;
    
    static {
        // A names array that is already set is swapped for a fresh three-slot array of nulls.
        final String[] current = getNames();
        if (current != null) {
            setNames(new String[3]);
        }
        final char[] charArray = "".toCharArray();
        final int length = charArray.length;
        int i = 0;
        // decodes the logger name in place; the first char is always processed
        do {
            int n;
            // The key at position i is 104 XOR the table value chosen by i % 7, so the pattern
            // repeats every seven chars; at i = 1 the key is 104 ^ 100 = 12.
            switch (i % 7) {
                case 0: {
                    n = 82;
                    break;
                }
                case 1: {
                    n = 100;
                    break;
                }
                case 2: {
                    n = 6;
                    break;
                }
                case 3: {
                    n = 40;
                    break;
                }
                case 4: {
                    n = 92;
                    break;
                }
                case 5: {
                    n = 42;
                    break;
                }
                default: {
                    n = 31;
                    break;
                }
            }
            charArray[i] = (char)(charArray[i] ^ (104 ^ n));
            ++i;
        } while (i < length);
        // Interning returns the pooled instance, so equal names share one String.
        final String name = new String(charArray).intern();
        initialised = false;
        // The log field is public and not final, so other code can replace this logger after
        // initialization.
        log = LogFactory.getLogger(name);
    }
    
    public static void setInitialised(final boolean initialised) {
        LoggerHolder.initialised = initialised;
    }
    
    /**
     * The array reference is stored as given, so later changes by the caller show through
     * getNames.
     */
    public static void setNames(final String[] names) {
        LoggerHolder.names = names;
    }
    
    public static String[] getNames() {
        return LoggerHolder.names;
    }
}
