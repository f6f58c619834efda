/*
 * Keeps one process-wide map from CacheKey to each LRUCache and, when memory runs short, removes
 * whole caches or only their idle entries. initGlobalCacheParams must run before put, get, remove,
 * size or any cleanup, because it creates the global map and stores the configuration that
 * getProperty reads. cleanAndPrintMetrics is the entry point for cleanup. It measures either
 * old-generation pool usage or whole-heap free space, runs cleanUp and the global map's idle
 * removal when a threshold is crossed, and then logs global, per-wrapper and per-segment
 * statistics. All state is static and shared by every caller.
 */
package com.zoho.cache.cg;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * stores the global map of CacheKey to LRUCache and evicts idle caches when
 * memory runs low
 *
 */
public class GlobalCache {

    private static final Logger LOGGER = Logger.getLogger(GlobalCache.class.getName());

    /* msec from epoch */
    private static final long START_TIME = System.currentTimeMillis();

    /**
     * setProperties sets this to 100 divided by the configured "cache.globalEvictionPct", so a
     * configured 20 gives 5 and a configured 10 gives 10. With no value it is 10, and a configured
     * 0 throws ArithmeticException.
     */
    private static int evictionPercentage;

    private static Map<String, Object> configurations = new HashMap<String, Object>();

    static StatsLogger statsLogger;

    static void initGlobalCacheParams(Map<String, Object> conf) {
        statsLogger = (StatsLogger) conf.remove("statsLogger");
        setConfigurations(conf);
        // The map receives the raw configured percentage (default 10), not the derived
        // evictionPercentage. A later call replaces the whole map and the caches registered in it.
        globalCache = new LRUMap<>(Integer.MAX_VALUE, (Integer) getProperty("cache.globalEvictionPct", 10), 30,
                TimeUnit.MINUTES);
    }

    static void setConfigurations(Map<String, Object> conf) {
        configurations = conf;
        setProperties();
    }

    private static void setProperties() {
        String key = "cache.globalEvictionPct";
        Object val = configurations.get(key);
        evictionPercentage = val == null ? 10 : 100 / (Integer) val;
    }

    private static Object getProperty(String propName, Object defaultValue) {
        Object val = configurations.get(propName);
        // Only a missing key or a null value falls back to the default. A value of any other type
        // is returned as it is, and the caller's cast decides whether it fits.
        return val == null ? defaultValue : val;
    }

    public static enum GCStats {
        insufficient_memory, full_evicts, partial_evicts
    };

    private static Metrics<GCStats> metrics = new Metrics<GCStats>(GCStats.class);

    /**
     * When dynamic cleanup is on, cleanCacheUsingTenure clears this after a cleanup run. It sets
     * it again in any later call whose closing usage reading is higher than its opening one.
     */
    private static boolean enableCleanup = true;

    /**
     * Null until initGlobalCacheParams runs, and every accessor below dereferences it.
     */
    private static LRUMap<CacheKey, LRUCache> globalCache;

    public static void put(CacheKey key, LRUCache value) {
        globalCache.put(key, value);
    }

    public static LRUCache get(CacheKey key) {
        return globalCache.get(key);
    }

    public static void remove(CacheKey key) {
        globalCache.remove(key);
    }

    // Key - CacheSegmentName, Value - Detail Map of eviction said segment
    static void printCleanUpStats(Map<String, Map<CacheKey, String>> evictionDetail, String evictionType) {
        if (evictionDetail.isEmpty()) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(evictionType + " cache eviction done for the following - ");
        sb.append(System.getProperty("line.separator"));
        for (Map.Entry<String, Map<CacheKey, String>> entry : evictionDetail.entrySet()) {
            Map<CacheKey, String> userSegments = entry.getValue();
            if (userSegments.isEmpty()) {
                continue;
            }
            sb.append("Segment : " + entry.getKey() + " ; " + "Eviction details - ");
            sb.append(System.getProperty("line.separator"));
            for (Map.Entry<CacheKey, String> segmentEntry : userSegments.entrySet()) {
                // Strips "CacheKey " from the key's string form, so each line shows the key
                // details followed by the size or count text.
                sb.append(
                        segmentEntry.getKey().toString().replaceAll("CacheKey ", "") + " : " + segmentEntry.getValue());
                sb.append(System.getProperty("line.separator"));
            }
        }
        LOGGER.log(Level.INFO, sb.toString());
    }

