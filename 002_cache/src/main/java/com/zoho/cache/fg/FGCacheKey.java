/*
 * Identifies one fine-grained cache entry by adding the entry's own key to the user and segment
 * held by the coarse key. The added key is appended to the parent's key string and also takes part
 * in equality and hashing.
 */
package com.zoho.cache.fg;

import java.util.Objects;

import com.zoho.cache.cg.CacheKey;

/**
 * The key of one entry of a fine-grained cache: user, segment and the entry's own key.
 */
public class FGCacheKey extends CacheKey {

    private final String key;

    private FGCacheKey(long userID, String key, String segmentName) {
        super(userID, segmentName);
        this.key = key;
    }

    public static FGCacheKey getInstance(long userID, String key, String segmentName) {
        return new FGCacheKey(userID, key, segmentName);
    }

    @Override
    public String getKey() {
        // The entry key follows a colon, so key "b" under a parent key string P gives "P:b".
        return super.getKey() + ":" + key;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && Objects.equals(key, ((FGCacheKey) obj).key);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(key);
    }

    @Override
    public String toString() {
        return "CacheKey [userID=" + getUserID() + ", segmentName=" + getSegmentName() + ", key=" + key + "]";
    }
}
