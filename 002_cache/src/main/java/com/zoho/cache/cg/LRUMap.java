package com.zoho.cache.cg;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A map of at most maxSize entries kept in access order. A put that would go past maxSize first
 * evicts the least recently used evictionPercentage % of maxSize (at least one entry). Every
 * method locks the map returned by getMap().
 */
public class LRUMap<K, V> {

    private final int maxSize;
    private final int evictionPercentage;
    /** The shortest idle time, in ms, that removeIdleEntries honours unless forced. */
    private final long idleTime;
    private final Map<K, ValueWrap<K, V>> map;
    private Metrics<CacheStats> metrics;
    private CacheStats stat;

    public LRUMap(int maxSize, int evictionPercentage, long idleTime, TimeUnit unit) {
        this.maxSize = maxSize;
        this.evictionPercentage = evictionPercentage;
        this.idleTime = unit.toMillis(idleTime);
        this.map = Collections.synchronizedMap(new LinkedHashMap<K, ValueWrap<K, V>>(16, 0.75f, true));
    }

    /**
     * Each eviction at size is counted as stat on metrics.
     */
    public void setMetric(Metrics<CacheStats> metrics, CacheStats stat) {
        this.metrics = metrics;
        this.stat = stat;
    }

    public ValueWrap<K, V> put(K key, V value) {
        ValueWrap<K, V> wrap = new ValueWrap<>(value);
        synchronized (map) {
            if (!map.containsKey(key) && map.size() >= maxSize) {
                evict();
            }
            map.put(key, wrap);
        }
        return wrap;
    }

    private void evict() {
        long count = Math.max(1, (long) maxSize * evictionPercentage / 100);
        Iterator<ValueWrap<K, V>> it = map.values().iterator();
        for (long i = 0; i < count && it.hasNext(); i++) {
            it.next();
            it.remove();
            if (metrics != null) {
                metrics.inc(stat);
            }
        }
    }

    public V get(K key) {
        ValueWrap<K, V> wrap = getWrap(key);
        return wrap == null ? null : wrap.value;
    }

    /**
     * Like get, a read that refreshes the entry's access time.
     */
    public ValueWrap<K, V> getWrap(K key) {
        ValueWrap<K, V> wrap = map.get(key);
        if (wrap != null) {
            wrap.accessTime = System.currentTimeMillis();
        }
        return wrap;
    }

    public V remove(K key) {
        ValueWrap<K, V> wrap = map.remove(key);
        return wrap == null ? null : wrap.value;
    }

    public int size() {
        return map.size();
    }

    public Map<K, ValueWrap<K, V>> getMap() {
        return map;
    }

    public int removeIdleEntries(long time, TimeUnit unit) {
        return removeIdleEntries(time, unit, false);
    }

    /**
     * Removes the entries not accessed within the given time and returns how many went. Unless
     * force is true, a time shorter than the one given to the constructor is raised to it.
     */
    public int removeIdleEntries(long time, TimeUnit unit, boolean force) {
        long idle = force ? unit.toMillis(time) : Math.max(unit.toMillis(time), idleTime);
        long oldest = System.currentTimeMillis() - idle;
        int removed = 0;
        synchronized (map) {
            Iterator<ValueWrap<K, V>> it = map.values().iterator();
            while (it.hasNext()) {
                if (it.next().accessTime < oldest) {
                    it.remove();
                    removed++;
                }
            }
        }
        return removed;
    }

    public static class ValueWrap<K, V> {

        public V value;
        private final long createdTime = System.currentTimeMillis();
        private volatile long accessTime = createdTime;
        private volatile long previousCheckTime = createdTime;
        private volatile long cacheVersion;

        ValueWrap(V value) {
            this.value = value;
        }

        public long getCreatedTime() {
            return createdTime;
        }

        public long getPreviousCheckTime() {
            return previousCheckTime;
        }

        public void setPreviousCheckTime(long previousCheckTime) {
            this.previousCheckTime = previousCheckTime;
        }

        public long getCacheVersion() {
            return cacheVersion;
        }

        public void setCacheVersion(long cacheVersion) {
            this.cacheVersion = cacheVersion;
        }
    }
}
