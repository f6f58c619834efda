/*
 * Exercises the static pool registry against a live Redis. It covers pools made by initialize or
 * on first connection, the hash in database 0 that reserves each base pool name for a host, and
 * handing connections back to their pool. Each test uses pool names of its own, and the host and
 * port come from system properties.
 */
package com.zoho.cache.cg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * The named pool registry against the Redis given by -Dredis-server/-Dredis-port. 005_cg and 006_cg
 * run these same tests (through 001_com's test jar) against their own copy of the class.
 */
public class RedisConnectionPoolHandlerTest {

    static final String HOST = System.getProperty("redis-server");
    /**
     * Integer.getInteger returns null when redis-port is unset, so the unboxing here fails while
     * the class initializes.
     */
    static final int PORT = Integer.getInteger("redis-port");
    /**
     * Field names in this hash are pool names, and the values are the hosts that reserved them.
     */
    static final String MAPPING_KEY = "jedispoolmapping_" + HOST;

    /** A plain connection to the test Redis, outside the registry. */
    static Jedis redis(int db) {
        Jedis jedis = new Jedis(HOST, PORT);
        jedis.select(db);
        return jedis;
    }

    /**
     * The clientInfo line holds " db=N " for the database the pooled connection selected. The
     * try-with-resources hands the connection back.
     */
    static String clientInfo(JedisPool pool) {
        try (Jedis jedis = pool.getResource()) {
            return jedis.clientInfo();
        }
    }

    @Test
    void initializeOverloadsSetServerDatabaseAndSizeOnce() throws Exception {
        // Of these arguments, the assertions pin down the maximum of 3 connections and database 2.
        RedisConnectionPoolHandler.initialize(HOST, "pools_full", 3, 1000, 2, 1000, 1000);
        JedisPool pool = RedisConnectionPoolHandler.getPool("pools_full");
        assertEquals(3, pool.getMaxTotal());
        assertTrue(clientInfo(pool).contains(" db=2 "));

        RedisConnectionPoolHandler.initialize("pools_db", 4);
        assertTrue(clientInfo(RedisConnectionPoolHandler.getPool("pools_db")).contains(" db=4 "));
        RedisConnectionPoolHandler.initialize("pools_default");
        assertTrue(clientInfo(RedisConnectionPoolHandler.getPool("pools_default")).contains(" db=0 "));
        try (Jedis jedis = redis(0)) {
            assertEquals(HOST, jedis.hget(MAPPING_KEY, "pools_full"));
        }

        // A second initialize of an existing name throws and keeps the first pool, still sized 3.
        assertThrows(Exception.class, () -> RedisConnectionPoolHandler.initialize(HOST, "pools_full"));
        assertEquals(3, RedisConnectionPoolHandler.getPool("pools_full").getMaxTotal());
    }

    @Test
    void nameReservedForAnotherCipIsRefused() throws Exception {
        try (Jedis jedis = redis(0)) {
            // Reserving the name for another host beforehand makes initialize refuse it without
            // creating a pool.
            jedis.hset(MAPPING_KEY, "pools_taken", "10.0.0.9");
        }
        assertThrows(Exception.class, () -> RedisConnectionPoolHandler.initialize("pools_taken"));
        assertNull(RedisConnectionPoolHandler.getPool("pools_taken"));
    }

    @Test
    void poolsAreMadeOnFirstUseAndShardsGetTheirOwn() throws Exception {
        RedisConnectionPoolHandler.returnRedis(RedisConnectionPoolHandler.getRedisConnection("pools_lazy"));
        assertNotNull(RedisConnectionPoolHandler.getPool("pools_lazy"));

        // Shard 2 gets a pool named pools_lazy_2, but only the base name is recorded in the
        // mapping hash.
        RedisConnectionPoolHandler.returnRedis(RedisConnectionPoolHandler.getRedisConnection("pools_lazy", 2));
        assertNotNull(RedisConnectionPoolHandler.getPool("pools_lazy_2"));
        try (Jedis jedis = redis(0)) {
            assertEquals(HOST, jedis.hget(MAPPING_KEY, "pools_lazy"));
            assertNull(jedis.hget(MAPPING_KEY, "pools_lazy_2"));
        }
    }

    @Test
    void connectionWithDatabaseSelectsItAndReturnRedisGivesItBack() throws Exception {
        try (Jedis jedis = redis(5)) {
            // Deleting the key first means the read below proves this connection wrote it.
            jedis.del("pools_pen");
        }
        Jedis connection = RedisConnectionPoolHandler.getRedisConnection(5, "pools_select");
        JedisPool pool = RedisConnectionPoolHandler.getPool("pools_select");
        // The connection stays checked out until returnRedis, which turns it into the pool's one
        // idle connection.
        assertEquals(1, pool.getNumActive());
        connection.set("pools_pen", "blue");
        try (Jedis jedis = redis(5)) {
            assertEquals("blue", jedis.get("pools_pen"));
        }
        RedisConnectionPoolHandler.returnRedis(connection);
        assertEquals(0, pool.getNumActive());
        assertEquals(1, pool.getNumIdle());

        // a database Redis does not have: the connection goes back before the error reaches the caller
        assertThrows(Exception.class, () -> RedisConnectionPoolHandler.getRedisConnection(99, "pools_select"));
        assertEquals(0, pool.getNumActive());
    }
}
