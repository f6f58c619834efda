/*
 * Keeps local LRU segment caches in step with the version number that DBCacheWrapper keeps in the
 * database. An invalidation raises the version, tied to any current transaction, and removes the
 * local copy at once. A read compares the local cache's stored version with the database at most
 * once per configured interval and drops the cache on a mismatch or a missing value. The first put
 * into a new cache records the database version, creating it at 0 when no row exists.
 */
package com.zoho.cache.cg;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DBInvalidationPolicyHandler extends InvalidationPolicyHandler
{
    
    private static final Logger LOGGER = Logger.getLogger(DBInvalidationPolicyHandler.class.getName());
    
    public void handleInvalidate(CacheKey globalcachekey, CacheKey internalKey) throws Exception
    {
        DBCacheWrapper.dbCacheWrapper.updateCacheVersionWithTxn(globalcachekey);
        GlobalCache.remove(globalcachekey);
    }
    
    /**
     * True once the segment's invalidation frequency, given in seconds, has passed since the last
     * check. For example, a frequency of 30 with a last check at t ms turns true only after t +
     * 30000.
     */
    private static boolean shouldCheckWithDB(CacheKey cacheKey,LRUCache cache)
    {
        CacheConf conf = CacheConf.getConf(cacheKey.getSegmentName());
        long freq = conf.getInvalidationFrequency()*1000L;
        long now = System.currentTimeMillis();
        return (now > (cache.getPrevDBCheckTime() + freq));
    }

    public Object handleGet(final CacheKey cacheKey, final LRUCache cache, final Object key)
    {
        CacheLogger.debug(LOGGER,"handleGet called for {0}",new Object[]{key});
        CacheConf conf = CacheConf.getConf(cacheKey.getSegmentName());
        if(shouldCheckWithDB(cacheKey,cache))
        {
            CacheLogger.debug(LOGGER,"Checking for invalidation...{0}",new Object[]{key});
            Long updatedCacheVersion = DBCacheWrapper.dbCacheWrapper.getCacheVersionNum(cacheKey);
            // A null on either side counts as a mismatch, so a failed database read also drops the
            // cache and reports a miss.
            if((cache.getDbVersion() == null) || (updatedCacheVersion == null) || !cache.getDbVersion().equals(updatedCacheVersion))
            {
                CacheLogger.debug(LOGGER,"DB invalidation of {0}",new Object[]{key});
                conf.getMetrics().inc(CacheStats.invalidate);
                GlobalCache.remove(cacheKey);
                return null;
            }
            else
            {
                CacheLogger.debug(LOGGER,"Setting prevCheckTime {0}",new Object[]{key});
                // Only a matching version restarts the check window, so a stale cache is checked
                // again on the very next get.
                cache.setPrevDBCheckTime(System.currentTimeMillis());
            }
        }
        return cache.get(key);
    }
    
    public void handlePut(CacheKey cacheKey, LRUCache cache, Object key, Object value, boolean isNewCache)
    {
        if(isNewCache)
        {
            Long versionNoInDB = DBCacheWrapper.dbCacheWrapper.getCacheVersionNum(cacheKey);
            // No row exists yet, so one is created starting at 0 outside the caller's transaction.
            if(versionNoInDB == null)
            {
                try
                {
                    versionNoInDB = DBCacheWrapper.dbCacheWrapper.addAndFetchCacheVersionNum(cacheKey,0L);
                }
                catch(Exception e)
                {
                    LOGGER.log(Level.SEVERE, "Exception while doing addAndFetchCacheVersionNumber operation in db - ", e);
                    // On failure the value is not cached and the new cache keeps no version, so
                    // its next database check treats it as stale.
                    return;
                }
            }
            cache.setDbVersion(versionNoInDB);
        }
        cache.put(key,value);
    }

}
