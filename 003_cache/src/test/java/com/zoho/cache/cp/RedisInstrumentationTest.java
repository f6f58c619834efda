/*
 * Each test builds a JedisPoolProvider by hand, made of a silent primary with its own breaker and
 * an optional replica pool on the real Redis. The wrappers are taken directly as WrappedJedis,
 * without going through CacheUtil. Replica data sits in database 2 and is seeded once in
 * BeforeAll, so getting "Pune" back shows the replica served the call. The silent socket is shared
 * by every test and closed in AfterAll.
 */
package com.zoho.cache.cp;

import com.zoho.cache.core.JedisPoolProvider;
import com.zoho.zcp.cb.CircuitBreakerConfig;
import com.zoho.zcp.cb.CircuitBreakerOpenException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.jedis.exceptions.JedisException;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The failover paths of RedisInstrumentation.execute, through WrappedJedis. A primary that never
 * answers stands for a failing one: each command on it ends in "Read timed out".
 */
class RedisInstrumentationTest {

    static final String HOST = System.getProperty("redis-server");
    static final int PORT = Integer.getInteger("redis-port");
    static ServerSocket silent;

    @BeforeAll
    static void listen() throws IOException {
        // The 50-connection backlog lets clients connect even though accept is never called;
        // nothing reads from these connections, so the first read on each times out.
        silent = new ServerSocket(0, 50, InetAddress.getByName(HOST));
        try (Jedis replica = new Jedis(HOST, PORT)) {
            replica.select(2);
            replica.set("city", "Pune");
        }
    }

    @AfterAll
    static void stop() throws IOException {
        silent.close();
    }

    /**
     * The 100 ms socket timeout keeps each failing call on the silent primary short.
     */
    static JedisPoolBuilder.Builder builder(int port, int database) {
        return JedisPoolBuilder.builder().host(HOST).port(port).database(database).soTimeout(100);
    }

    /**
     * A silent primary behind a breaker that opens at a 30 % failure rate, and a replica pool
     * (none for a port of 0).
     */
    static JedisPoolProvider provider(String poolName, int replicaPort, int replicaDatabase) throws Exception {
        // The 600 s delay keeps a breaker open for the rest of the test once it has opened.
        JedisPoolProvider provider = JedisPoolFactory.getJedisPoolProvider(poolName, builder(silent.getLocalPort(), 0).circuitBreaker(true)
                .circuitBreakerConfig(new CircuitBreakerConfig().withFailureRateThreshold(30, 2, Duration.ofSeconds(600)).withDelay(Duration.ofSeconds(600)))
                .build());
        if (replicaPort != 0) {
            provider.setReplicaJedisPool(new WrappedJedisPool(HOST, JedisPoolFactory.createJedisPool(HOST, builder(replicaPort, replicaDatabase).build()), null, true));
        }
        return provider;
    }

    @Test
    void aFailingPrimaryOrAnOpenBreakerFallsOverToTheReplica() throws Exception {
        JedisPoolProvider provider = provider("failover", PORT, 2);
        // three primary connections taken while the breaker is closed: three successful calls
        WrappedJedis first = new WrappedJedis(provider, HOST, "failover", 0);
        WrappedJedis second = new WrappedJedis(provider, HOST, "failover", 0);
        WrappedJedis held = new WrappedJedis(provider, HOST, "failover", 0);

        // This get times out on the primary and is answered by the replica. The primary client is
        // then marked inactive, and the second get on the same wrapper is also answered.
        assertEquals("Pune", first.get("city"));
        assertFalse(first.getPrimaryClient().isActive());
        assertEquals("Pune", first.get("city"));
        // the second failure in five calls opens the breaker
        assertEquals("Pune", second.get("city"));

        // The breaker is open by now, so held's get is answered by the replica while its primary
        // client stays marked active.
        assertEquals("Pune", held.get("city"));
        assertTrue(held.getPrimaryClient().isActive());

        // A wrapper made after the breaker opened has no primary client at all, and it works
        // through the replica alone.
        WrappedJedis late = new WrappedJedis(provider, HOST, "failover", 0);
        assertNull(late.getPrimaryClient());
        assertEquals("Pune", late.get("city"));
        for (WrappedJedis jedis : new WrappedJedis[]{first, second, held, late}) {
            jedis.close();
        }
        // Closing every wrapper returns all of their replica connections to the replica pool.
        assertEquals(0, provider.getReplicaJedisPool().getPool().getNumActive());
    }

