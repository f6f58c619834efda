/*
 * Tests that under the fg_redis policy each cache entry keeps its own version counter in Redis
 * database 1. Invalidating one entry increments only that counter and hides only that entry. An
 * entry whose counter was raised or deleted outside the cache reads as null. start installs the
 * policy and opens the version connection before any test, and filledCache resets each key's
 * counter and stores the upper-cased key as its value.
 */
package com.zoho.cache.cg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zoho.cache.fg.FGCache;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * Policy "fg_redis": fine-grained caches with one version per entry in database 1 of the test Redis.
 */
public class FGRedisInvalidationPolicyHandlerTest {

    private static Jedis versions;

    @BeforeAll
    static void start() throws Exception {
        RedisWrapperTest.initCaches("fg_redis", new FGRedisInvalidationPolicyHandler());
        versions = RedisConnectionPoolHandlerTest.redis(1);
    }

    /** The cache of user 0, holding key=value for each key, whose versions start anew in Redis. */
    private static FGCache<String> filledCache(String... keys) throws Exception {
        FGCache<String> cache = FGCache.getInstance("redis_fg");
        for (String key : keys) {
            // Deleting the version before the put makes the put start it again at "0", which the
            // first test asserts, whatever earlier runs left in Redis.
            versions.del("0:8:redis_fg:" + key);
            cache.put(key, key.toUpperCase());
        }
        return cache;
    }

    @Test
    void invalidatingOneEntryBumpsOnlyItsVersion() throws Exception {
        FGCache<String> cache = filledCache("a", "b");
        assertEquals("0", versions.get("0:8:redis_fg:a"));

        cache.invalidate("a");
        assertEquals("1", versions.get("0:8:redis_fg:a"));
        assertEquals("0", versions.get("0:8:redis_fg:b"));
        assertNull(cache.get("a"));
        assertEquals("B", cache.get("b"));
    }

    @Test
    void anEntryWhoseVersionChangedOrWentMissingReadsAsInvalidated() throws Exception {
        FGCache<String> cache = filledCache("c", "d", "e");
        versions.incr("0:8:redis_fg:c");
        versions.del("0:8:redis_fg:d");
        Thread.sleep(20);

        assertNull(cache.get("c"));
        assertNull(cache.get("d"));
        assertEquals("E", cache.get("e"));
    }
}
