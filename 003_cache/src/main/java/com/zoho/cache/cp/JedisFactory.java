/*
 * Builds a fresh Jedis client from JedisBuilder settings, taking credentials from CacheUtil's
 * read-write entry only when the builder asks for auth.
 */
package com.zoho.cache.cp;

import com.zoho.cache.cg.CacheUtil;

import redis.clients.jedis.ClientSetInfoConfig;
import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisClientConfig;

public class JedisFactory {
    public static Jedis getJedis(JedisBuilder jedisBuilder) throws Exception {
        // Credentials are fetched even when auth is off; index 0 is the user and index 1 the
        // password.
        String[] redisCredential = CacheUtil.getRedisCredential(CacheUtil.SAS_READ_WRITE);
        String user = null, password = null;
        if(jedisBuilder.auth()) {
            user = redisCredential[0];
            password = redisCredential[1];
        }
        // Null user and password mean no AUTH is sent. One timeout serves both connect and socket
        // reads, and client-set-info is disabled so no CLIENT SETINFO is sent on connect.
        JedisClientConfig jedisClientConfig = DefaultJedisClientConfig.builder()
                .user(user)
                .password(password)
                .database(jedisBuilder.database())
                .connectionTimeoutMillis(jedisBuilder.timeout())
                .socketTimeoutMillis(jedisBuilder.timeout())
                .ssl(jedisBuilder.ssl())
                .sslSocketFactory(jedisBuilder.sslSocketFactory())
                .sslParameters(jedisBuilder.sslParameters())
                .clientSetInfoConfig(ClientSetInfoConfig.DISABLED)
                .build();
        return new Jedis(jedisBuilder.host(), jedisBuilder.port(), jedisClientConfig);
    }
}
