package com.zoho.cache.cg;

import java.util.Objects;

/**
 * Identifies one cache: a segment of one user. getKey() is the string under which the cache's
 * version is kept in Redis; the segment name's length in it keeps keys distinct when names hold ':'.
 */
public class CacheKey {

    private final long userID;
    private final String segmentName;

    public CacheKey(long userID, String segmentName) {
        this.userID = userID;
        this.segmentName = segmentName;
    }

    public long getUserID() {
        return userID;
    }

    public String getSegmentName() {
        return segmentName;
    }

    public String getKey() {
        return userID + ":" + segmentName.length() + ":" + segmentName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        CacheKey other = (CacheKey) obj;
        return userID == other.userID && Objects.equals(segmentName, other.segmentName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userID, segmentName);
    }

    @Override
    public String toString() {
        return "CacheKey [userID=" + userID + ", segmentName=" + segmentName + "]";
    }
}
