/*
 * Integration tests of CacheUtil's named pool registry against a real Redis whose host and port
 * come from the redis-server and redis-port system properties. Each test registers a pool with
 * createPoolMappings, takes connections with getResource or getUnifiedJedis, and then checks two
 * things: the pool counters from getPoolInfo or getPoolInfos, and the calls the instrumentation
 * records on the current Request. Registered pools and the current request are process-wide state,
 * so every test uses its own pool name, and the AfterEach hook clears the request between tests.
 */
package com.zoho.cache.cg;

import com.zoho.cache.core.JedisPoolProvider;
import com.zoho.cache.cp.JedisPoolBuilder;
import com.zoho.cache.cp.JedisPoolFactory;
import com.zoho.cache.cp.WrappedJedis;
import com.zoho.cache.cp.WrappedJedisPool;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;
import com.zoho.instrument.redis.RedisCall;
import com.zoho.instrument.redis.RedisConnectionCall;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.UnifiedJedis;
import redis.clients.jedis.exceptions.JedisDataException;

import static org.junit.jupiter.api.Assertions.*;

class CacheUtilTest {

    /**
     * Integer.getInteger returns null when redis-port is unset, and unboxing that into the int
     * field fails class initialisation, so both properties must be passed to the test JVM.
     */
    static final String HOST = System.getProperty("redis-server");
    static final int PORT = Integer.getInteger("redis-port");

    /**
     * Returns a fresh builder on each call, aimed at the test Redis; callers chain database,
     * maxTotal and similar settings onto it before passing it on.
     */
    static JedisPoolBuilder.Builder builder() {
        return JedisPoolBuilder.builder().host(HOST).port(PORT);
    }

    @AfterEach
    void endRequest() {
        // Without this reset, the Request set by one test would stay current on the thread and
        // collect the calls of the next test.
        InstrumentManager.setCurrentRequest(null);
    }

    @Test
    void newMappingsReplaceAndCloseTheOldProviderAndRemovalClosesTheLast() throws Exception {
        // The provider is read through the WrappedJedis before close returns the connection, so
        // the test can later check that this exact provider's pool was closed.
        CacheUtil.createPoolMappings("orders", builder().database(2));
        JedisPoolProvider first;
        try (WrappedJedis jedis = (WrappedJedis) CacheUtil.getResource("orders")) {
            first = jedis.getJedisPoolProvider();
        }
        // Registering "orders" again with database 3 and maxTotal 6 is expected to close the
        // previous provider's primary pool at once, rather than leave it open.
        CacheUtil.createPoolMappings("orders", builder().database(3).maxTotal(6));
        assertTrue(first.getPrimaryJedisPool().getPool().isClosed());
        JedisPoolProvider second;
        try (WrappedJedis jedis = (WrappedJedis) CacheUtil.getResource("orders")) {
            second = jedis.getJedisPoolProvider();
            assertEquals("OK", jedis.set("order:1", "open"));
        }
        // A separate plain connection on database 3 shows that the SET made through the new
        // mapping landed in database 3, not in the old database 2.
        try (Jedis plain = new Jedis(HOST, PORT)) {
            plain.select(3);
            assertEquals("open", plain.get("order:1"));
        }
        // The side maps follow the latest builder: they hold database 3 and 6 max connections, not
        // the first mapping's values.
        assertEquals(3, CacheUtil.poolNameVSDBNo.get("orders"));
        assertEquals(6, CacheUtil.poolNameVSMaxConnection.get("orders"));

        // Removal closes the current provider's pool and drops the name from getPoolInfo and
        // poolNameVSIp, so later lookups return null.
        CacheUtil.removePoolMappings("orders");
        assertTrue(second.getPrimaryJedisPool().getPool().isClosed());
        assertNull(CacheUtil.getPoolInfo("orders"));
        assertNull(CacheUtil.poolNameVSIp.get("orders"));
    }

