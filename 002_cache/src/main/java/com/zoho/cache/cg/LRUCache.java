/*
 * Represents one cache stored in GlobalCache's map, along with the creation, access and check
 * times and the version numbers that its callers set and read. GlobalCache.cleanUp compares
 * getAccessTime with the idle eviction cutoff to decide whether to drop the whole cache.
 */
package com.zoho.cache.cg;

import java.util.concurrent.TimeUnit;

public class LRUCache<K, V> extends LRUMap<K, V> {

    private long prevCheckTime;

    /**
     * Stays -1 until setAccessTime is called, which puts a never-accessed cache below any
     * non-negative cutoff in GlobalCache.cleanUp.
     */
    private long accessTime = -1L;

    private CacheKey globalCacheKey;

    private long createdTime = System.currentTimeMillis();

    private long cacheVersion;

    private Long dbVersion;

    private long prevDBCheckTime;

    public LRUCache(int maxSize, CacheKey cacheKey) {
        super(maxSize, 10, 30, TimeUnit.MINUTES);
        globalCacheKey = cacheKey;
        // The first check time starts at the creation time.
        prevCheckTime = createdTime;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public long getAccessTime() {
        return accessTime;
    }

    public void setAccessTime(long time) {
        accessTime = time;
    }

    public CacheKey getGlobalCacheKey() {
        return globalCacheKey;
    }

    public long getPreviousCheckTime() {
        return prevCheckTime;
    }

    public void setPrevCheckTime(long time) {
        prevCheckTime = time;
    }

    public Long getCacheVersion() {
        return cacheVersion;
    }

    /**
     * Passing null throws NullPointerException, because the field is a primitive long and the
     * argument is unboxed.
     */
    public void setCacheVersion(Long cacheVersion) {
        this.cacheVersion = cacheVersion;
    }

    public Long getDbVersion() {
        return dbVersion;
    }

    public void setDbVersion(Long dbVersion) {
        this.dbVersion = dbVersion;
    }

    public long getPrevDBCheckTime() {
        return prevDBCheckTime;
    }

    public void setPrevDBCheckTime(long prevDBCheckTime) {
        this.prevDBCheckTime = prevDBCheckTime;
    }
}
