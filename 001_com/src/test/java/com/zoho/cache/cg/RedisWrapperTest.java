/*
 * Runs the caches of redis-cache-conf.xml through a Redis-backed policy and reads their versions
 * straight from Redis through the versions connection. Version keys take the form
 * user:length:segment, so user 1 with the 8-character segment redis_cg gives 1:8:redis_cg. Each
 * test uses its own user ID, and filledCache deletes that user's key before the put so that
 * earlier runs cannot leak a version in.
 */
package com.zoho.cache.cg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.transaction.RollbackException;
import javax.transaction.TransactionManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * Policy "redis": coarse-grained caches whose version RedisWrapper keeps in database 1 of the test
 * Redis.
 */
public class RedisWrapperTest {

    /**
     * Kept so the cleanup test can pass the same parameters to GlobalCache.cleanAndPrintMetrics.
     */
    private static CacheParams params;
    private static Jedis versions;

    /**
     * Starts the caches of redis-cache-conf.xml as a caller does, with one Redis-backed policy whose
     * wrapper is RedisWrapper. 005_cg's tests start theirs through this too.
     */
    static CacheParams initCaches(String policyName, InvalidationPolicyHandler handler) throws Exception {
        InvalidationPolicy policy = new InvalidationPolicy();
        policy.setPolicyName(policyName);
        policy.setHandler(handler);
        policy.setWrapperClassName(RedisWrapper.class.getName());
        CacheParams cacheParams = new CacheParams();
        // Both paths are relative to the working directory, so the tests expect to run from a
        // module directory beside 001_com and 002_cache.
        cacheParams.setDtdFile("../002_cache/src/main/resources/cache-conf.dtd");
        cacheParams.setConfFilesPath(Set.of("../001_com/src/test/resources/redis-cache-conf.xml"));
        cacheParams.setInvalidationPolicies(Set.of(policy));
        CacheInitializer.initialize(cacheParams);
        return cacheParams;
    }

    @BeforeAll
    static void start() throws Exception {
        params = initCaches("redis", new RedisInvalidationPolicyHandler());
        versions = RedisConnectionPoolHandlerTest.redis(1);
    }

    /** A cache of the given user holding a=A, whose version starts anew in Redis. */
    private static CGCache filledCache(String segmentName, long userID) throws Exception {
        versions.del(new CacheKey(userID, segmentName).getKey());
        CGCache cache = CGCache.getInstance(segmentName, userID);
        cache.put("a", "A");
        return cache;
    }

    @Test
    void putSeedsTheVersionAndInvalidateBumpsIt() throws Exception {
        CGCache cache = filledCache("redis_cg", 1);
        // The put seeds the version at 0. The invalidate below increments it and makes the next
        // get a miss.
        assertEquals("0", versions.get("1:8:redis_cg"));
        assertEquals("A", cache.get("a"));

        cache.invalidate();
        assertEquals("1", versions.get("1:8:redis_cg"));
        assertNull(cache.get("a"));
    }

    @Test
    void insideATransactionTheVersionIsBumpedOnlyWhenItCommits() throws Exception {
        CGCache cache = filledCache("redis_cg", 2);
        TransactionManager transactions = DataAccess.getTransactionManager();
        transactions.begin();
        cache.invalidate();
        cache.invalidate();
        // While the transaction is open, neither invalidation has reached Redis.
        assertEquals("0", versions.get("2:8:redis_cg"));
        transactions.commit();
        // once before and once after the commit, however often the key was invalidated
        assertEquals("2", versions.get("2:8:redis_cg"));

        transactions.begin();
        cache.invalidate();
        transactions.rollback();
        // A rolled-back invalidation leaves the version untouched.
        assertEquals("2", versions.get("2:8:redis_cg"));
    }

    @Test
    void aVersionChangedOrDroppedElsewhereMakesTheNextDueCheckAMiss() throws Exception {
        CGCache bumped = filledCache("redis_cg", 3);
        CGCache dropped = filledCache("redis_cg", 4);
        // redis_cg_hourly has 15 characters, hence the key 3:15:redis_cg_hourly. Its check is not
        // yet due, so its entry is still served despite the bump.
        CGCache notYetDue = filledCache("redis_cg_hourly", 3);
        versions.incr("3:8:redis_cg");
        versions.del("4:8:redis_cg");
        versions.incr("3:15:redis_cg_hourly");
        // The pause lets the version checks of the redis_cg caches come due.
        Thread.sleep(20);

        assertNull(bumped.get("a"));
        // A deleted version counts as a change, just as an incremented one does.
        assertNull(dropped.get("a"));
        assertEquals("A", notYetDue.get("a"));
    }

    @Test
    void aVersionRedisCannotCountFailsReadsAndBumps() throws Exception {
        CGCache cache = filledCache("redis_cg", 5);
        // A version that is not a number makes the next due check a miss and the immediate
        // invalidate throw.
        versions.set("5:8:redis_cg", "not a number");
        Thread.sleep(20);
        assertNull(cache.get("a"));

        assertThrows(Exception.class, cache::invalidate);
        TransactionManager transactions = DataAccess.getTransactionManager();
        transactions.begin();
        cache.invalidate();
        // Inside a transaction, the same failure surfaces at commit as a RollbackException.
        assertThrows(RollbackException.class, transactions::commit);
    }

    @Test
    void initializeFailsWithoutTheServerSettings() {
        // clearProperty returns the old value, which the finally block restores for the tests that
        // follow.
        String server = System.clearProperty("redis-server");
        try {
            assertThrows(RuntimeException.class, () -> new RedisWrapper().initialize());
        } finally {
            System.setProperty("redis-server", server);
        }
    }

    @Test
    void theCleanupRunLogsTheRedisCounts() throws Exception {
        List<String> lines = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                lines.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        filledCache("redis_cg", 6);
        Logger.getLogger(RedisWrapper.class.getName()).addHandler(handler);
        GlobalCache.cleanAndPrintMetrics(params);
        // The collected lines serve as the failure message.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("CacheStats -- RedisStats") && line.contains("add=")),
                lines.toString());
    }
}
