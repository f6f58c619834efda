/*
 * Tests fine-grained caches, whose entries are stored per user in GlobalCache under a CacheKey of
 * user and segment. The user info set in setup makes 5 the current user. Instances made without a
 * user write under 5, an explicit user id writes under that user, and the non-user instance writes
 * under 0. Timed segments expire each entry on its own and keep the segment's cache.
 */
package com.zoho.cache.fg;

import static com.zoho.cache.cg.CacheConfFiles.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zoho.cache.cg.CGCache;
import com.zoho.cache.cg.CacheConf;
import com.zoho.cache.cg.CacheConfFiles;
import com.zoho.cache.cg.CacheInitializer;
import com.zoho.cache.cg.CacheKey;
import com.zoho.cache.cg.CacheParams;
import com.zoho.cache.cg.CacheStats;
import com.zoho.cache.cg.GlobalCache;

class FGCacheTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void initialize() throws Exception {
        CacheParams cacheParams = CacheConfFiles.params(dir,
                "<cache name='entries' size='10' granularity='fine-grained'/>"
                + "<cache name='timed' size='10' granularity='fine-grained' invalidation-policy='timed-expiry'"
                + " invalidation-frequency='2'/>"
                + "<cache name='month' size='10' granularity='fine-grained' invalidation-policy='timed-expiry'"
                + " invalidation-frequency='3000000'/>");
        // setUserID does nothing, so the current user stays 5 throughout.
        cacheParams.setUserInfo(new CGCache.UserInfo() {
            @Override
            public long getUserID() {
                return 5;
            }

            @Override
            public void setUserID(long userID) {
            }
        });
        CacheInitializer.initialize(cacheParams);
    }

    @Test
    void staticEntriesUserScopedAndShared() throws Exception {
        FGCache<String> mine = FGCache.getInstance("entries");
        mine.put("a", "1");
        mine.put("b", "2");
        mine.invalidate("a");
        assertNull(mine.get("a"));
        assertEquals("2", mine.get("b"));

        FGCache.<String>getInstance(7L, "entries").put(7, "a", "7");
        FGCache.<String>getInstance("entries", false).put("s", "x");
        assertEquals("7", FGCache.<String>getInstance(7L, "entries").get(7, "a"));
        assertEquals("x", FGCache.<String>getInstance("entries", false).get("s"));
        // Each user's cache holds one entry: "b" for user 5 after "a" was invalidated, "a" for
        // user 7, and "s" for the shared cache.
        assertEquals(1, GlobalCache.get(new CacheKey(5, "entries")).size());
        assertEquals(1, GlobalCache.get(new CacheKey(7, "entries")).size());
        assertEquals(1, GlobalCache.get(new CacheKey(0, "entries")).size());
    }

    @Test
    void timedEntriesExpireEachOnItsOwn() throws Exception {
        FGCache<String> cache = FGCache.getInstance("timed");
        cache.put("old", "1");
        assertTrue(waitFor(() -> cache.get("old") == null));
        cache.put("c", "3");
        cache.put("d", "4");
        cache.invalidate("c");
        assertNull(cache.get("c"));
        assertEquals("4", cache.get("d"));
        // Two invalidations are counted: the expiry of "old" and the explicit invalidate of "c".
        assertEquals(2, CacheConf.getConf("timed").getMetrics().get(CacheStats.invalidate));
        // Unlike coarse timed expiry, entry expiry leaves the user's cache in GlobalCache.
        assertNotNull(GlobalCache.get(new CacheKey(5, "timed")));

        // A frequency of 3,000,000 keeps a fresh entry readable.
        FGCache<String> month = FGCache.getInstance("month");
        month.put("k", "v");
        assertEquals("v", month.get("k"));
    }
}
