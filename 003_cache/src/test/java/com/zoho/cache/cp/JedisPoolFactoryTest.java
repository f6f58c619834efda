/*
 * Tests of JedisPoolFactory and JedisFactory against a real Redis. They cover which pools get a
 * circuit breaker, how connections pick their database, socket timeout and ACL user, and which
 * failures count toward opening a breaker. Credentials are set per role, read-write or read-only,
 * through system properties, and a MASTER_READ preference selects the read-only role. The breaker
 * tests use three kinds of failure: a data error from Redis, a listener that accepts but never
 * answers, and a port where nothing listens.
 */
package com.zoho.cache.cp;

import com.zoho.cache.cb.CircuitBreakerFactory;
import com.zoho.cache.core.JedisPoolProvider;
import com.zoho.cache.core.ReadOnlyPreference;
import com.zoho.zcp.cb.CircuitBreaker;
import com.zoho.zcp.cb.CircuitBreakerHandledException;
import com.zoho.zcp.cb.CircuitBreakerOpenException;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;

import static org.junit.jupiter.api.Assertions.*;

class JedisPoolFactoryTest {

    static final String HOST = System.getProperty("redis-server");
    static final int PORT = Integer.getInteger("redis-port");

    static JedisPoolBuilder.Builder builder() {
        return JedisPoolBuilder.builder().host(HOST).port(PORT);
    }

    @Test
    void readOnlyPoolsAndPoolsThatAskForOneGetABreaker() throws Exception {
        // A plain pool has no breaker; asking for one, or choosing MASTER_READ, gives the primary
        // pool a breaker.
        assertNull(JedisPoolFactory.getJedisPoolProvider("plain", builder().build()).getPrimaryJedisPool().getCircuitBreaker());
        assertNotNull(JedisPoolFactory.getJedisPoolProvider("guarded", builder().circuitBreaker(true).build()).getPrimaryJedisPool().getCircuitBreaker());
        JedisPoolProvider reader = JedisPoolFactory.getJedisPoolProvider("reader", builder().readOnlyPreference(ReadOnlyPreference.MASTER_READ).build());
        assertNotNull(reader.getPrimaryJedisPool().getCircuitBreaker());
        assertEquals(HOST, reader.getCip());
        try (Jedis jedis = reader.getPrimaryJedisPool().getResource()) {
            assertEquals("PONG", jedis.ping());
        }
    }

    @Test
    void connectionsHonourDatabaseTimeoutAndTheRolesCredentials() throws Exception {
        // Creates two ACL users with full rights so that CLIENT INFO can show which role's
        // credentials a connection used.
        try (Jedis admin = new Jedis(HOST, PORT)) {
            admin.aclSetUser("cache-writer", "on", ">writer-secret", "~*", "+@all");
            admin.aclSetUser("cache-reader", "on", ">reader-secret", "~*", "+@all");
        }
        // Credentials for each role; with auth(true) the factories log in as the matching user.
        System.setProperty("zcp.redis.credential.SAS_READ_WRITE.user", "cache-writer");
        System.setProperty("zcp.redis.credential.SAS_READ_WRITE.password", "writer-secret");
        System.setProperty("zcp.redis.credential.SAS_READ_ONLY.user", "cache-reader");
        System.setProperty("zcp.redis.credential.SAS_READ_ONLY.password", "reader-secret");

        try (JedisPool pool = JedisPoolFactory.createJedisPool(HOST, builder().auth(true).database(3).soTimeout(1500).build());
             Jedis jedis = pool.getResource()) {
            // CLIENT INFO shows the db and user: database 3 and the read-write user come from the
            // builder, and soTimeout becomes the socket timeout.
            assertTrue(jedis.clientInfo().matches("(?s).* db=3 .* user=cache-writer .*"), jedis.clientInfo());
            assertEquals(1500, jedis.getConnection().getSoTimeout());
        }
        try (JedisPool pool = JedisPoolFactory.createJedisPool(HOST, builder().auth(true).readOnlyPreference(ReadOnlyPreference.MASTER_READ).build());
             Jedis jedis = pool.getResource()) {
            // MASTER_READ switches to the read-only user, and with no database set the connection
            // lands on database 1.
            assertTrue(jedis.clientInfo().matches("(?s).* db=1 .* user=cache-reader .*"), jedis.clientInfo());
        }
        // JedisFactory builds single connections by the same rules, with timeout taking the place
        // of soTimeout.
        try (Jedis jedis = JedisFactory.getJedis(JedisBuilder.builder().host(HOST).port(PORT).auth(true).database(4).timeout(1200).build())) {
            assertTrue(jedis.clientInfo().matches("(?s).* db=4 .* user=cache-writer .*"), jedis.clientInfo());
            assertEquals(1200, jedis.getConnection().getSoTimeout());
        }
        try (Jedis jedis = JedisFactory.getJedis(JedisBuilder.builder().host(HOST).port(PORT).build())) {
            // Without auth, the connection stays on Redis's default user.
            assertTrue(jedis.clientInfo().matches("(?s).* user=default .*"), jedis.clientInfo());
        }
    }

