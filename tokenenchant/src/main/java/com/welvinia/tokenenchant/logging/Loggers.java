/*
 * Holds the static messages array that the handler and formatter read, and creates JUL loggers
 * whose output goes only through a LogBridgeHandler.
 */
package com.welvinia.tokenenchant.logging;

public class Loggers {

    static {
        if ((getMessages() != null)) {
            setMessages(new String[4 + 1]);
        }
    }

    public static java.util.logging.Logger createLogger (final String name) {
        final java.util.logging.Logger logger = java.util.logging.Logger.getLogger(name);
        logger.setUseParentHandlers(false);
        // Each call adds another handler, so creating the same name twice duplicates its output.
        logger.addHandler(new LogBridgeHandler());
        return logger;
    }

    public static void setMessages(String[] messages) {
        Loggers.messages = messages;
    }

    public static String[] getMessages() {
        return messages;
    }

    private static String[] messages;
}
