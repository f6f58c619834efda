/*
 * Starts the cache at application startup. initialize checks the parameters, sets default
 * properties, then parses each existing conf file and registers one CacheConf per cache element.
 * It then sets up GlobalCache, schedules a periodic cleanup and metrics task, and loads a
 * CGCacheWrapper for each custom policy that names a class. Files that do not exist are skipped; a
 * failure in any other file aborts initialize with the segments read so far still registered.
 */
package com.zoho.cache.cg;

import com.zoho.cache.common.DTDEntityResolver;
import com.zoho.cache.common.MetaDataErrorHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CacheInitializer {

    private static final Logger LOGGER = Logger.getLogger(CacheInitializer.class.getName());

    public static void initialize(final CacheParams cacheParams) throws Exception {
        if (!cacheParams.isValid()) {
            throw new Exception("Invalid cache params : " + cacheParams.toString());
        }

        // Runs before loading so the static properties have values even when no file holds a cache
        // element; each CacheConf built by load then reapplies them from the configured map.
        CacheConf.setDefaultProperties();

        Iterator<String> confFiles = cacheParams.getConfFilesPath().iterator();
        while (confFiles.hasNext()) {
            File file = new File(confFiles.next());
            if (!file.exists())
                continue;
            load(file, cacheParams);
        }
        Timer timer = new Timer("GlobalCacheCleanUp");
        // A default StatsLogger is stored through setStatsLogger, which also puts it in the
        // configuration map before GlobalCache reads that map.
        StatsLogger statsLogger = cacheParams.getStatsLogger();
        if (statsLogger == null) {
            statsLogger = new StatsLogger();
            cacheParams.setStatsLogger(statsLogger);
        }
        GlobalCache.initGlobalCacheParams(cacheParams.getConfigurations());
        // The period is read after the files load, so it reflects the configured cleanup interval,
        // e.g. 5 minutes gives 300000 ms; the first run comes 1 second after scheduling.
        // Throwables are caught because an uncaught one would end the timer thread and stop all
        // later runs.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    GlobalCache.cleanAndPrintMetrics(cacheParams);
                }
                catch (Throwable th) {
                    LOGGER.log(Level.INFO, "Exception while cleaning least used cache data", th);
                }
            }
        }, 1000, CacheConf.getCleanUpThreadInterval());

        Set<InvalidationPolicy> invalidationPolicies = cacheParams.getInvalidationPolicies();
        if (!invalidationPolicies.isEmpty()) {
            for (InvalidationPolicy invalidationPolicy : invalidationPolicies) {
                String policy = invalidationPolicy.getPolicyName();
                String className = invalidationPolicy.getWrapperClassName();
                if ((className != null) && (!className.isEmpty())) {
                    try {
                        // Needs an accessible no-argument constructor; the wrapper is registered
                        // before initialize runs, so it stays in CacheHandler even if initialize
                        // throws, and that error is only logged.
                        CGCacheWrapper wrapper = (CGCacheWrapper) Class.forName(className).newInstance();
                        CacheHandler.addWrapper(policy, wrapper);
                        wrapper.initialize();
                        LOGGER.log(Level.INFO, "{0} initialised", policy);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Unable to initialise " + policy + " ", e);
                    }
                }
            }
        }
    }

    private static void load(File fileName, CacheParams cacheParams) throws Exception {
        InputStream is = null;
        LOGGER.log(Level.INFO, "Loading file : {0}", fileName);
        try {
            DocumentBuilderFactory documentbuilderfactory = DocumentBuilderFactory.newInstance();
            // Parsing validates against a DTD; the entity resolver is given the DTD file from
            // cacheParams and errors go to MetaDataErrorHandler.
            documentbuilderfactory.setValidating(true);
            // External general entities are not resolved; the DTD is still loaded for validation
            documentbuilderfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            DocumentBuilder documentbuilder = documentbuilderfactory.newDocumentBuilder();
            documentbuilder.setErrorHandler(new MetaDataErrorHandler());
            documentbuilder.setEntityResolver(new DTDEntityResolver(cacheParams.getDtdFile()));
            is = new FileInputStream(fileName);
            Document document = documentbuilder.parse(is);
            NodeList cacheProps = document.getElementsByTagName("cache");
            Set<InvalidationPolicy> invalidationPolicies = cacheParams.getInvalidationPolicies();
            // Custom policy checks run only when the caller supplied invalidation policies.
            boolean shouldValidate = !invalidationPolicies.isEmpty();
            for (int i = 0; i < cacheProps.getLength(); i++) {
                Node node = cacheProps.item(i);
                NamedNodeMap attributes = node.getAttributes();
                String name = attributes.getNamedItem("name").getNodeValue();
                int size = validateAndGetInt(attributes, "size");
                String invalidation_policy = getInvalidationPolicy(attributes);
                if (shouldValidate) {
                    for (InvalidationPolicy policy : invalidationPolicies) {
                        // A custom policy validates the segment name only when the mapped policy
                        // name equals its own name and it reports that validation is required.
                        if (name!=null && invalidation_policy.equals(policy.getPolicyName()) && policy.isValidationRequired()) {
                            policy.validate(name);
                        }
                    }
                }
                CacheConf.Granularity granularity = getGranularity(attributes);
                int invalidation_freq = validateAndGetInt(attributes, "invalidation-frequency");
                CacheConf conf = new CacheConf(name, size, invalidation_freq, invalidation_policy, granularity, invalidationPolicies, cacheParams.getConfigurations());
                CGCache.UserInfo userInfo = cacheParams.getUserInfo();
                // Without caller-supplied user info each cache element gets a fresh holder that
                // returns 0 until setUserID changes it.
                if (userInfo == null) {
                    LOGGER.log(Level.INFO, "UserInfo is null. Going with default UserInfo impl. User ID will always be 0");
                    userInfo = new CGCache.UserInfo() {
                        private long userID = 0L;
                        @Override
                        public long getUserID() throws Exception {
                            return userID;
                        }
                        @Override
                        public void setUserID(long id) {
                            userID = id;
                        }
                    };
                }
                // Writes the class-wide user info in CacheConf, so each cache element replaces the
                // value set by the previous one.
                conf.setUserInfo(userInfo);
                CacheConf.registerConf(conf);
                LOGGER.log(Level.INFO, " Registered cache-conf {0} ", conf);
            }
        } finally {
            // Closing sits in finally so the stream is released when parsing or registration
            // throws; a close error is only logged.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception excp) {
                LOGGER.log(Level.INFO, "Exception while closing file input stream after loading cache-conf xml : ", excp);
            }
        }
    }

    /**
     * Maps the XML attributes to an internal handler name. custom="true" returns the raw value;
     * fine-grained with timed-expiry gives fg_timed_expiry, with redis gives fg_redis, with
     * anything else fg_static; coarse with timed-expiry gives timed_expiry, while none, redis and
     * redis-db pass through unchanged. Any other coarse value throws.
     */
    private static String getInvalidationPolicy(NamedNodeMap attributes) throws Exception {
        String policy = attributes.getNamedItem("invalidation-policy").getNodeValue();
        // An empty attribute means none, which stays none for coarse granularity and becomes
        // fg_static for fine-grained.
        policy = policy==null||policy.isEmpty() ? "none" : policy;
        String granularity = attributes.getNamedItem("granularity").getNodeValue();
        String isCustomPolicy = attributes.getNamedItem("custom").getNodeValue();

        if (isCustomPolicy != null && "true".equals(isCustomPolicy)) {
            return policy;
        }
        // Any granularity other than fine-grained is treated as coarse, the same rule
        // getGranularity uses.
        if (granularity.equals("fine-grained")) {
            if ("redis".equals(policy)) {
                return "fg_redis";
            } else if ("timed-expiry".equals(policy)) {
                return "fg_timed_expiry";
            } else {
                return "fg_static";
            }
        } else {
            if ("timed-expiry".equals(policy)) {
                return "timed_expiry";
            } else if ("none".equals(policy) || "redis".equals(policy) || "redis-db".equals(policy)) {
                return policy;
            }
        }
        throw new IllegalArgumentException("Invalid invalidation-policy configured in cache-conf.xml");
    }

    private static int validateAndGetInt(NamedNodeMap attributes, String attName) throws Exception {
        String msg = "Invalid " + attName + " configured in cache-conf.xml";
        String value = attributes.getNamedItem(attName).getNodeValue();
        try {
            // A non-number such as "abc" and a negative such as "-1" both end in the catch, are
            // logged, and are rethrown wrapped with the same message; 0 is accepted.
            int intVal = Integer.parseInt(value);
            if (intVal < 0) {
                throw new Exception(msg);
            }
            return intVal;
        } catch (Exception excp) {
        	LOGGER.log(Level.INFO, "Invalid {0} configured in cache-conf.xml", attName);
            throw new Exception(msg, excp);
        }
    }

    private static CacheConf.Granularity getGranularity(NamedNodeMap attributes) {
        String value = attributes.getNamedItem("granularity").getNodeValue();
        if (value.equals("fine-grained")) {
            return CacheConf.Granularity.finegrained;
        } else {
            return CacheConf.Granularity.coarsegrained;
        }
    }
}