    @Test
    void breakerOpensOnTheRedisErrorsItsFilterNamesAndNotOnOthers() throws Exception {
        // Twelve GETs on a list end in JedisDataException each time and none of them opens this
        // breaker, as the successful LLEN afterwards shows.
        CircuitBreaker wrongTypes = CircuitBreakerFactory.getCircuitBreaker("wrong-types");
        try (Jedis jedis = new Jedis(HOST, PORT)) {
            jedis.del("queue");
            jedis.rpush("queue", "a");
            for (int i = 0; i < 12; i++) {
                assertThrows(JedisDataException.class, () -> wrongTypes.get(() -> jedis.get("queue")));
            }
            assertEquals(1L, wrongTypes.get(() -> jedis.llen("queue")));
        }
        CircuitBreaker timeouts = CircuitBreakerFactory.getCircuitBreaker("timeouts");
        // A listener that never answers: every command on it ends in "Read timed out".
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName(HOST));
             JedisPool pool = JedisPoolFactory.createJedisPool(HOST, builder().port(silent.getLocalPort()).database(0).soTimeout(50).build())) {
            // Each ping borrows a fresh connection, so every call meets the silent listener and
            // its 50 ms read timeout.
            Supplier<String> ping = () -> {
                try (Jedis jedis = pool.getResource()) {
                    return jedis.ping();
                }
            };
            // Ten timeouts come back wrapped in CircuitBreakerHandledException with a
            // JedisConnectionException as cause; after that the breaker is open and refuses the
            // eleventh call.
            for (int i = 0; i < 10; i++) {
                CircuitBreakerHandledException handled = assertThrows(CircuitBreakerHandledException.class, () -> timeouts.get(ping));
                assertInstanceOf(JedisConnectionException.class, handled.getCause());
            }
            assertThrows(CircuitBreakerOpenException.class, () -> timeouts.get(ping));
        }
        // A port where nothing listens: each borrow is a refused connection until the breaker opens.
        int deadPort;
        // Binds a socket only to learn a free port, then closes it so that connecting to that port
        // is refused.
        try (ServerSocket closed = new ServerSocket(0, 50, InetAddress.getByName(HOST))) {
            deadPort = closed.getLocalPort();
        }
        WrappedJedisPool down = JedisPoolFactory.getJedisPoolProvider("down", builder().port(deadPort).circuitBreaker(true).build()).getPrimaryJedisPool();
        AtomicInteger attempts = new AtomicInteger();
        // Counts how often the supplier actually runs, to show that the open breaker stops the
        // eleventh borrow before it reaches the pool.
        Supplier<Jedis> borrow = () -> {
            attempts.incrementAndGet();
            return down.getResource();
        };
        for (int i = 0; i < 10; i++) {
            CircuitBreakerHandledException handled = assertThrows(CircuitBreakerHandledException.class, () -> down.getCircuitBreaker().get(borrow));
            assertInstanceOf(JedisConnectionException.class, handled.getCause());
        }
        assertThrows(CircuitBreakerOpenException.class, () -> down.getCircuitBreaker().get(borrow));
        // Ten attempts rather than eleven: the last call was refused without running the supplier.
        assertEquals(10, attempts.get());
    }
}
