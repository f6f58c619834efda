/*
 * Static fine-grained policy: reads and writes go straight to the segment's LRUCache with no time
 * check, and this handler removes an entry only on explicit invalidation of its internal key,
 * doing nothing when the segment has no cache yet.
 */
package com.zoho.cache.cg;

import java.util.logging.Logger;

class FGInvalidationPolicyHandler extends InvalidationPolicyHandler {


    private static final Logger LOGGER = Logger.getLogger(FGInvalidationPolicyHandler.class.getName());

    @Override
    public void handleInvalidate(CacheKey globalcachekey, CacheKey internalKey)throws Exception {

        CacheLogger.debug(LOGGER, "handleInvalidate called for {0}", globalcachekey + " : " + internalKey);
        LRUCache cache = GlobalCache.get(globalcachekey);
        if (cache != null) {
            cache.remove(internalKey);
        }
    }

    @Override
    public Object handleGet(CacheKey cacheKey, LRUCache cache, Object key) {
        return cache.get(key);
    }

    @Override
    public void handlePut(CacheKey cacheKey, LRUCache cache, Object key, Object value, boolean isNewCache) {
        cache.put(key, value);
    }

}
