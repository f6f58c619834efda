package com.zoho.cache.cg;

/**
 * Counters kept per segment in CacheConf's Metrics.
 */
public enum CacheStats {
    put, hit, miss, invalidate, full
}
