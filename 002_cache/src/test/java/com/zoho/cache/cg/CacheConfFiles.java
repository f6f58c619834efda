package com.zoho.cache.cg;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

/**
 * Writes a cache-conf file holding the given cache elements and gives the CacheParams a caller
 * hands to CacheInitializer.initialize for it, with the shipped DTD.
 */
public final class CacheConfFiles {

    private CacheConfFiles() {
    }

    public static CacheParams params(Path dir, String caches) throws Exception {
        Path conf = Files.createTempFile(dir, "cache-conf", ".xml");
        Files.writeString(conf, "<?xml version=\"1.0\"?>\n<!DOCTYPE cache-conf SYSTEM \"cache-conf.dtd\">\n<cache-conf>"
                + caches + "</cache-conf>\n");
        CacheParams params = new CacheParams();
        params.setDtdFile(Paths.get(CacheConfFiles.class.getResource("/cache-conf.dtd").toURI()).toString());
        params.setConfFilesPath(Set.of(conf.toString()));
        return params;
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to ten seconds for the condition; returns whether it came. */
    public static boolean waitFor(Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }
}
