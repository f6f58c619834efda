/*
 * debug and info route to log with FINE or INFO. The params array goes to Logger.log, whose
 * placeholders are filled in only when the record is formatted for output.
 */
package com.zoho.cache.cg;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs with java.util.logging placeholders ({0}, {1}, ...) and skips the work when the level is off.
 */
public class CacheLogger {

    private CacheLogger() {
    }

    public static void debug(Logger logger, String message, Object... params) {
        log(logger, Level.FINE, message, params);
    }

    public static void info(Logger logger, String message, Object... params) {
        log(logger, Level.INFO, message, params);
    }

    private static void log(Logger logger, Level level, String message, Object... params) {
        if (logger.isLoggable(level)) {
            logger.log(level, message, params);
        }
    }
}
