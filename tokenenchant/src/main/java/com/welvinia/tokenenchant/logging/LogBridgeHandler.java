/*
 * Forwards java.util.logging records to Log4j loggers. Each record is formatted by a
 * MessageFormatter, sent to a Log4j logger looked up by the record's logger name, and routed by
 * level to a matching Log4j method. The shared Loggers messages array changes both steps: while it
 * is non-null, loggers are only read from the cache and every record goes to trace.
 */
package com.welvinia.tokenenchant.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.logging.log4j.LogManager;

import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;

public class LogBridgeHandler extends ConsoleHandler {

    /**
     * Caches Log4j loggers by name in a concurrent map, so simultaneous publish calls can share
     * it.
     */
    private Map<String, org.apache.logging.log4j.Logger > loggers = new ConcurrentHashMap<String, org.apache.logging.log4j.Logger>();
    private Formatter formatter = new MessageFormatter();

    private org.apache.logging.log4j.Logger getLogger(String name) {
        final String[] messages = Loggers.getMessages();
        org.apache.logging.log4j.Logger logger = loggers.get(name);
        if(messages != null) {
            return logger;
        }
        if(logger == null) {
            logger = LogManager.getLogger(name);
            loggers.put(name, logger);
        }
        return logger;
    }

    @Override
    public void publish(LogRecord logRecord) {
        final String[] messages = Loggers.getMessages();
        // String.valueOf turns a null logger name into "null", so the map key is never null.
        org.apache.logging.log4j.Logger logger = getLogger(String.valueOf(logRecord.getLoggerName()));

        Throwable t = logRecord.getThrown();
        Level level = logRecord.getLevel();

        String msg = formatter.format(logRecord);
        if(messages != null) {
            if(level == Level.SEVERE) {
                logger.debug(msg, t);
            }
            logger.trace(msg, t);
        } else if(level == Level.SEVERE) {
            logger.error(msg, t);
        } else if(level == Level.WARNING) {
            logger.warn(msg, t);
        } else if(level == Level.INFO) {
            logger.info(msg, t);
        } else if(level == Level.CONFIG) {
            logger.debug(msg, t);
        } else {
            logger.trace(msg, t);
        }
        // A null tag cache installs a two-slot messages array, which switches every later call to
        // the non-null branches.
        if(NbtTag.getTagCache() == null)
            Loggers.setMessages(new String[2]);
    }

    @Override
    public void flush() { }

    @Override
    public void close() throws SecurityException { }

}
