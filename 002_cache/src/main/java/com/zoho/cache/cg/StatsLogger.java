package com.zoho.cache.cg;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Receives the cache figures (hit rates, memory use, cleanup). log goes through the StatsLogger
 * that CacheInitializer hands to GlobalCache; a host passes its own subclass to
 * CacheParams.setStatsLogger to send the figures elsewhere. This one logs them.
 */
public class StatsLogger {

    private static final Logger LOGGER = Logger.getLogger(StatsLogger.class.getName());

    public StatsLogger() {
    }

    public static void log(String name, long time, long value) {
        StatsLogger statsLogger = GlobalCache.statsLogger;
        if (statsLogger == null) {
            statsLogger = new StatsLogger();
        }
        statsLogger.logStats(name, time, value);
    }

    protected void logStats(String name, long time, long value) {
        LOGGER.log(Level.INFO, "CacheStats -- {0} : {1,number,#} at {2,number,#}", new Object[] {name, value, time});
    }
}
