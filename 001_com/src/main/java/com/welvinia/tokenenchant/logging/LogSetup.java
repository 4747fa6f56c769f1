/*
 * Wires java.util.logging loggers to Log4jHandler and holds the static state that both handler and
 * formatter read.
 */
package com.welvinia.tokenenchant.logging;

import java.util.logging.Logger;

public class LogSetup {
    // Switches the handler and formatter to their alternate paths when set
    private static int[] state;

    public static Logger createLogger(String name) {
        Logger logger = Logger.getLogger(name);
        // Keeps records off the parent's handlers; a repeat call for one name adds a second
        // handler and doubles its output.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Log4jHandler());
        return logger;
    }

    public static void setState(int[] state) {
        LogSetup.state = state;
    }

    public static int[] getState() {
        return state;
    }

    static {
        if (getState() != null) setState(new int[4]);
    }
}
