/*
 * Keeps a locally cached segment in step with Redis by comparing the version number stored on the
 * LRUCache with the one RedisWrapper reads from Redis, at most once per configured invalidation
 * interval. handleGet runs that check and drops the whole cache from GlobalCache when the Redis
 * version is missing or differs. handlePut stamps a new cache with the Redis version before
 * storing. handleInvalidate bumps the Redis version and then removes the local cache, so other
 * holders see a mismatch on their next check.
 */
package com.zoho.cache.cg;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RedisInvalidationPolicyHandler extends InvalidationPolicyHandler {

    private static final Logger LOGGER = Logger.getLogger(RedisInvalidationPolicyHandler.class.getName());

    public int getInvalidationStatus(CacheKey cacheKey, LRUCache cache) {

        CacheConf conf = CacheConf.getConf(cacheKey.getSegmentName());
        // 2: no need to check, 0: key missing in redis, 1: key updated in redis
        int status = 2;
        if (shouldCheckWithRedis(cache, conf)) {
            CacheLogger.debug(LOGGER, "Checking for invalidation... ");
            Long updatedCacheVersion = RedisWrapper.redisWrapper.getCacheVersionNum(cacheKey);

            // likely that the key has been deleted from Redis, so invalidate the key
            if (updatedCacheVersion == null) {
                status = 0;
            } else if (!updatedCacheVersion.equals(cache.getCacheVersion())) {
                status = 1;
            } else {
                // no need to invalidate the key, update previous check time to current system
                // time.
                CacheLogger.debug(LOGGER, "Setting prevCheckTime ... ");
                // Only a matching version resets the timer, so the next Redis read waits a full
                // interval.
                cache.setPrevCheckTime(System.currentTimeMillis());
                status = 2;
            }
        }
        return status;
    }

    public void updateCacheVersion(CacheKey globalcachekey, boolean swallowException) throws Exception {
        RedisWrapper.redisWrapper.updateCacheVersionWithTxn(globalcachekey, swallowException, true);
    }

    public void setCacheVersion(CacheKey cacheKey, LRUCache cache) {
        Long versionNoInRedis = RedisWrapper.redisWrapper.getCacheVersionNum(cacheKey);
        if (versionNoInRedis == null) {
            try {
                // With no version in Redis, one is created from 0 and its returned value is used;
                // if that call fails, the method returns and the cache's version is left unset.
                versionNoInRedis = RedisWrapper.redisWrapper.addAndFetchCacheVersion(cacheKey, 0L);
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception while doing addAndFetchCacheVersioNumber operation in redis. This is harmless in case of coarse-grained cache. Exception details - ", e );
                return;
            }
        }
        cache.setCacheVersion(versionNoInRedis == null ? 0L : versionNoInRedis);
    }

    public void handleInvalidate(CacheKey globalcachekey, CacheKey internalKey) throws Exception {
        // The Redis version is bumped first, with swallowException false, so a Redis failure
        // throws before the local copy is removed.
        updateCacheVersion(globalcachekey, false);
        GlobalCache.remove(globalcachekey);
    }

    private static boolean shouldCheckWithRedis(LRUCache cache, CacheConf conf) {
        // The frequency is in seconds; for example, 30 gives 30000 ms, so a cache checked at time
        // T is next checked only after T+30000.
        long freq = conf.getInvalidationFrequency() * 1000L;
        long now = System.currentTimeMillis();
        return now > (cache.getPreviousCheckTime() + freq);
    }

    public Object handleGet(CacheKey cacheKey, LRUCache cache, Object key) {
        CacheLogger.debug(LOGGER, "handleGet called for {0}", new Object[] { key });
        CacheConf conf = CacheConf.getConf(cacheKey.getSegmentName());
        int status = getInvalidationStatus(cacheKey, cache);
        // Status 0 or 1 removes the whole cache for this segment key, not just one entry, and the
        // caller sees a miss.
        if (status != 2) {
            CacheLogger.debug(LOGGER, "redis invalidation of {0}", new Object[] { key });
            conf.getMetrics().inc(CacheStats.invalidate);
            GlobalCache.remove(cacheKey);
            return null;
        }
        return cache.get(key);
    }

    @Override
    public void handlePut(CacheKey cacheKey, LRUCache cache, Object key, Object value, boolean isNewCache) {
        if (isNewCache) {
            // The version is stamped only when the cache is new, before its first entry is stored.
            setCacheVersion(cacheKey, cache);
        }
        cache.put(key, value);
    }
}
