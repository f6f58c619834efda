/*
 * Expires fine-grained entries one at a time: each read checks the stored entry's own creation
 * time against the segment's frequency and removes only that entry once it is too old.
 * Invalidation removes one internal key from the segment's LRUCache when that cache exists.
 */
package com.zoho.cache.cg;

import java.util.logging.Logger;

class FGExpiryInvalidationPolicyHandler extends InvalidationPolicyHandler {

    private static final Logger LOGGER = Logger.getLogger(ExpiryInvalidationPolicyHandler.class.getName());

    @Override
    public void handleInvalidate(CacheKey globalcacheKey, CacheKey internalkey) throws Exception {
        CacheLogger.debug(LOGGER, "handleInvalidate called for {0}", globalcacheKey + " : " + internalkey);
        LRUCache lrucache = GlobalCache.get(globalcacheKey);

        if (lrucache != null) {
            lrucache.remove(internalkey);
        }
    }

    @Override
    public Object handleGet(CacheKey cacheKey, LRUCache cache, Object key) {
        // Keys must be CacheKey instances; any other key type throws ClassCastException here.
        CacheKey internalKey = (CacheKey) key;
        CacheLogger.debug(LOGGER, "handleGet called for {0}", cacheKey);
        CacheConf conf = CacheConf.getConf(cacheKey.getSegmentName());
        int freq = conf.getInvalidationFrequency();
        LRUMap.ValueWrap wrapper = cache.getWrap(internalKey);
        // A missing entry returns null without counting an invalidate.
        if (wrapper == null) {
            return null;
        }
        // With frequency 30, an entry written at time t is served through t + 30000 ms and removed
        // on the first read after that.
        boolean expired = (wrapper.getCreatedTime() + freq * 1000L) < System.currentTimeMillis();
        if (expired) {
            CacheLogger.debug(LOGGER, "timed_expiry invalidation of {0} ", key);
            cache.remove(internalKey);
            conf.getMetrics().inc(CacheStats.invalidate);
            return null;
        }
        return wrapper.value;
    }

    @Override
    public void handlePut(CacheKey cacheKey, LRUCache cache, Object key, Object value, boolean isNewCache) {
        cache.put(key, value);
    }

}
