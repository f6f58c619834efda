package com.zoho.cache.cg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * 001_com's pool registry tests, run against 006_cg's own RedisConnectionPoolHandler, which comes
 * first on this module's class path. Every connection, the pool-name reservation's included, logs
 * in as an ACL user that this test sets up.
 */
public class RedisConnectionPoolHandlerCopyTest extends RedisConnectionPoolHandlerTest {

    @BeforeAll
    static void addAclUser() {
        try (Jedis jedis = redis(0)) {
            jedis.aclSetUser("pools_user", "reset", "on", ">pools_secret", "~*", "&*", "+@all");
        }
        System.setProperty("redis-username", "pools_user");
        System.setProperty("redis-password", "pools_secret");
    }

    @AfterAll
    static void dropAclUser() {
        try (Jedis jedis = redis(0)) {
            jedis.aclDelUser("pools_user");
        }
    }

    @Test
    void connectionsLogInAsTheConfiguredUser() throws Exception {
        Jedis connection = RedisConnectionPoolHandler.getRedisConnection("pools_acl");
        assertEquals("pools_user", connection.aclWhoAmI());
        RedisConnectionPoolHandler.returnRedis(connection);
    }

    @Test
    void poolConfigSetsIdleSizeAndShardsCopyIt() throws Exception {
        RedisConnectionPoolHandler.initialize("pools_config", new RedisPoolConfig(0, 3, 1000, 1000, 1000, 1));
        assertEquals(1, RedisConnectionPoolHandler.getPool("pools_config").getMaxIdle());

        RedisConnectionPoolHandler.returnRedis(RedisConnectionPoolHandler.getRedisConnection("pools_config", 1));
        assertEquals(3, RedisConnectionPoolHandler.getPool("pools_config_1").getMaxTotal());
    }
}