    @Test
    void getResourceRunsCommandsOnThePoolAndRecordsThem() throws Exception {
        CacheUtil.createPoolMappings("sessions", builder());
        Request request = new Request(7L, "/cart");
        InstrumentManager.setCurrentRequest(request);
        // The connection is not opened in try-with-resources, so the counters can be checked while
        // it is out (one active) and after close (one idle).
        WrappedJedis jedis = (WrappedJedis) CacheUtil.getResource("sessions");
        assertEquals(1, CacheUtil.getPoolInfo("sessions").getNumActive());
        assertEquals("OK", jedis.set("user:7", "ada"));
        assertEquals("ada", jedis.get("user:7"));
        jedis.close();

        assertEquals(0, CacheUtil.getPoolInfo("sessions").getNumActive());
        assertEquals(1, CacheUtil.getPoolInfo("sessions").getNumIdle());
        // Taking the connection is recorded first, as getConnection, and then each command follows
        // in the order it ran.
        assertEquals(List.of("getConnection", "set", "get"), request.getCalls().stream().map(RedisCall::getMethodName).toList());
        RedisConnectionCall taken = (RedisConnectionCall) request.getCalls().get(0);
        assertEquals("sessions", taken.getPoolName());
        // No database was set on the builder, yet the connection call reports database 1.
        assertEquals(1, taken.getDbNo());
        // Index 2 is the get call: a successful command records its keys, the pool host as cluster
        // IP, a completed flag and a null error.
        RedisCall get = request.getCalls().get(2);
        assertEquals(List.of("user:7"), get.getKeys());
        assertEquals(HOST, get.getClusterIp());
        assertTrue(get.isCompleted());
        assertNull(get.getError());
        // Closing the connection adds its id to the Request's list of returned connections.
        assertEquals(List.of(jedis.getConnectionId()), request.getReturnedConnections());
    }

    @Test
    void getUnifiedJedisRunsCommandsAndRecordsTheirErrors() throws Exception {
        // Puts a list into database 1, the database the pool uses without a database setting, so
        // that a GET on that key fails with a JedisDataException.
        try (Jedis plain = new Jedis(HOST, PORT)) {
            plain.select(1);
            plain.del("cart:list");
            plain.rpush("cart:list", "a");
        }
        CacheUtil.createPoolMappings("carts", builder());
        Request request = new Request(8L, "/checkout");
        InstrumentManager.setCurrentRequest(request);
        // The UnifiedJedis keeps one pool connection for its whole life: one connection is active
        // inside the block and none after close.
        try (UnifiedJedis jedis = CacheUtil.getUnifiedJedis("carts")) {
            assertEquals("OK", jedis.set("cart:8", "3 items"));
            assertEquals("3 items", jedis.get("cart:8"));
            // The failed get is still recorded as a call; the exception is kept as that call's
            // error, as index 3 shows below.
            assertThrows(JedisDataException.class, () -> jedis.get("cart:list"));
            assertEquals(1, CacheUtil.getPoolInfo("carts").getNumActive());
        }
        assertEquals(0, CacheUtil.getPoolInfo("carts").getNumActive());
        assertEquals(List.of("getConnection", "set", "get", "get"), request.getCalls().stream().map(RedisCall::getMethodName).toList());
        assertEquals(List.of("cart:8"), request.getCalls().get(1).getKeys());
        assertNull(request.getCalls().get(2).getError());
        assertInstanceOf(JedisDataException.class, request.getCalls().get(3).getError());
        assertEquals(1, request.getReturnedConnections().size());
    }

    @Test
    void poolInfosCountEachRoleOfTheProvider() throws Exception {
        // getPoolInfos keys the counters by role; only Primary appears until a replica pool is set
        // on the provider.
        CacheUtil.createPoolMappings("stock", builder().maxTotal(4));
        try (WrappedJedis held = (WrappedJedis) CacheUtil.getResource("stock")) {
            assertEquals(Set.of("Primary"), CacheUtil.getPoolInfos("stock").keySet());
            // A replica pool added to the live provider through a held connection shows up in
            // getPoolInfos at once, with zero active because it has lent no connection.
            held.getJedisPoolProvider().setReplicaJedisPool(new WrappedJedisPool(HOST,
                    JedisPoolFactory.createJedisPool(HOST, builder().build()), null, true));
            assertEquals(1, CacheUtil.getPoolInfos("stock").get("Primary").getNumActive());
            assertEquals(0, CacheUtil.getPoolInfos("stock").get("Replica").getNumActive());
        }
        assertEquals(1, CacheUtil.getPoolInfos("stock").get("Primary").getNumIdle());
        // An unknown pool name gives null, not an empty map.
        assertNull(CacheUtil.getPoolInfos("unknown"));
    }
}
