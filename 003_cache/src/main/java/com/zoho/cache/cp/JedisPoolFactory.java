/*
 * Turns pool settings into a live Jedis pool and wraps it for use by the cache layer.
 * getJedisPoolProvider builds the pool against the configured host, attaches a circuit breaker
 * when one is enabled or the pool is read-only, and hands the wrapped pool, marked active, to a
 * new provider as its primary. createJedisPool is the shared step that picks credentials,
 * assembles the client configuration and sets the pool limits.
 */
package com.zoho.cache.cp;

import com.zoho.cache.cb.CircuitBreakerFactory;
import com.zoho.cache.cg.CacheUtil;
import com.zoho.cache.core.JedisPoolProvider;
import com.zoho.zcp.cb.CircuitBreaker;
import com.zoho.zcp.cb.CircuitBreakerConfig;

import java.util.Objects;

import redis.clients.jedis.ClientSetInfoConfig;
import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisClientConfig;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class JedisPoolFactory {

    public static JedisPoolProvider getJedisPoolProvider(String poolName, final JedisPoolBuilder jedisPoolBuilder) throws Exception {
        
        JedisPool jedisPool = createJedisPool(jedisPoolBuilder.host(), jedisPoolBuilder);
    
        CircuitBreaker circuitBreaker = null;
        // Read-only pools always get a breaker, even with circuitBreakerEnabled false. Its name
        // joins pool name and host, e.g. pool "orders" on host "redis-a" gives "orders_redis-a".
        if (jedisPoolBuilder.isCircuitBreakerEnabled() || jedisPoolBuilder.isReadOnly()) {
            String circuitBreakerName = poolName + "_" + jedisPoolBuilder.host();
            CircuitBreakerConfig circuitBreakerConfig = jedisPoolBuilder.circuitBreakerConfig();
            // Without a supplied config the breaker is looked up by name alone.
            circuitBreaker = Objects.isNull(circuitBreakerConfig) ? CircuitBreakerFactory.getCircuitBreaker(circuitBreakerName) : CircuitBreakerFactory.getCircuitBreaker(circuitBreakerName, circuitBreakerConfig);
        }

        // Starts active; no replica pool is set here, so it stays null on the returned provider.
        WrappedJedisPool wrappedJedisPool = new WrappedJedisPool(jedisPoolBuilder.host(), jedisPool, circuitBreaker, true);

        return new JedisPoolProvider(wrappedJedisPool, jedisPoolBuilder);
    }

    /**
     * Takes the host separately from the builder, so the same settings can open a pool against a
     * different host.
     */
    public static JedisPool createJedisPool(String host, JedisPoolBuilder jedisPoolBuilder) throws Exception {

        // Read-only settings use the read-only credential set, all others the read-write one.
        String credentialType = jedisPoolBuilder.isReadOnly() ? CacheUtil.SAS_READ_ONLY : CacheUtil.SAS_READ_WRITE;

        // Credentials are fetched even when auth is off; element 0 is the user and element 1 the
        // password.
        String[] redisCredential = CacheUtil.getRedisCredential(credentialType);

        String user = null;
        String password = null;

        if (jedisPoolBuilder.auth()) {
            user = redisCredential[0];
            password = redisCredential[1];
        }

        // With auth off, user and password stay null so none are sent; client-info reporting on
        // connect is turned off.
        JedisClientConfig jedisClientConfig = DefaultJedisClientConfig.builder()
                                                                      .connectionTimeoutMillis(jedisPoolBuilder.connectionTimeout())
                                                                      .socketTimeoutMillis(jedisPoolBuilder.soTimeout())
                                                                      .blockingSocketTimeoutMillis(jedisPoolBuilder.blockingSocketTimeoutMillis())
                                                                      .user(user)
                                                                      .password(password)
                                                                      .database(jedisPoolBuilder.database())
                                                                      .clientName(jedisPoolBuilder.clientName())
                                                                      .ssl(jedisPoolBuilder.ssl())
                                                                      .sslSocketFactory(jedisPoolBuilder.sslSocketFactory())
                                                                      .sslParameters(jedisPoolBuilder.sslParameters())
                                                                      .clientSetInfoConfig(ClientSetInfoConfig.DISABLED)
                                                                      .build();

        JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
        jedisPoolConfig.setMaxTotal(jedisPoolBuilder.maxTotal());
        jedisPoolConfig.setMaxWaitMillis(jedisPoolBuilder.maxWaitMillis());
        jedisPoolConfig.setMaxIdle(jedisPoolBuilder.maxIdle());
        
        return new JedisPool(jedisPoolConfig, new HostAndPort(host, jedisPoolBuilder.port()), jedisClientConfig);
    }
}
