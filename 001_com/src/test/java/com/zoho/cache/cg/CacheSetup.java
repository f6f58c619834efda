package com.zoho.cache.cg;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

/**
 * Initializes the caches as a host does: a cache-conf file holding the given cache elements,
 * validated against the DTD of 002_cache, and the given custom policies.
 */
final class CacheSetup {

    private CacheSetup() {
    }

    static void initialize(Path dir, String caches, InvalidationPolicy... policies) throws Exception {
        Path dtd = dir.resolve("cache-conf.dtd");
        Files.copy(CacheInitializer.class.getResourceAsStream("/cache-conf.dtd"), dtd);
        Path conf = Files.writeString(dir.resolve("cache-conf.xml"),
                "<!DOCTYPE cache-conf SYSTEM \"cache-conf.dtd\"><cache-conf>" + caches + "</cache-conf>");
        CacheParams params = new CacheParams();
        params.setDtdFile(dtd.toString());
        params.setConfFilesPath(Set.of(conf.toString()));
        params.setInvalidationPolicies(Set.of(policies));
        CacheInitializer.initialize(params);
    }
}
