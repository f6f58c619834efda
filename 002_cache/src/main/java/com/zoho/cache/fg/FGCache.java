/*
 * Wraps a fine-grained cache segment so that callers get, put and invalidate values by string key
 * through CacheHandler. Each instance holds one segment-level CacheKey, tied either to a user ID
 * or shared under ID 0, and the Metrics of that segment. Each operation checks that the key is not
 * null and builds a per-entry FGCacheKey from a user ID, the key and the segment name. It then
 * passes both keys to CacheHandler and counts the outcome in metrics. Overloads without a user ID
 * take it from the statically held user info.
 */
package com.zoho.cache.fg;

import com.zoho.cache.cg.CGCache;
import com.zoho.cache.cg.CacheConf;
import com.zoho.cache.cg.CacheHandler;
import com.zoho.cache.cg.CacheKey;
import com.zoho.cache.cg.CacheStats;
import com.zoho.cache.cg.Metrics;

public class FGCache<V> {
    
    private CacheKey globalcacheKey;
    /**
     * Assigned only by getInstance; instances built through the constructor directly must have it
     * set before any get, put or invalidate.
     */
    protected Metrics<CacheStats> metrics;
    
    /**
     * Fetched once when the class loads; overloads without a userID ask it for the ID on every
     * call.
     */
    private static CGCache.UserInfo userInfo = CacheConf.getUserInfo(); 

    public FGCache(CacheKey key) {
        this.globalcacheKey= key;
    }
    
    public static <V> FGCache<V> getInstance(String segmentName) throws Exception  {
        return getInstance(userInfo.getUserID(),  segmentName, true);
    }

    public static <V> FGCache<V> getInstance(String segmentName, boolean userScoping) throws Exception  {
        return getInstance(userInfo.getUserID(), segmentName, userScoping);
    }

    public static <V> FGCache<V> getInstance(Long userID, String segmentName) throws Exception  {
        // Unboxing means a null userID throws NullPointerException here.
        return getInstance(userID.longValue(), segmentName, true);
    }

 

    public static <V> FGCache<V> getInstance(long userID, String segmentName, boolean userScoping) throws Exception {
        
        // Rejects segments that are unregistered or registered with any granularity other than
        // finegrained.
        if(!CacheConf.isSegmentRegistered(segmentName) || !CacheConf.getConf(segmentName).getGranularity().equals(CacheConf.Granularity.finegrained)) {
            throw new IllegalArgumentException("Given segment "+segmentName+" is not registered for fine grain cache, check if it has been configured in cache-conf.xml");
        }

        // When userScoping is false, the given userID is ignored and every caller shares the
        // segment key with user ID 0.
        CacheKey key = userScoping ? new CacheKey(userID, segmentName) : generateCacheKey(segmentName, false);
        FGCache<V> cache = new FGCache<V>(key);
        cache.metrics = CacheConf.getConf(segmentName).getMetrics();
        return cache;
    }


    public V get(String key) throws Exception {
        return get(userInfo.getUserID(), key);
    }
    
    @SuppressWarnings("unchecked")
    public V get(long userID, String key) throws Exception  {
        
        validateInput(key);
        CacheKey cacheKey = generateInternalCacheKey(userID, key);
        V value = (V) CacheHandler.getFromCache(globalcacheKey, cacheKey);

        // Any null from the cache is counted as a miss and returned as null.
        if(value == null) {
            metrics.inc(CacheStats.miss);
            return null;
        }
        else {
            metrics.inc(CacheStats.hit);
            return value;
        }

    }

    

    public void put(String key, V value) throws Exception  {
        put(userInfo.getUserID(), key, value);
    }
    
    public void put(long userID, String key, V value) throws Exception  {
        
        validateInput(key);  
        CacheKey cacheKey = generateInternalCacheKey(userID, key);
        CacheHandler.putInCache(globalcacheKey, cacheKey, value);
        metrics.inc(CacheStats.put);
        
    }

    public void invalidate(String key) throws Exception  {
        invalidate(userInfo.getUserID(), key);
    }
    public void invalidate(long userID, String key) throws Exception  {
        
        validateInput(key);         
        CacheKey cacheKey = generateInternalCacheKey(userID, key);
        CacheHandler.invalidateCache(globalcacheKey, cacheKey);
        metrics.inc(CacheStats.invalidate);
    }
    
    /**
     * The entry key still carries the userID even when the segment key is shared, so entries stay
     * per user.
     */
    private CacheKey generateInternalCacheKey(long userID, String key) throws Exception  {
        return FGCacheKey.getInstance(userID, key, globalcacheKey.getSegmentName());
    }

    public static CacheKey generateCacheKey(String segmentName, boolean userScoping) throws Exception {
        if(userScoping) {
            CacheKey key = new CacheKey(userInfo.getUserID(), segmentName);
            return key;
        }
        else {
            return new CacheKey(0L, segmentName);
        }
    }


    /**
     * Throws on the first null argument; callers pass only the key.
     */
    private static void validateInput(Object ...inputs) throws Exception  {
        for (Object input : inputs) {
            if(input == null) {
                throw new Exception("Given key/value is null");
            }
        }
    }
    


    
}
