/*
 * Gives callers a coarse-grained cache for one segment and one user id. getInstance accepts only a
 * segment registered with coarse granularity, builds a CacheKey from the user id and segment name,
 * and attaches that segment's shared metrics. put, get and invalidate then pass that key to
 * CacheHandler and count a put, hit, miss or invalidate on those metrics.
 */
package com.zoho.cache.cg;

public class CGCache {

    private CacheKey globalCacheKey;
    protected Metrics<CacheStats> metrics;
    /**
     * Read once, when this class is first loaded, so CacheInitializer.initialize must have set the
     * user info before any code touches CGCache; otherwise this stays null and the one-argument
     * getInstance cannot get a user id.
     */
    private static UserInfo userInfo = CacheConf.getUserInfo();

    public CGCache(CacheKey key) {
        this.globalCacheKey = key;
    }

    public static CGCache getInstance(String segmentName) throws Exception {
        long userID = userInfo.getUserID();
        return getInstance(segmentName, userID);
    }

    public static CGCache getInstance(String segmentName, long userID) throws Exception {
        if (!CacheConf.isSegmentRegistered(segmentName) || !CacheConf.getConf(segmentName).getGranularity().equals(CacheConf.Granularity.coarsegrained)) {
            throw new IllegalArgumentException("Given segment " + segmentName +" is not registered for coarse grain cache, check if it has been configured in cache-conf.xml");
        }
        CacheKey key = generateCacheKey(userID, segmentName);
        CGCache cache = new CGCache(key);
        cache.metrics = CacheConf.getConf(segmentName).getMetrics();
        return cache;
    }

    public static CacheKey generateCacheKey(long userID, String segmentName) throws Exception {
        return new CacheKey(userID, segmentName);
    }

    public void put(Object key, Object value) throws Exception {
        if (key == null || value == null) {
            throw new IllegalArgumentException("Given cache key/value is null");
        }
        CacheHandler.putInCache(globalCacheKey, key, value);
        metrics.inc(CacheStats.put);
    }

    public Object get(Object key) throws Exception {
        if (key == null) {
            throw new IllegalArgumentException("Given Key is null");
        }
        Object val = CacheHandler.getFromCache(globalCacheKey, key);
        // A null result counts as a miss, so a value dropped by a timed policy during this call is
        // counted twice: as invalidate by the handler and as miss here.
        CacheStats stat = val == null ? CacheStats.miss : CacheStats.hit;
        metrics.inc(stat);
        return val;
    }

    /**
     * Passes no internal key, so the segment's policy handler decides what is removed; the
     * timed-expiry handler drops the whole cache for this key.
     */
    public void invalidate() throws Exception {
        CacheHandler.invalidateCache(globalCacheKey);
        metrics.inc(CacheStats.invalidate);
    }

    public interface UserInfo {
        long getUserID() throws Exception;
        void setUserID(long userID);
    }

}
