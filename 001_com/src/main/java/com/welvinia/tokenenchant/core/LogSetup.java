/*
 * Holds static logging state: an enabled flag, a shared Logger and a DebugLog array cache with a
 * getter and setter. Class initialization decodes the logger name, sets enabled to false and
 * creates the logger through Loggers, so logger is set as soon as any code first reads it.
 */
package com.welvinia.tokenenchant.core;

import com.welvinia.tokenenchant.core.log.Loggers;
import com.welvinia.tokenenchant.logging.impl.console.DebugLog;

import java.util.logging.Logger;

public class LogSetup {
    public static boolean enabled;

    static {
        if(getCache() != null)
            setCache(new DebugLog[5]);

        // logger name, stored XOR-encoded
        char[] name = "".toCharArray();
        int i = 0;
        do {
            // Each char is XORed with 25 and with one of seven values chosen by its index modulo
            // 7, so the key pattern repeats every seven chars.
            name[i] ^= 25 ^ switch (i % 7) {
                case 0 -> 120;
                case 1 -> 67;
                case 2 -> 71;
                case 3 -> 7;
                case 4 -> 123;
                case 5 -> 78;
                default -> 83;
            };
            i++;
        } while (i < name.length);
        String m = new String(name).intern();

        LogSetup.enabled = false;
        LogSetup.logger = Loggers.createLogger(m);
    }

    public static Logger logger;

    public static void setEnabled(boolean v) {
        LogSetup.enabled = v;
    }
    public static void setCache(DebugLog[] cache) {
        LogSetup.cache = cache;
    }
    public static DebugLog[] getCache() {
        return cache;
    }

    private static DebugLog[] cache;
}
