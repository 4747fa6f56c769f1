/*
 * Bridges java.util.logging records to Log4j loggers of the same name, formatting each with
 * RecordFormatter and mapping its JUL level to a Log4j method. Both this class and the formatter
 * read the shared LogSetup state to choose between two paths, and publish can set that state
 * itself.
 */
package com.welvinia.tokenenchant.logging;

import com.welvinia.tokenenchant.logging.impl.console.DebugLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Log4jHandler extends ConsoleHandler {
    private Map<String, Logger> loggers = new ConcurrentHashMap<>();
    private Formatter formatter = new RecordFormatter();

    /**
     * Loggers are created and cached only while the LogSetup state is null; once it is set, only
     * names already cached return a logger.
     */
    private Logger getLogger(String name) {
        int[] obfuscatedState = LogSetup.getState();
        Logger logger = loggers.get(name);
        if (obfuscatedState == null) {
            if (logger == null) {
                logger = LogManager.getLogger(name);
                loggers.put(name, logger);
            }
        }
        return logger;
    }

    @Override
    public void publish(LogRecord record) {
        int[] obfuscatedState = LogSetup.getState();
        Logger logger = getLogger(String.valueOf(record.getLoggerName()));
        Throwable thrown = record.getThrown();
        Level level = record.getLevel();
        String message = formatter.format(record);
        if (obfuscatedState == null) {
            // Levels are compared by identity, so FINE, FINER, FINEST and any custom Level fall
            // through to trace.
            if (level == Level.SEVERE)
                logger.error(message, thrown);
            else if (level == Level.WARNING)
                logger.warn(message, thrown);
            else if (level == Level.INFO)
                logger.info(message, thrown);
            else if (level == Level.CONFIG)
                logger.debug(message, thrown);
            else
                logger.trace(message, thrown);
        } else {
            // Here SEVERE is logged twice, at debug then at trace; every other level goes only to
            // trace.
            if (level == Level.SEVERE)
                logger.debug(message, thrown);
            logger.trace(message, thrown);
        }
        if (DebugLog.getStatus() != null)
            LogSetup.setState(new int[1]);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() throws SecurityException {
    }
}
