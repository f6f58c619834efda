/*
 * Keeps entries in a local LRU cache consistent with a per-key version number held in Redis. A put
 * stamps the entry with the Redis version, creating version 0 for keys new to the cache. A get
 * re-reads that version at most once per configured interval and drops the entry on any mismatch.
 * Invalidation updates Redis first and then removes the local copy.
 */
package com.zoho.cache.cg;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FGRedisInvalidationPolicyHandler extends InvalidationPolicyHandler {

    private static final Logger LOGGER = Logger.getLogger(FGRedisInvalidationPolicyHandler.class.getName());

    private static boolean shouldCheckWithRedis(LRUMap.ValueWrap wrapper, CacheConf conf) {
        // The interval is configured in seconds. For example, a frequency of 30 with the previous
        // check at 1,000,000 ms means Redis is consulted only once now exceeds 1,030,000 ms.
        long freq = conf.getInvalidationFrequency() * 1000L;
        long now = System.currentTimeMillis();
        return now > (wrapper.getPreviousCheckTime() + freq);
    }

    public Object handleGet(CacheKey cacheKey, LRUCache cache, Object key) {
        CacheLogger.debug(LOGGER, "handleGet called for {0}", key);
        CacheConf conf = CacheConf.getConf(cacheKey.getSegmentName());
        CacheKey internalkey = (CacheKey) key;
        LRUMap.ValueWrap wrapper = cache.getWrap(internalkey);
        if (wrapper == null) {
            return null;
        }

        if (shouldCheckWithRedis(wrapper, conf)) {
            long now = System.currentTimeMillis();
            CacheLogger.debug(LOGGER, "Checking for invalidation...{0}", key);

            // Redis check
            Long cacheVersion = RedisWrapper.redisWrapper.getCacheVersionNum(internalkey);
            // A missing Redis version also counts as invalidated, so the local entry is removed
            // and the caller sees a miss.
            if (cacheVersion == null || wrapper.getCacheVersion() != cacheVersion) {
                CacheLogger.debug(LOGGER, "redis invalidation of {0}", key);
                conf.getMetrics().inc(CacheStats.invalidate);
                cache.remove(internalkey);
                return null;
            }

            CacheLogger.debug(LOGGER, "Setting prevCheckTime {0}", key);
            wrapper.setPreviousCheckTime(now);
        }
        return wrapper.value;
    }

    public void handlePut(CacheKey cacheKey, LRUCache cache, Object key, Object value, boolean isNewCache) {
        CacheKey internalKey = (CacheKey) key;
        boolean isNewKey = cache.getWrap(internalKey) == null;
        Long cacheVersionInRedis = RedisWrapper.redisWrapper.getCacheVersionNum(internalKey);
        // Only a new cache or a new key creates a Redis version. If that fails, the value is not
        // cached at all, so no entry is stored without a version.
        if ((isNewCache || isNewKey) && cacheVersionInRedis == null) {
            try {
                cacheVersionInRedis =  RedisWrapper.redisWrapper.addAndFetchCacheVersion(internalKey,0L);
            } catch (Exception e) {
                LOGGER.log(Level.INFO,"Exception while doing addAndFetchCacheVersioNumber operation in redis - ",e);
                return;
            }
        }
        //Success path, put in cache
        LRUMap.ValueWrap wrap = cache.put(key, value);
        // An existing key with no Redis version is stamped 0. The next Redis check in handleGet
        // then reads null and evicts it.
        wrap.setCacheVersion(cacheVersionInRedis == null ? 0 : cacheVersionInRedis);
    }

    /**
     * Redis is updated before the local removal, so if that call throws, the local entry is left
     * in place.
     */
    @Override
    public void handleInvalidate(CacheKey globalCacheKey, CacheKey internalkey) throws Exception
    {
        //Update cache version in redis
        RedisWrapper.redisWrapper.updateCacheVersionWithTxn(internalkey,false,false);

        //remove from local cache
        LRUCache lrucache = GlobalCache.get(globalCacheKey);
        if(lrucache != null)
        {
            lrucache.remove(internalkey);
        }
    }
}