    /**
     * Visits every registered cache once. A cache not accessed within the idle eviction time is
     * removed from the global map as a whole; otherwise only its idle entries are removed. The
     * results are grouped by segment name for the two log summaries.
     */
    static void cleanUp() {
        /* msec */
        long idleCacheEvictionTime = CacheConf.getIdleCacheEvictionTime();
        Map<String, Map<CacheKey, String>> fullEvicts = new HashMap<>(); // Map<CacheKey,String> - CacheKey detail and
        // corresponding size info
        Map<String, Map<CacheKey, String>> partialEvicts = new HashMap<>(); // Map<CacheKey,String> - CacheKey detail
        // and corresponding stats info
        Collection<LRUMap.ValueWrap<CacheKey, LRUCache>> values = globalCache.getMap().values();

        // Copying the values to an array lets the loop remove caches from the live map without
        // walking the collection it is changing.
        LRUMap.ValueWrap<CacheKey, LRUCache>[] cacheValues = values.toArray(new LRUMap.ValueWrap[0]);

        LOGGER.severe(idleCacheEvictionTime + " is the idle cache eviction time configured in system property...");

        // Example: a current time of 1,000,000 ms and an idle time of 600,000 ms give 400,000. A
        // cache last accessed at 350,000 is removed whole, while one accessed at 450,000 only
        // loses idle entries. A cache whose access time was never set still holds -1, so it falls
        // below any non-negative cutoff.
        long invalidateTime = System.currentTimeMillis() - idleCacheEvictionTime;
        for (int i = 0; i < cacheValues.length; i++) {
            LRUCache cache = cacheValues[i].value;
            CacheKey cacheKey = cache.getGlobalCacheKey();
            String segmentName = cacheKey.getSegmentName();
            LOGGER.fine("checking " + cache.getGlobalCacheKey());

            if (invalidateTime > cacheValues[i].value.getAccessTime()) {
                LOGGER.fine("full evict of " + cache.getGlobalCacheKey() + " size=" + cache.size());
                globalCache.remove(cacheValues[i].value.getGlobalCacheKey());
                Map<CacheKey, String> detail = fullEvicts.get(segmentName);
                if (detail == null) {
                    detail = new HashMap<>();
                }
                // The size is read after the cache has left the global map, so it reports how many
                // entries the dropped cache held.
                detail.put(cacheKey, " size = " + cache.size());
                fullEvicts.put(segmentName, detail);
                metrics.inc(GCStats.full_evicts);
            } else {
                boolean forceClean = (boolean) getProperty("cache.forceEviction", Boolean.valueOf(false));
                int evicted = cache.removeIdleEntries(idleCacheEvictionTime, TimeUnit.MILLISECONDS, forceClean);
                LOGGER.fine("partial evict for " + cache.getGlobalCacheKey() + " no-evicted:" + evicted
                        + " size-after-evict:" + cache.size());
                if (evicted > 0) {
                    Map<CacheKey, String> detail = partialEvicts.get(segmentName);
                    if (detail == null) {
                        detail = new HashMap<>();
                    }
                    detail.put(cacheKey, " no-evicted:" + evicted + " ; " + "size-after-evict:" + cache.size());
                    partialEvicts.put(segmentName, detail);
                }
                // This is counted for every cache that was not fully evicted, even when evicted is
                // zero. Only caches that lost at least one entry appear in the report.
                metrics.inc(GCStats.partial_evicts);
            }
        }

        printCleanUpStats(fullEvicts, "Full");
        printCleanUpStats(partialEvicts, "Partial");
    }

