/*
 * Routes cache reads, writes and invalidations to the invalidation policy handler of the key's
 * segment. Each CacheKey maps to one LRUCache held in GlobalCache; reads and writes stamp its
 * access time before delegating, and writes create and publish the LRUCache on first use. The
 * wrappers map is filled by CacheInitializer with one CGCacheWrapper per custom policy name.
 */
package com.zoho.cache.cg;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class CacheHandler {
    private static final Logger LOGGER = Logger.getLogger(CacheHandler.class.getName());

    public static Map<String, CGCacheWrapper> wrappers = new HashMap<>();

    public static void addWrapper(String policyName, CGCacheWrapper wrapper) {
        wrappers.put(policyName, wrapper);
    }

    public static CGCacheWrapper getWrapper(String policyName) {
        return wrappers.get(policyName);
    }

    public static void invalidateCache(CacheKey globalCacheKey)throws Exception {
        CacheConf conf = CacheConf.getConf(globalCacheKey.getSegmentName());
        // A null internal key asks for the whole entry of this key; what is actually removed
        // depends on the handler.
        conf.getInvalidationPolicyHandler().handleInvalidate(globalCacheKey, null);
    }

    public static void invalidateCache(CacheKey globalCacheKey, CacheKey internalkey)throws Exception {

        CacheConf conf = CacheConf.getConf(globalCacheKey.getSegmentName());
        conf.getInvalidationPolicyHandler().handleInvalidate(globalCacheKey, internalkey);
    }

    /**
     * Returns the value stored for the invalidation-key and storage-key.
     *
     * @param key - invalidation key
     * @param sq - storage key
     * @return value against the storage key
     */
    public static Object getFromCache(CacheKey key, Object sq)throws Exception {
        CacheLogger.debug(LOGGER, "getFromCache called.... cache key: {0}", key);
        LRUCache cache  = GlobalCache.get(key);
        // No LRUCache means nothing was put for this key or a handler removed it, so the handler
        // is not consulted.
        if (cache == null) { //No sonar Since cache can be null
            CacheLogger.debug(LOGGER, "LRUCache is null for {0}", key);
            return null;
        }
        cache.setAccessTime(System.currentTimeMillis());
        CacheConf conf = CacheConf.getConf(key.getSegmentName());
        return conf.getInvalidationPolicyHandler().handleGet(key, cache, sq);
    }

    public static void putInCache(CacheKey globalCacheKey, Object sq, Object dObj) throws Exception{
        boolean isNewCache=false;
        CacheLogger.debug(LOGGER, "putInCache called for {0}, {1}, {2}", globalCacheKey, sq, dObj);
        CacheConf conf = CacheConf.getConf(globalCacheKey.getSegmentName());
        LRUCache cache = GlobalCache.get(globalCacheKey);
        if (cache==null) {                            //No sonar Since cache can be null
            isNewCache = true;
            // A new LRUCache gets the segment's configured size.
            cache = new LRUCache(conf.getSize(), globalCacheKey);
            cache.setMetric(conf.getMetrics(), CacheStats.full);
        }
        cache.setAccessTime(System.currentTimeMillis());
        InvalidationPolicyHandler handler = conf.getInvalidationPolicyHandler();
        handler.handlePut(globalCacheKey, cache, sq, dObj, isNewCache);
        // The new cache is stored in GlobalCache only after handlePut returns, so the handler sees
        // isNewCache true before other callers can see the cache, and a handler that throws leaves
        // nothing stored.
        if (isNewCache) {
            GlobalCache.put(globalCacheKey, cache);
        }
    }
}
