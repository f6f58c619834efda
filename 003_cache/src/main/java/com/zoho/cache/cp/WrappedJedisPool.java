/*
 * Bundles a Jedis pool with its host, an optional circuit breaker and a mutable active flag.
 * RedisInstrumentation borrows connections from it, using the breaker when non-null, and skips a
 * replica pool whose flag is false.
 */
package com.zoho.cache.cp;

import com.zoho.zcp.cb.CircuitBreaker;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.util.Pool;

public class WrappedJedisPool {
    
    private final String host;

    private final Pool<Jedis> pool;

    /**
     * Null when the factory was asked for neither a breaker nor read-only mode.
     */
    private final CircuitBreaker circuitBreaker;
    
    private boolean isActive;

    public WrappedJedisPool(String host, Pool<Jedis> pool, CircuitBreaker circuitBreaker, boolean isActive) {
        this.host = host;
        this.pool = pool;
        this.circuitBreaker = circuitBreaker;
        this.isActive = isActive;
    }

    public String getHost() {
        return host;
    }

    public CircuitBreaker getCircuitBreaker() {
        return circuitBreaker;
    }

    public Pool<Jedis> getPool() {
        return pool;
    }

    public Jedis getResource() {
        return pool.getResource();
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }
}
