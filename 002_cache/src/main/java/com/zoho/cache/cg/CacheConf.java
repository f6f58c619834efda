/*
 * Holds the settings of each cache segment and the process-wide cache properties. CacheInitializer
 * builds one instance per configured cache and registers it in the static map by segment name;
 * CGCache and CacheHandler look it up there and resolve its policy name to a handler through the
 * static policyHandlers map. Each constructor call also reapplies the memory threshold, cleanup
 * interval and idle eviction time from the configuration map, and may add or replace custom policy
 * handlers, so these statics are shared by every segment.
 */
package com.zoho.cache.cg;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CacheConf {


    private int cache_size;
    private String segmentName;
    private int invalidation_frequency;
    private String invalidation_policy;
    private Metrics<CacheStats> metrics;
    private Granularity granularity;

    public static enum Granularity {
        coarsegrained, finegrained;
    }

    private static int memThreshold;
    private static long idleCacheEvictionTime; // Idle Cache Eviction time in milliseconds

    // Cleanup thread interval in milliseconds
    private static long cleanupThreadInterval;

    private static final Logger LOGGER = Logger.getLogger(CacheConf.class.getName());

    /**
     * Built-in handlers are keyed by the internal names that CacheInitializer maps policies to;
     * custom policies that carry a handler are added under their own names and can replace a
     * built-in of the same name.
     */
    public static Map<String, InvalidationPolicyHandler> policyHandlers = new HashMap<>();

    private static CGCache.UserInfo userInfo;

    public static CGCache.UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * An instance method that writes the class-wide value, so getUserInfo returns whatever the
     * last registered segment set.
     */
    public void setUserInfo(CGCache.UserInfo userInfo) {
        CacheConf.userInfo = userInfo;
    }

    static {
        policyHandlers.put("none", new InvalidationPolicyHandler());
        policyHandlers.put("fg_static", new FGInvalidationPolicyHandler());
        policyHandlers.put("timed_expiry", new ExpiryInvalidationPolicyHandler());
        policyHandlers.put("fg_timed_expiry", new FGExpiryInvalidationPolicyHandler());
    }

    CacheConf(String segmentName, int cache_size, int invalidation_frequency, String invalidation_policy, Granularity granularity, Set<InvalidationPolicy> invalidationPolicies, Map<String, Object> configurations) {
        // Names longer than 50 characters are rejected before any field or static is changed.
        if (segmentName.length() >50) {
            throw new IllegalArgumentException("Segment name "+segmentName+ " is too long. It should be less than 50 characters.");
        }
        this.segmentName = segmentName;
        this.cache_size = cache_size;
        this.invalidation_policy = invalidation_policy;
        this.invalidation_frequency = invalidation_frequency;
        this.metrics = new Metrics<>(CacheStats.class);
        this.granularity = granularity;
        setProperties(configurations);
        // A policy without a handler is skipped; because the map is keyed by name, the same policy
        // is put again with every constructor call.
        if (!invalidationPolicies.isEmpty()) {
            for (InvalidationPolicy invalidationPolicy : invalidationPolicies) {
                String policyName = invalidationPolicy.getPolicyName();
                InvalidationPolicyHandler handler = invalidationPolicy.getHandler();
                try {
                    if (null != handler) {
                        policyHandlers.put(policyName, handler);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Exception while initialising cacheconf ", e);
                }
            }
        }
    }

    public int getSize() {
        return cache_size;
    }

    public int getInvalidationFrequency() {
        return invalidation_frequency;
    }

    /**
     * Returns null when no handler exists under the name, for example for redis unless a custom
     * policy supplied one.
     */
    public InvalidationPolicyHandler getInvalidationPolicyHandler() {
        return policyHandlers.get(this.invalidation_policy);
    }

    public String getInvalidationPolicy() {
        return this.invalidation_policy;
    }

    public Metrics<CacheStats> getMetrics() {
        return this.metrics;
    }

    public Granularity getGranularity() {
        return granularity;
    }

    public static void setDefaultProperties() {
        setProperties(new HashMap<>());
    }

    /**
     * An absent key gives the default; a present value must be boxed with the matching type
     * (Integer for the threshold, Long for both times) or the cast throws ClassCastException.
     */
    private static void setProperties(Map configurations) {
        setMemoryThreshold(configurations);
        setCleanUpThreadInterval(configurations);
        setIdleCacheEvictionTime(configurations);
    }

    private static void setMemoryThreshold(Map configurations) {
        String prop = CacheConf.class.getName() + '.' + "memory-threshold";
        Object val = configurations.get(prop);
        memThreshold = val == null ? 20 : (int) val; // setting default as 20
    }

    public static int getMemoryThreshold() {
        return memThreshold;
    }

    private static void setCleanUpThreadInterval(Map configurations) {
        String prop = CacheConf.class.getName() + '.' + "cleanup-interval";
        Object val = configurations.get(prop);
        // setting default as 5 mins configurable properties in 'minutes'
        long cleanUpThreadInterval = val == null ? 5 : (long) val;
        // Minutes become milliseconds: the default 5 gives 300000.
        cleanupThreadInterval = cleanUpThreadInterval * 60 * 1000;
    }

    public static long getCleanUpThreadInterval() {
        return cleanupThreadInterval;
    }

    public static void setIdleCacheEvictionTime(Map configurations) {
        String prop = CacheConf.class.getName() + '.' + "idle-cache-eviction-time";
        Object val = configurations.get(prop);
        // setting default as 30 mins configurable properties in 'minutes'
        long time = val == null ? 30 : (long) val;
        // The default 30 minutes gives 1800000 ms.
        idleCacheEvictionTime = time * 60 * 1000;
    }

    public static long getIdleCacheEvictionTime() {
        return idleCacheEvictionTime;
    }

    /**
     * Keyed by segment name and filled at startup by CacheInitializer; lookups go through getConf,
     * which throws for an unknown name instead of returning null.
     */
    public static Map<String, CacheConf> map = new ConcurrentHashMap<>();

    public static boolean isSegmentRegistered(String segmentName){
        return map.containsKey(segmentName);
    }

    static void registerConf(CacheConf conf) {
        // A second cache entry with the same name, in the same or another conf file, throws here
        // and stops loading.
        if (isSegmentRegistered(conf.segmentName)) {
            throw new IllegalArgumentException(conf.segmentName + " already configured.");
        }
        map.put(conf.segmentName, conf);
    }

    public static CacheConf getConf(String segmentName) {
        if (!isSegmentRegistered(segmentName)) {
            throw new IllegalArgumentException(segmentName + " not configured.");
        }
        return map.get(segmentName);
    }

    @Override
    public String toString() {
        return "CacheConf [cache_size=" + cache_size + ", segmentName=" + segmentName + ", invalidation_frequency="
                + invalidation_frequency + ", invalidation_policy=" + invalidation_policy + "]";
    }

}
