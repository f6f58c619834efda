package com.zoho.cache.cg;

import java.util.logging.Logger;

/**
 * Default handler called by the cache wrapper on put/get/invalidate; policies
 * needing different logic can override these methods
 *
 */
public class InvalidationPolicyHandler {

    private static final Logger LOGGER = Logger.getLogger(InvalidationPolicyHandler.class.getName());

    /**
     * Drops the whole cache for globalcachekey. internalKey is not used here, so every entry of
     * that cache goes.
     */
    public void handleInvalidate(CacheKey globalcachekey, CacheKey internalKey) throws Exception {
        CacheLogger.debug(LOGGER, "handleInvalidate called for {0} ", globalcachekey);
        GlobalCache.remove(globalcachekey);
    }

    public Object handleGet(CacheKey cacheKey, LRUCache cache, Object key) {
        return cache.get(key);
    }

    public void handlePut(CacheKey cacheKey, LRUCache cache, Object key, Object value, boolean isNewCache) {
        cache.put(key, value);
    }
}
