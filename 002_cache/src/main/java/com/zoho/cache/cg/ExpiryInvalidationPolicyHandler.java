/*
 * Expires a coarse-grained cache as a whole: each read compares the cache's creation time plus the
 * segment's frequency with now and drops the entire LRUCache from GlobalCache once that has
 * passed. Writes go straight into the cache, and invalidation removes the whole cache and ignores
 * the internal key.
 */
package com.zoho.cache.cg;

import java.util.logging.Logger;

class ExpiryInvalidationPolicyHandler extends InvalidationPolicyHandler {

    private static final Logger LOGGER = Logger.getLogger(InvalidationPolicyHandler.class.getName());

    @Override
    public void handleInvalidate(CacheKey globalcachekey, CacheKey internalkey)throws Exception {
        CacheLogger.debug(LOGGER, "handleInvalidate called for {0} ", globalcachekey);
        GlobalCache.remove(globalcachekey);
    }

    @Override
    public Object handleGet(CacheKey cacheKey, LRUCache cache, Object key) {
        CacheLogger.debug(LOGGER, "handleGet called for {0}", cacheKey);
        CacheConf conf = CacheConf.getConf(cacheKey.getSegmentName());
        int freq = conf.getInvalidationFrequency();
        // Expiry applies to the whole cache and counts from its creation time; frequency is in
        // seconds, so 60 expires it 60000 ms after creation.
        boolean expired = cache.getCreatedTime() + freq * 1000L < System.currentTimeMillis();
        // With frequency 0 the cache expires on the first read a millisecond or more after
        // creation. Because null is returned, CGCache.get also counts a miss after this
        // invalidate.
        if (expired) {
            CacheLogger.debug(LOGGER, "timed_expiry invalidation of {0} ", key);
            GlobalCache.remove(cacheKey);
            conf.getMetrics().inc(CacheStats.invalidate);
            return null;
        }
        return cache.get(key);
    }

    @Override
    public void handlePut(CacheKey cacheKey, LRUCache cache, Object key, Object value, boolean isNewCache) {
        cache.put(key, value);
    }

}