    static int size() {
        return globalCache.size();
    }

    /**
     * Free space is measured against the maximum heap, and heap the JVM has not yet reserved
     * counts as free. Example: max 1000 MB, total 600 MB and free 100 MB give 1000 - 600 + 100 =
     * 500 MB, which rounds to 50 percent.
     */
    public static long getFreeMemoryPercentage(boolean print) {
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        long maxMemory = Runtime.getRuntime().maxMemory();
        long actualFreeMemory = maxMemory - totalMemory + freeMemory;
        long freeMemPercentage = Math.round(((double) actualFreeMemory / (double) maxMemory) * 100);
        long runningTimeInMins = (System.currentTimeMillis() - START_TIME) / (60 * 1000);
        if (print) {
            CacheLogger.info(LOGGER,
                    "CacheStats -- MemoryStats: MaxMemory : {0}, TotalMemory : {1}, FreeMemory : {2}, "
                    + "ActualFreeMemory : {3}, FreeMemoryInPercentage : {4}, ServerRunningTimeInMinutes: {5}",
                    maxMemory, totalMemory, freeMemory, actualFreeMemory, freeMemPercentage, runningTimeInMins);
        }
        return freeMemPercentage;
    }

    /**
     * Returns used/committed of the first pool whose name contains "Old". With no such pool it
     * falls back to (committed - free)/max of the whole heap.
     */
    public static long getTenureUsedMemoryPercentage() {

        List<MemoryPoolMXBean> memoryBeans = ManagementFactory.getMemoryPoolMXBeans();

        for (MemoryPoolMXBean mxBean : memoryBeans) {
            String memoryName = mxBean.getName();
            MemoryUsage memObj = mxBean.getUsage();
            long used = memObj.getUsed();
            long committed = memObj.getCommitted();
            double usedPercentage = (double) used / committed * 100;
            if (memoryName.contains("Old")) {
                LOGGER.log(Level.SEVERE, "CacheStats -- Tenure Space usedMemory percentage {0}", usedPercentage);
                StatsLogger.log("Tenure space used memory", System.currentTimeMillis(), (long) usedPercentage);
                // The first pool whose name contains "Old" decides the result, and its percentage
                // is truncated, while the heap fallback below is rounded.
                return (long) usedPercentage;
            }
        }

        long totalMemory = Runtime.getRuntime().maxMemory();
        long usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        long usedMemPercentage = Math.round(((double) usedMemory / (double) totalMemory) * 100);
        LOGGER.log(Level.SEVERE, "CacheStats --  heap usedMemory percentage {0}", usedMemPercentage);
        StatsLogger.log("Heap used memory", System.currentTimeMillis(), usedMemPercentage);
        return usedMemPercentage;
    }

    /**
     * Compares the used percentage with "cache.tenureusedspace" (default 65). Above that level,
     * cleanUp runs, its timing and count are sent to StatsLogger, and the global map's own idle
     * entries are removed. With "cache.dynamiccleanup" on, both steps are switched off after one
     * such run.
     */
    private static void cleanCacheUsingTenure() {
        long usedMemory = GlobalCache.getTenureUsedMemoryPercentage();
        if (usedMemory > (long) getProperty("cache.tenureusedspace", 65L)) {
            metrics.inc(GCStats.insufficient_memory);
            if (enableCleanup) {
                long startTime = System.currentTimeMillis();
                // This counts caches, not bytes, so the "Amount of Memory Cleaned" value is the
                // number of caches cleanUp removed whole.
                int currentMemory = GlobalCache.size();
                GlobalCache.cleanUp();
                GlobalCache.instrumentCacheCleanup("", startTime, 1);
                GlobalCache.instrumentCacheCleanup("Amount of Memory Cleaned", startTime,
                        currentMemory - GlobalCache.size());
                GlobalCache.instrumentCacheCleanup("Time Taken", startTime, System.currentTimeMillis() - startTime);
            }
            if (enableCleanup && usedMemory > (long) getProperty("cache.tenureusedspace", 65L)) {
                long idleCacheEvictionTime = CacheConf.getIdleCacheEvictionTime();
                globalCache.removeIdleEntries(idleCacheEvictionTime, TimeUnit.MILLISECONDS);
                if ((boolean) getProperty("cache.dynamiccleanup", false)) {
                    enableCleanup = false;
                }
            }
        }
        // Takes a fresh reading, which is also logged. With dynamic cleanup on, a reading higher
        // than the one taken at the start of this call turns cleanup back on.
        if ((boolean) getProperty("cache.dynamiccleanup", false)
                && usedMemory < GlobalCache.getTenureUsedMemoryPercentage()) {
            enableCleanup = true;
        }
    }

