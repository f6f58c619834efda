package com.zoho.cache.cg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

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
        admin.configSet("requirepass", "");
        admin.close();
    }

    @Test
    void connectionsLogInWithTheConfiguredPassword() throws Exception {
        Jedis connection = RedisConnectionPoolHandler.getRedisConnection("pools_password");
        assertEquals("PONG", connection.ping());
        RedisConnectionPoolHandler.returnRedis(connection);
    }
}
