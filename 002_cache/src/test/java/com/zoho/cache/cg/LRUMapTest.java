/*
 * Tests that a read saves an LRUMap entry from idle removal, and that coarse and fine key strings
 * stay distinct when segment or entry names contain colons.
 */
package com.zoho.cache.cg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.zoho.cache.fg.FGCacheKey;

class LRUMapTest {

    @Test
    void readKeepsAnEntryFromIdleRemoval() throws Exception {
        LRUMap<String, String> map = new LRUMap<>(10, 10, 0, TimeUnit.MILLISECONDS);
        map.put("read", "1");
        map.put("unread", "2");
        Thread.sleep(1500);
        map.get("read");
        // After 1.5 s only the unread entry has been idle for over one second, so exactly one
        // entry is removed.
        assertEquals(1, map.removeIdleEntries(1, TimeUnit.SECONDS));
        assertEquals("1", map.get("read"));
    }

    @Test
    void versionKeysDistinctWhenNamesHoldColons() {
        assertNotEquals(new CacheKey(1, "a:b").getKey(), FGCacheKey.getInstance(1, "b", "a").getKey());
        assertNotEquals(FGCacheKey.getInstance(1, "c", "a:b").getKey(), FGCacheKey.getInstance(1, "b:c", "a").getKey());
    }
}
