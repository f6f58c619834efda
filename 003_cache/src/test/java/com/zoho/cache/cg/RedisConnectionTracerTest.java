/*
 * Tests of RedisConnectionTracer, which dumps the connections that CacheUtil pools have lent out,
 * builds the stats JSON for each pool, and raises an Event when a pool runs out of connections.
 * The BeforeAll hook takes one dump while tracing is at its configured default and then turns
 * tracing on for every test. A test that turns tracing off must turn it back on in a finally
 * block. Trace maps, the error map and the Event list are shared static state, so each test uses
 * its own pool name and filters events by pool name and host.
 */
package com.zoho.cache.cg;

import com.zoho.cache.cp.JedisPoolBuilder;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;
import com.zoho.instrument.event.Event;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisException;

import static org.junit.jupiter.api.Assertions.*;

class RedisConnectionTracerTest {

    static final String HOST = System.getProperty("redis-server");
    static final int PORT = Integer.getInteger("redis-port");

    static JedisPoolBuilder.Builder builder() {
        return JedisPoolBuilder.builder().host(HOST).port(PORT);
    }

    /**
     * Events carry a part of the form poolName-host; filtering on that part keeps events from
     * other tests out of the counts.
     */
    static List<Event> events(String poolName) {
        return Event.getEvents().stream().filter(e -> e.getPart().equals(poolName + "-" + HOST)).toList();
    }

    /**
     * A connection's dump taken while the switch is as the configuration flag (off by default) set
     * it; the tests then run with tracing on.
     */
    static String dumpAtTheFlagsDefault;

    /**
     * Runs before enableTracing, so the captured dump reflects the flag's default. The connection
     * is still held during getTrace, so it appears in that dump.
     */
    @BeforeAll
    static void takeAConnectionBeforeTracingIsTurnedOn() throws Exception {
        CacheUtil.createPoolMappings("unswitched", builder());
        try (Jedis jedis = CacheUtil.getResource("unswitched")) {
            dumpAtTheFlagsDefault = RedisConnectionTracer.getTrace("unswitched", false).toString();
        }
        RedisConnectionTracer.enableTracing();
    }

    @Test
    void dumpAndStatsShowTheConnectionsHeld() throws Exception {
        // Maps the shard orders_1 to the test host; the stats below are expected to report this
        // host's category as orders.
        System.setProperty("zcp.redis.category.shards", "orders_1=" + HOST);
        CacheUtil.createPoolMappings("traced", builder().maxTotal(5));
        // The dump shows the request that was current when the connection was taken, even though
        // the current request is cleared before the dump is made.
        InstrumentManager.setCurrentRequest(new Request(42L, "/orders/42"));
        try (Jedis held = CacheUtil.getResource("traced")) {
            InstrumentManager.setCurrentRequest(null);
            String trace = RedisConnectionTracer.getTrace();
            assertTrue(trace.contains("Redis Connection Dump"), trace);
            assertTrue(trace.contains("SAS DATASPACE ID: 42"), trace);
            assertTrue(trace.contains("URL: /orders/42"), trace);
            // With tracing on, the dump holds the stack of the thread that took the connection,
            // which is why this test method's name appears in it.
            assertTrue(trace.contains("dumpAndStatsShowTheConnectionsHeld"), trace);

            // Stats are keyed by pool name and give active and max counts; max comes from
            // maxTotal(5).
            JSONObject stats = new JSONObject(RedisConnectionTracer.getRedisConnStats());
            JSONObject poolStats = stats.getJSONObject("poolNameVSRedisStats").getJSONObject("traced");
            assertEquals(1, poolStats.getInt("active"));
            assertEquals(5, poolStats.getInt("max"));
            assertEquals("orders", stats.getJSONObject("redisIpVSCategory").getString(HOST));
            assertTrue(stats.getBoolean("tracing"));
            // a name whose pool is gone meanwhile is listed without stats
            CacheUtil.poolNameVSIp.put("gone", HOST);
            // getRedisConnStats must skip a name that has no pool rather than fail. The name is
            // removed again straight away so that no other test sees it.
            stats = new JSONObject(RedisConnectionTracer.getRedisConnStats());
            CacheUtil.poolNameVSIp.remove("gone");
            assertFalse(stats.getJSONObject("poolNameVSRedisStats").has("gone"));

            try (Jedis second = CacheUtil.getResource("traced")) {
                // both traces start in the same millisecond: each still has its row
                long now = System.currentTimeMillis();
                // Gives both traces the same start time; the dump must still show a second row
                // ("NO: 2"), so neither trace may be lost.
                CacheUtil.poolNameVSRedisTrace.get("traced").values().forEach(t -> t.startTime = now);
                String dump = RedisConnectionTracer.getTrace("traced", false).toString();
                assertTrue(dump.contains("NO: 2"), dump);
            }
        }
        // Once the connection is returned, its trace leaves the dump, and the request URL goes
        // with it.
        assertFalse(RedisConnectionTracer.getTrace().contains("/orders/42"));
    }

