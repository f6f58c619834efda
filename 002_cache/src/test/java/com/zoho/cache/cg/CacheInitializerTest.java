/*
 * Checks how CacheInitializer turns cache elements into registered segments, and how it rejects
 * bad files. One file covers both granularities, both built-in policies and a custom policy whose
 * handler comes from CacheParams. A second test shows that a duplicate name, a bad size, an
 * unknown policy and a missing size each fail, and that none of the bad segments is registered.
 */
package com.zoho.cache.cg;

import static com.zoho.cache.cg.CacheConfFiles.params;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

import com.zoho.cache.fg.FGCache;

class CacheInitializerTest {

    @TempDir
    Path dir;

    /**
     * Joins size, policy, granularity and frequency with spaces, as in "7 timed_expiry
     * coarsegrained 60".
     */
    private static String describe(String segment) {
        CacheConf conf = CacheConf.getConf(segment);
        return conf.getSize() + " " + conf.getInvalidationPolicy() + " " + conf.getGranularity() + " "
                + conf.getInvalidationFrequency();
    }

    @Test
    void loadsSegmentsWithTheirPolicies() throws Exception {
        CacheParams cacheParams = params(dir, "<cache name='plain' size='5'/>"
                + "<cache name='timed' size='7' invalidation-policy='timed-expiry' invalidation-frequency='60'/>"
                + "<cache name='fgPlain' size='3' granularity='fine-grained'/>"
                + "<cache name='fgTimed' size='4' granularity='fine-grained' invalidation-policy='timed-expiry'"
                + " invalidation-frequency='2'/>"
                + "<cache name='mine' size='6' invalidation-policy='own' custom='true'/>");
        // The segment declared with invalidation-policy='own' and custom='true' takes its handler
        // from this policy, and it uses the very same handler object.
        InvalidationPolicy own = new InvalidationPolicy();
        own.setPolicyName("own");
        own.setHandler(new InvalidationPolicyHandler());
        cacheParams.setInvalidationPolicies(Set.of(own));
        CacheInitializer.initialize(cacheParams);

        assertEquals("5 none coarsegrained 0", describe("plain"));
        assertEquals("7 timed_expiry coarsegrained 60", describe("timed"));
        // Fine-grained segments map the policies to fg_static and fg_timed_expiry, and the
        // frequency is 0 where none is given.
        assertEquals("3 fg_static finegrained 0", describe("fgPlain"));
        assertEquals("4 fg_timed_expiry finegrained 2", describe("fgTimed"));
        assertEquals("6 own coarsegrained 0", describe("mine"));
        assertSame(own.getHandler(), CacheConf.getConf("mine").getInvalidationPolicyHandler());
        // Each cache type accepts only segments of its own granularity, and unknown names are
        // refused.
        assertThrows(IllegalArgumentException.class, () -> CGCache.getInstance("fgPlain"));
        assertThrows(IllegalArgumentException.class, () -> FGCache.getInstance("plain", false));
        assertThrows(IllegalArgumentException.class, () -> CGCache.getInstance("unknown"));
    }

    @Test
    void refusesBadFiles() throws Exception {
        CacheInitializer.initialize(params(dir, "<cache name='taken' size='1'/>"));
        // A second file that reuses a registered name is refused, and the first registration, with
        // size 1, stays.
        assertThrows(IllegalArgumentException.class,
                () -> CacheInitializer.initialize(params(dir, "<cache name='taken' size='2'/>")));
        assertEquals(1, CacheConf.getConf("taken").getSize());

        for (String size : new String[] {"-1", "x"}) {
            assertEquals("Invalid size configured in cache-conf.xml", assertThrows(Exception.class,
                    () -> CacheInitializer.initialize(params(dir, "<cache name='bad' size='" + size + "'/>"))).getMessage());
        }
        assertThrows(IllegalArgumentException.class, () -> CacheInitializer.initialize(
                params(dir, "<cache name='odd' size='1' invalidation-policy='sometimes'/>")));
        // Without a size attribute the file fails validation, so a SAXException comes out instead
        // of the size message.
        assertThrows(SAXException.class, () -> CacheInitializer.initialize(params(dir, "<cache name='nosize'/>")));
        for (String segment : new String[] {"bad", "odd", "nosize"}) {
            assertFalse(CacheConf.isSegmentRegistered(segment), segment);
        }
    }
}
