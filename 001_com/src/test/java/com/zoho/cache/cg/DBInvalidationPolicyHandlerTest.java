/*
 * Tests the database-backed invalidation policy, in which each user's segment carries a version
 * read through DBCacheWrapper. Two custom caches are set up once: often, with no
 * invalidation-frequency, and hourly, re-checked every 3600 seconds. Outside a transaction an
 * invalidation bumps the version at once; inside one it waits for the commit. A due check that
 * finds a changed version turns the entry into a miss.
 */
package com.zoho.cache.cg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;

import com.adventnet.persistence.DataAccess;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBInvalidationPolicyHandlerTest {

    /**
     * The shared wrapper instance through which the tests read versions. A new DBCacheWrapper
     * stands for another process.
     */
    static DBCacheWrapper wrapper = DBCacheWrapper.dbCacheWrapper;

    @BeforeAll
    static void initialize(@TempDir Path dir) throws Exception {
        InvalidationPolicy policy = new InvalidationPolicy();
        policy.setPolicyName("db");
        policy.setHandler(new DBInvalidationPolicyHandler());
        policy.setWrapperClassName(DBCacheWrapper.class.getName());
        CacheSetup.initialize(dir, "<cache name='often' size='10' invalidation-policy='db' custom='true'/>"
                + "<cache name='hourly' size='10' invalidation-policy='db' custom='true' invalidation-frequency='3600'/>",
                policy);
    }

    /**
     * Returns null when no version is stored for that user and segment.
     */
    static Long version(long user, String segment) {
        return wrapper.getCacheVersionNum(new CacheKey(user, segment));
    }

    @Test
    void versionsInvalidateTheCacheAcrossProcessesAndTransactions() throws Exception {
        CGCache cache = CGCache.getInstance("often", 7);
        cache.put("k", "v");
        // The first put records version 0.
        assertEquals(0L, version(7, "often"));
        assertNotNull(wrapper.fetchSegmentIDForName("often"));
        assertEquals("v", cache.get("k"));

        cache.invalidate();
        assertEquals(1L, version(7, "often"));
        assertNull(cache.get("k"));

        TransactionManager txnMgr = DataAccess.getTransactionManager();
        txnMgr.begin();
        cache.invalidate();
        cache.invalidate();
        // Both invalidations are still pending inside the transaction, so the version stays at 1.
        assertEquals(1L, version(7, "often"));
        txnMgr.commit();
        // one registration for the key: a bump before the commit and one after it
        assertEquals(3L, version(7, "often"));

        // Neither a rollback nor a rollback-only transaction applies the pending invalidation, so
        // the version stays at 3.
        txnMgr.begin();
        cache.invalidate();
        txnMgr.rollback();
        txnMgr.begin();
        txnMgr.setRollbackOnly();
        cache.invalidate();
        txnMgr.rollback();
        assertEquals(3L, version(7, "often"));

        cache.put("k", "v");
        assertEquals("v", cache.get("k"));
        // another process bumps the version straight through its wrapper
        new DBCacheWrapper().updateCacheVersionNum(new CacheKey(7, "often"));
        // The short pause lets the next get run a version check, which sees the bump.
        Thread.sleep(5);
        assertNull(cache.get("k"));
        // The stale entry is not served again on the following get.
        assertNull(cache.get("k"));
    }

    @Test
    void printMetricsLogsTheCounts() throws Exception {
        List<String> lines = new ArrayList<>();
        Logger.getLogger(DBCacheWrapper.class.getName()).addHandler(new Handler() {
            public void publish(LogRecord record) {
                lines.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        });
        new DBCacheWrapper().printMetrics();
        // Exactly one message is logged, built from the DBStats counts.
        assertEquals(List.of("CacheStats -- DBStats: metrics:" + DBCacheWrapper.db_metrics.getNumbers()), lines);
    }

    @Test
    void versionsAreKeptPerUserAndCheckedOncePerInterval() throws Exception {
        CGCache.getInstance("hourly", 1).put("k", "v");
        // The segment_add count is unchanged after another user's put, which shows the hourly
        // segment is added once rather than per user.
        long segments = DBCacheWrapper.db_metrics.get(DBCacheWrapper.DBStats.segment_add);
        CGCache.getInstance("hourly", 2).put("k", "v");
        CGCache cache = CGCache.getInstance("hourly", 1);
        assertEquals("v", cache.get("k"));
        cache.invalidate();
        assertEquals(1L, version(1, "hourly"));
        // Versions are kept separately per user: invalidating user 1 leaves user 2 at 0.
        assertEquals(0L, version(2, "hourly"));

        CGCache other = CGCache.getInstance("hourly", 2);
        assertEquals("v", other.get("k"));
        wrapper.updateCacheVersionNum(new CacheKey(2, "hourly"));
        // checked again only once the hour has passed
        assertEquals("v", other.get("k"));
        assertEquals(segments, DBCacheWrapper.db_metrics.get(DBCacheWrapper.DBStats.segment_add));
    }

    @Test
    void unknownVersionsAndSegmentsAreNull() {
        assertNull(version(99, "hourly"));
        assertNull(version(1, "unknown"));
        assertNull(wrapper.fetchSegmentIDForName("unknown"));
    }
}
