/*
 * Contract for pluggable components that CacheInitializer creates by class name for a custom
 * invalidation policy, registers in CacheHandler under that policy name and then initializes. Its
 * methods manage a version number per CacheKey and report or flush state.
 */
package com.zoho.cache.cg;

public interface CGCacheWrapper {

    /**
     * Interface fields are implicitly public static final, so this is one fixed false constant for
     * every implementation.
     */
    boolean IS_CACHE_DB_ENABLED = false;

    void initialize() throws Exception;

    String flushAll() throws Exception;

    boolean isCacheDBEnabled();

    Long getCacheVersionNum(CacheKey cacheKey);

    void addCacheVersion(CacheKey cacheKey) throws Exception;

    void addCacheVersionNum(CacheKey cacheKey) throws Exception;

    Long addAndFetchCacheVersion(CacheKey cacheKey, long versionNum) throws Exception;

    void updateCacheVersionNum(CacheKey cacheKey) throws Exception;

    void updateCacheVersionWithTxn(CacheKey cacheKey) throws Exception;

    void updateCacheVersionWithTxn(CacheKey cacheKey, Boolean shouldDropLocalCache) throws Exception;

    void updateCacheVersionWithTxn(CacheKey cacheKey, Boolean swallowException, Boolean shouldDropLocalCache) throws Exception;

    void safeUpdateCacheVersion(CacheKey cacheKey, boolean isNewCache);

    void printMetrics();

}
