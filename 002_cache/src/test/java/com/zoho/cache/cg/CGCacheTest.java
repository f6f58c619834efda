/*
 * Exercises the coarse-grained cache against one cache-conf loaded once for the whole class. It
 * covers puts, gets and invalidation with their metric counts, whole-cache timed expiry, expiry
 * with a large and an absent frequency, and least-recently-used eviction at a segment's size. Each
 * test uses its own segments, so the counts it checks are not touched by the others.
 */
package com.zoho.cache.cg;

import static com.zoho.cache.cg.CacheConfFiles.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CGCacheTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void initialize() throws Exception {
        CacheInitializer.initialize(CacheConfFiles.params(dir, "<cache name='plain' size='10'/>"
                + "<cache name='other' size='10'/>"
                + "<cache name='second' size='1' invalidation-policy='timed-expiry' invalidation-frequency='1'/>"
                + "<cache name='month' size='10' invalidation-policy='timed-expiry' invalidation-frequency='3000000'/>"
                + "<cache name='now' size='10' invalidation-policy='timed-expiry'/>"
                + "<cache name='twenty' size='20'/><cache name='five' size='5'/>"));
    }

    private static long count(String segment, CacheStats stat) {
        return CacheConf.getConf(segment).getMetrics().get(stat);
    }

    @Test
    void putGetInvalidateCounted() throws Exception {
        CGCache cache = CGCache.getInstance("plain");
        CGCache other = CGCache.getInstance("other");
        cache.put("k", "v");
        assertEquals("v", cache.get("k"));
        cache.invalidate();
        assertNull(cache.get("k"));
        assertThrows(IllegalArgumentException.class, () -> cache.put(null, "v"));
        assertThrows(IllegalArgumentException.class, () -> cache.put("k", null));
        assertThrows(IllegalArgumentException.class, () -> cache.get(null));
        // Only the valid calls are counted: one put, the hit before the invalidate and the miss
        // after it; the refused null calls add nothing.
        assertEquals("put=1, hit=1, miss=1, invalidate=1, full=0", CacheConf.getConf("plain").getMetrics().getNumbers());
        assertEquals(0, count("other", CacheStats.put));
        assertNull(other.get("k"));
    }

    @Test
    void timedExpiryDropsTheWholeCache() throws Exception {
        CGCache cache = CGCache.getInstance("second");
        cache.put("k", "v");
        assertTrue(waitFor(() -> cache.get("k") == null));
        // Timed expiry removes the whole cache held in GlobalCache under user 0, not just the
        // entry, and counts one invalidation.
        assertNull(GlobalCache.get(new CacheKey(0, "second")));
        assertEquals(1, count("second", CacheStats.invalidate));
    }

    @Test
    void expiryEdges() throws Exception {
        CGCache month = CGCache.getInstance("month");
        month.put("k", "v");
        assertEquals("v", month.get("k"));
        // With no invalidation-frequency given, the entry is already gone 20 ms after the put.
        CGCache now = CGCache.getInstance("now");
        now.put("k", "v");
        Thread.sleep(20);
        assertNull(now.get("k"));
    }

    @Test
    void evictsLeastRecentlyUsedShareAtSize() throws Exception {
        CGCache cache = CGCache.getInstance("twenty");
        for (int i = 0; i < 20; i++) {
            cache.put(i, i);
        }
        // The read of 0 moves it ahead of 1 and 2, so those two are evicted instead; the repeated
        // put of 20 still records a second full event.
        cache.get(0);
        cache.put(20, 20);
        cache.put(20, 20);
        assertNull(cache.get(1));
        assertNull(cache.get(2));
        for (int i : new int[] {0, 3, 19, 20}) {
            assertEquals(i, cache.get(i));
        }
        assertEquals(2, count("twenty", CacheStats.full));

        CGCache five = CGCache.getInstance("five");
        for (int i = 0; i < 6; i++) {
            five.put(i, i);
        }
        // A segment of size five drops its oldest entry on the sixth put.
        assertNull(five.get(0));
        assertEquals(1, five.get(1));
        assertEquals(1, count("five", CacheStats.full));
    }
}
