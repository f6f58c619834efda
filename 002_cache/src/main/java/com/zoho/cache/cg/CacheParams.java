/*
 * Collects what CacheInitializer needs: the DTD file, the conf file paths, custom invalidation
 * policies, a configuration map, user info and a stats logger. The configuration map is passed as
 * is to CacheConf and GlobalCache, and setStatsLogger also writes into it.
 */
package com.zoho.cache.cg;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CacheParams {

    private String dtdFile;
    private Set<String> confFilesPath;
    private Set<InvalidationPolicy> invalidationPolicies = new HashSet<>();
    private Map<String, Object> configurations = new HashMap<>();
    private CGCache.UserInfo userInfo;
    private StatsLogger statsLogger;

    public String getDtdFile() {
        return dtdFile;
    }

    public void setDtdFile(String dtdFile) {
        this.dtdFile = dtdFile;
    }

    public Set<String> getConfFilesPath() {
        return confFilesPath;
    }

    public void setConfFilesPath(Set<String> confFilesPath) {
        this.confFilesPath = confFilesPath;
    }

    public Set<InvalidationPolicy> getInvalidationPolicies() {
        return invalidationPolicies;
    }

    public void setInvalidationPolicies(Set<InvalidationPolicy> invalidationPolicies) {
        this.invalidationPolicies = invalidationPolicies;
    }

    /**
     * Valid only if every custom policy reports a valid configuration and both the DTD file and
     * the conf path set are non-null; an empty policy set passes the loop.
     */
    public boolean isValid() {
        for (InvalidationPolicy invalidationPolicy : invalidationPolicies) {
            if (!invalidationPolicy.isValidPolicyConfiguration()) {
                return false;
            }
        }
        return dtdFile != null && confFilesPath != null;
    }

    public void setConfigurations(Map<String, Object> configurations) {
        this.configurations = configurations;
    }

    public Map<String, Object> getConfigurations() {
        return configurations;
    }

    public CGCache.UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(CGCache.UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public StatsLogger getStatsLogger() {
        return statsLogger;
    }
    public void setStatsLogger(StatsLogger statsLogger) {
        this.statsLogger = statsLogger;
        // The logger goes into whichever map is current, so setConfigurations must be called
        // before this for the entry to survive; a later call replaces the map and drops it.
        configurations.put("statsLogger", statsLogger);
    }

    @Override
    public String toString() {
        return "dtdFile : " + dtdFile + " conFilesPath : " + confFilesPath + " invalidation policy : " + invalidationPolicies;
    }
}