    /**
     * Used when "cache.tenurespace" is false. When the free heap percentage is under CacheConf's
     * memory threshold, it runs cleanUp and then removes idle entries of the global map.
     */
    private static void cleanCacheUsingHeap() {
        long freeMemPercentage = getFreeMemoryPercentage(true);
        if (freeMemPercentage < CacheConf.getMemoryThreshold()) {
            metrics.inc(GCStats.insufficient_memory);
            cleanUp();
            if (freeMemPercentage < CacheConf.getMemoryThreshold()) {
                long idleCacheEvictionTime = CacheConf.getIdleCacheEvictionTime();
                globalCache.removeIdleEntries(idleCacheEvictionTime, TimeUnit.MILLISECONDS);
            }
        }
    }

    private static void instrumentCacheCleanup(String statName, long time, long value) {

        // Every cleanup stat shares the "Cache Cleanup: " prefix, so the empty name passed by
        // cleanCacheUsingTenure becomes the prefix alone.
        statName = "Cache Cleanup: " + statName;
        StatsLogger.log(statName, time, value);

    }

    /**
     * Cleanup runs before anything is logged, so the reported global map size is the size after
     * eviction.
     */
    public static void cleanAndPrintMetrics(CacheParams cacheParams) {

        if ((boolean) getProperty("cache.tenurespace", true)) {
            cleanCacheUsingTenure();
        } else {
            cleanCacheUsingHeap();
        }

        CacheLogger.info(LOGGER, "CacheStats -- GlobalMapStats: size:" + size() + " metrics:" + metrics.getNumbers());

        for (InvalidationPolicy policy : cacheParams.getInvalidationPolicies()) {
            String policyName = policy.getPolicyName();
            CGCacheWrapper wrapper = CacheHandler.getWrapper(policyName);
            // A policy needs no wrapper class (CacheInitializer skips it), so it may have none.
            if (wrapper != null) {
                wrapper.printMetrics();
            }
        }

        Set<String> names = CacheConf.map.keySet();
        for (String segmentName : names) {
            CacheConf conf = CacheConf.getConf(segmentName);
            Metrics<CacheStats> metrics = conf.getMetrics();
            // Gives the hit rate in percent: 30 hits and 10 misses give a denominator of 0.4 and a
            // rate of 75.0. A segment with no lookups reports 0.0 instead of dividing by zero.
            double denom = (metrics.get(CacheStats.hit) + metrics.get(CacheStats.miss)) / 100.0;
            double hitRate = (denom == 0) ? 0.0 : metrics.get(CacheStats.hit) / denom;
            CacheLogger.info(LOGGER, "CacheStats -- SegmentStats : segmentName:" + segmentName + " metrics:"
                    + metrics.getNumbers() + " hitRate=" + hitRate + "%");
            // The int cast truncates, so 66.7 percent is sent as 66.
            GlobalCache.instrumentCacheHits(segmentName, System.currentTimeMillis(), (int) hitRate);
        }
    }

    private static void instrumentCacheHits(String segmentName, long time, int hitRate) {
        segmentName = "cachehit." + segmentName;
        StatsLogger.log(segmentName, time, hitRate);
    }

    public static void clear() {
        globalCache.getMap().clear();
    }

    public static Metrics<GCStats> getGCStats() {
        return metrics;
    }
}
