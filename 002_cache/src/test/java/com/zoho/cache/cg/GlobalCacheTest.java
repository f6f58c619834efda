/*
 * Drives GlobalCache.cleanAndPrintMetrics directly, with thresholds set through the configuration
 * map that CacheParams exposes. Every figure the stats logger writes goes into a shared queue.
 * Setup returns only after the timer's own first run has logged figures.
 */
package com.zoho.cache.cg;

import static com.zoho.cache.cg.CacheConfFiles.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cleanup timer's work, with an idle time of 0 minutes; memory pressure is forced by a tenure
 * or heap threshold beyond any reading.
 */
class GlobalCacheTest {

    @TempDir
    static Path dir;

    /**
     * Both the timer thread and the test thread add to this queue, so it is a concurrent one.
     */
    static final Queue<String> FIGURES = new ConcurrentLinkedQueue<>();

    static CacheParams cacheParams;

    static Map<String, Object> configurations;

    @BeforeAll
    static void initialize() throws Exception {
        cacheParams = CacheConfFiles.params(dir, "<cache name='idle' size='10'/><cache name='busy' size='10'/><cache name='rate' size='10'/>");
        // The live map is kept so that tests can change thresholds after initialize, and later
        // cleanups read the new values.
        configurations = cacheParams.getConfigurations();
        configurations.put("com.zoho.cache.cg.CacheConf.idle-cache-eviction-time", 0L);
        configurations.put("cache.tenureusedspace", 100L);
        configurations.put("com.zoho.cache.cg.CacheConf.memory-threshold", 101);
        cacheParams.setStatsLogger(new StatsLogger() {
            @Override
            protected void logStats(String name, long time, long value) {
                FIGURES.add(name + "=" + value);
            }
        });
        CacheInitializer.initialize(cacheParams);
        // the timer's first run, one second after initialize
        assertTrue(waitFor(() -> FIGURES.contains("cachehit.busy=0")));
    }

    @Test
    void cleanupEvictsIdleCachesAndForcedIdleEntries() throws Exception {
        CGCache.getInstance("idle").put("k", "v");
        CGCache busy = CGCache.getInstance("busy");
        busy.put("a", "1");
        busy.put("b", "2");
        LRUCache busyCache = GlobalCache.get(new CacheKey(0, "busy"));
        // Pushing busy's access time an hour ahead keeps it from counting as idle, so only "idle"
        // is evicted whole.
        busyCache.setAccessTime(System.currentTimeMillis() + 3_600_000);
        Thread.sleep(20);
        configurations.put("cache.tenureusedspace", -1L);

        // This run removes the idle cache whole and records one full eviction; busy keeps both of
        // its entries because its cache is not idle.
        GlobalCache.cleanAndPrintMetrics(cacheParams);
        assertNull(GlobalCache.get(new CacheKey(0, "idle")));
        assertEquals(1, GlobalCache.getGCStats().get(GlobalCache.GCStats.full_evicts));
        assertEquals(2, busyCache.size());
        assertTrue(FIGURES.containsAll(List.of("Cache Cleanup: =1", "Cache Cleanup: Amount of Memory Cleaned=1")));

        // With forced eviction, the next run clears busy's entries but leaves the same LRU cache
        // object registered.
        configurations.put("cache.tenurespace", false);
        configurations.put("cache.forceEviction", true);
        GlobalCache.cleanAndPrintMetrics(cacheParams);
        assertEquals(0, busyCache.size());
        assertSame(busyCache, GlobalCache.get(new CacheKey(0, "busy")));
    }

    @Test
    void hitRateWrittenThroughStatsLogger() throws Exception {
        CGCache cache = CGCache.getInstance("rate");
        cache.put("k", "v");
        // One put, then three hits and one miss: 3 of 4 reads hit, so the hit rate printed is 75.
        for (String key : new String[] {"k", "k", "k", "none"}) {
            cache.get(key);
        }
        cache.invalidate();
        // a policy without a wrapper class has no counts of its own to print
        InvalidationPolicy unwrapped = new InvalidationPolicy();
        unwrapped.setPolicyName("unwrapped");
        cacheParams.getInvalidationPolicies().add(unwrapped);
        GlobalCache.cleanAndPrintMetrics(cacheParams);
        assertTrue(FIGURES.contains("cachehit.rate=75"), FIGURES.toString());
    }
}
