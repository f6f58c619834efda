package com.zoho.cache.cp;

import com.zoho.cache.cg.CacheUtil;

import redis.clients.jedis.ClientSetInfoConfig;
import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisClientConfig;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class JedisPoolFactory {
    /**
     * Credential handling matches JedisFactory: values are applied only when auth() is true.
     */
    public static JedisPool getJedisPool(JedisPoolBuilder jedisPoolBuilder) throws Exception {
        String[] redisCredential = CacheUtil.getRedisCredential("SAS_READ_WRITE");
        String user = null, password = null;
        if(jedisPoolBuilder.auth()) {
            user = redisCredential[0];
            password = redisCredential[1];
        }
        // A blocking socket timeout of 0 lets blocking commands wait with no read timeout,
        // separate from soTimeout.
        JedisClientConfig jedisClientConfig = DefaultJedisClientConfig.builder()
                .connectionTimeoutMillis(jedisPoolBuilder.connectionTimeout())
                .socketTimeoutMillis(jedisPoolBuilder.soTimeout())
                .blockingSocketTimeoutMillis(0)
                .user(user)
                .password(password)
                .database(jedisPoolBuilder.database())
                .clientName(jedisPoolBuilder.clientName())
                .ssl(jedisPoolBuilder.ssl())
                .sslSocketFactory(jedisPoolBuilder.sslSocketFactory())
                .sslParameters(jedisPoolBuilder.sslParameters())
                .clientSetInfoConfig(ClientSetInfoConfig.DISABLED)
                .build();
        // maxWaitMillis limits how long a borrow waits once maxTotal connections are out. maxIdle
        // caps how many returned connections stay open. Other settings keep JedisPoolConfig
        // defaults.
        JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
        jedisPoolConfig.setMaxTotal(jedisPoolBuilder.maxTotal());
        jedisPoolConfig.setMaxWaitMillis(jedisPoolBuilder.maxWaitMillis());
        jedisPoolConfig.setMaxIdle(jedisPoolBuilder.maxIdle());
        return new JedisPool(jedisPoolConfig, new HostAndPort(jedisPoolBuilder.host(), jedisPoolBuilder.port()), jedisClientConfig);
    }
}
