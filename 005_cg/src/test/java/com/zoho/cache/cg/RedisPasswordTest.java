/*
 * Tests that connections borrowed from 005_cg's named pool log in with the password held in the
 * redis-password system property. requirePassword makes the test Redis demand that password before
 * any test, and dropPassword lifts the demand afterwards. The second test changes the server's
 * password in the middle of the test, then checks that the refused borrow leaves no connection
 * counted as active.
 */
package com.zoho.cache.cg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisDataException;

/**
 * 005_cg's pools log in with the configured redis-password, here while the test Redis requires one.
 */
public class RedisPasswordTest {

    private static Jedis admin;

    @BeforeAll
    static void requirePassword() {
        admin = RedisConnectionPoolHandlerTest.redis(0);
        admin.configSet("requirepass", "pools_secret");
        System.setProperty("redis-password", "pools_secret");
    }

    @AfterAll
    static void dropPassword() {
        // An empty requirepass turns password checks off again, so later tests on the same Redis
        // can connect without one.
        admin.configSet("requirepass", "");
        admin.close();
    }

    @Test
    void connectionsLogInWithTheConfiguredPassword() throws Exception {
        Jedis connection = RedisConnectionPoolHandler.getRedisConnection("pools_password");
        assertEquals("PONG", connection.ping());
        RedisConnectionPoolHandler.returnRedis(connection);
    }

    @Test
    void aRefusedLoginGivesTheConnectionBack() throws Exception {
        RedisConnectionPoolHandler.returnRedis(RedisConnectionPoolHandler.getRedisConnection("pools_password"));
        // the pooled connection stays logged in; the AUTH sent on borrowing it is refused
        admin.configSet("requirepass", "rotated");
        try {
            assertThrows(JedisDataException.class, () -> RedisConnectionPoolHandler.getRedisConnection("pools_password"));
        } finally {
            // This runs in finally so that a failed assertion still puts back the password that
            // the other test and the pool expect.
            admin.configSet("requirepass", "pools_secret");
        }
        assertEquals(0, RedisConnectionPoolHandler.getPool("pools_password").getNumActive());
    }
}