    @Test
    void withoutAReplicaTheRedisErrorIsThrownAndThenNoClientIsLeft() throws Exception {
        // A replica port of 0 means the provider gets no replica pool.
        WrappedJedis jedis = new WrappedJedis(provider("alone", 0, 0), HOST, "alone", 0);
        JedisConnectionException failure = assertThrows(JedisConnectionException.class, () -> jedis.get("city"));
        assertTrue(failure.getMessage().contains("Read timed out"), failure.getMessage());
        // After the timeout the wrapper has no usable client left, so with no replica the next
        // command fails with the no-available-clients message.
        JedisException none = assertThrows(JedisException.class, () -> jedis.get("city"));
        assertEquals("No available clients for clusterIp : " + HOST, none.getMessage());
        jedis.close();
    }

    @Test
    void aReplicaPoolMarkedInactiveIsNotFallenOverTo() throws Exception {
        JedisPoolProvider provider = provider("unhealthy", PORT, 2);
        // An inactive replica pool is not used: the primary's error is thrown and no replica
        // client is created.
        provider.getReplicaJedisPool().setActive(false);
        WrappedJedis jedis = new WrappedJedis(provider, HOST, "unhealthy", 0);
        assertThrows(JedisConnectionException.class, () -> jedis.get("city"));
        assertNull(jedis.getReplicaClient());
        jedis.close();
    }

    @Test
    void aFailingReplicaIsAddedToThePrimaryError() throws Exception {
        // The replica points at the same silent port, so both fail, and the replica's exception is
        // attached as suppressed to the primary's.
        WrappedJedis jedis = new WrappedJedis(provider("both-down", silent.getLocalPort(), 0), HOST, "both-down", 0);
        JedisConnectionException failure = assertThrows(JedisConnectionException.class, () -> jedis.get("city"));
        assertEquals(1, failure.getSuppressed().length);
        assertInstanceOf(JedisConnectionException.class, failure.getSuppressed()[0]);
        jedis.close();
    }

    @Test
    void anOpenBreakerWithoutAReplicaRefusesTheConnection() throws Exception {
        JedisPoolProvider provider = provider("refused", 0, 0);
        // one connection taken and one failure: the breaker opens
        try (WrappedJedis jedis = new WrappedJedis(provider, HOST, "refused", 0)) {
            assertThrows(JedisConnectionException.class, () -> jedis.get("city"));
        }
        // With the breaker open and no replica to fall over to, the WrappedJedis constructor
        // itself throws CircuitBreakerOpenException.
        assertThrows(CircuitBreakerOpenException.class, () -> new WrappedJedis(provider, HOST, "refused", 0));
    }

    @Test
    void errorsTheBreakerDoesNotHandlePassThroughWithoutFailover() throws Exception {
        // A real primary on database 1 with a breaker, and a replica on database 2.
        JedisPoolProvider provider = JedisPoolFactory.getJedisPoolProvider("typed", builder(PORT, 1).circuitBreaker(true).build());
        provider.setReplicaJedisPool(new WrappedJedisPool(HOST, JedisPoolFactory.createJedisPool(HOST, builder(PORT, 2).build()), null, true));
        try (WrappedJedis jedis = new WrappedJedis(provider, HOST, "typed", 1)) {
            // Writes a list through the primary's own Jedis so that the wrapped get meets a type
            // error.
            jedis.getPrimaryClient().getJedis().rpush("queue", "a");
            // A JedisDataException passes straight through: the primary stays active and no
            // replica client is initialised.
            assertThrows(JedisDataException.class, () -> jedis.get("queue"));
            assertTrue(jedis.getPrimaryClient().isActive());
            assertFalse(jedis.isReplicaClientInitialized());
        }
    }
}