    @Test
    void disabledTracingDropsTheTracesAndKeepsNoStackTraces() throws Exception {
        // The dump taken at the flag's default listed the connection but had no STACK TRACE
        // section.
        assertTrue(dumpAtTheFlagsDefault.contains("Redis Connection Dump"), dumpAtTheFlagsDefault);
        assertFalse(dumpAtTheFlagsDefault.contains("STACK TRACE"), dumpAtTheFlagsDefault);
        CacheUtil.createPoolMappings("quiet", builder());
        try (Jedis first = CacheUtil.getResource("quiet")) {
            // Tracing is turned off while one connection is held. That connection's trace is
            // dropped, the page shows only the tracing link, and the stats report tracing false.
            RedisConnectionTracer.disableTracing();
            String trace = RedisConnectionTracer.getTrace();
            assertFalse(trace.contains("Redis Connection Dump"), trace);
            assertTrue(trace.contains("Redis Connection Tracing</a>"), trace);
            assertFalse(new JSONObject(RedisConnectionTracer.getRedisConnStats()).getBoolean("tracing"));
            // A connection taken while tracing is off is still listed in the dump, only without a
            // stack trace.
            try (Jedis second = CacheUtil.getResource("quiet")) {
                trace = RedisConnectionTracer.getTrace();
                assertTrue(trace.contains("Redis Connection Dump"), trace);
                assertFalse(trace.contains("STACK TRACE"), trace);
            }
        } finally {
            // Restores tracing even if an assertion fails, because the flag is shared by the other
            // tests in this class.
            RedisConnectionTracer.enableTracing();
        }
        try (Jedis third = CacheUtil.getResource("quiet")) {
            assertTrue(RedisConnectionTracer.getTrace().contains("STACK TRACE"));
        }
    }

    @Test
    void anExhaustedPoolRaisesOneEventUntilAConnectionIsTakenAgain() throws Exception {
        // One connection and a 50 ms wait make the second borrow fail quickly while the first is
        // held.
        CacheUtil.createPoolMappings("small", builder().maxTotal(1).maxWaitMillis(50));
        try (Jedis held = CacheUtil.getResource("small")) {
            // Exhaustion surfaces as a JedisException carrying CacheUtil's fixed message.
            JedisException exhausted = assertThrows(JedisException.class, () -> CacheUtil.getResource("small"));
            assertEquals(CacheUtil.COULD_NOT_GET_A_RESOURCE_FROM_THE_POOL, exhausted.getMessage());
            assertThrows(JedisException.class, () -> CacheUtil.getResource("small"));
        }
        // Both failures are counted, but only one REDIS_NO_MANAGED_CONNECTIONS event is raised for
        // the run of failures.
        assertEquals(2, RedisConnectionTracer.errorMap.get("small").errCount.get());
        assertEquals(1, events("small").size());
        Event event = events("small").get(0);
        assertEquals("REDIS_NO_MANAGED_CONNECTIONS", event.getName());
        // The event comment gives the max and active counts, and its logs list the connections
        // held at that moment.
        assertTrue(event.getComment().contains("Max Conn : 1, Active Conn : 1"), event.getComment());
        // a header row and the one connection held
        assertEquals(2, event.getEventLogs().size());

        // A successful borrow clears the pool's connectionError flag, so the next exhaustion
        // raises a second event.
        try (Jedis held = CacheUtil.getResource("small")) {
            assertFalse(RedisConnectionTracer.errorMap.get("small").connectionError.get());
            assertThrows(JedisException.class, () -> CacheUtil.getResource("small"));
        }
        assertEquals(2, events("small").size());
    }

    @Test
    void connectionsHeldPastTheLimitAreAbortedWhenThePoolRunsOut() throws Exception {
        // Turns on aborting of long-held connections when a pool runs out. The wait limit is
        // changed between borrows below and takes effect, so it is read when a borrow fails.
        System.setProperty("com.zoho.sas.redis.connection.abort", "true");
        System.setProperty("com.zoho.sas.redis.connection.abort.maxwaitmillies", "600000");
        CacheUtil.createPoolMappings("leaky", builder().maxTotal(1).maxWaitMillis(50));
        Jedis leaked = CacheUtil.getResource("leaky");
        // The leaked connection has been held far less than 600000 ms, so it is kept and the
        // borrow simply fails.
        assertThrows(JedisException.class, () -> CacheUtil.getResource("leaky"));
        assertEquals(1, CacheUtil.getPoolInfo("leaky").getNumActive());

        // With a zero limit the held connection is overdue. The next failed borrow aborts it,
        // which frees its pool slot and trace, although that borrow itself still throws.
        System.setProperty("com.zoho.sas.redis.connection.abort.maxwaitmillies", "0");
        assertThrows(JedisException.class, () -> CacheUtil.getResource("leaky"));
        assertEquals(0, CacheUtil.getPoolInfo("leaky").getNumActive());
        assertTrue(CacheUtil.poolNameVSRedisTrace.get("leaky").isEmpty());
        // Closing the aborted connection afterwards must not upset the pool: a new borrow works
        // and ends as the single idle connection.
        leaked.close();
        try (Jedis next = CacheUtil.getResource("leaky")) {
            assertEquals("OK", next.set("leaky", "again"));
        }
        assertEquals(1, CacheUtil.getPoolInfo("leaky").getNumIdle());
    }
}
