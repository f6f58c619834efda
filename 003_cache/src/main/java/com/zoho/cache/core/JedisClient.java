/*
 * Pairs a pooled Jedis connection with a mutable active flag, which callers clear to stop routing
 * commands to it; close releases the wrapped Jedis.
 */
package com.zoho.cache.core;

import redis.clients.jedis.Jedis;

public class JedisClient {
    
    private final Jedis jedis;
    private boolean isActive;

    public JedisClient(Jedis jedis, boolean isActive) {
        this.jedis = jedis;
        this.isActive = isActive;
    }

    public Jedis getJedis() {
        return jedis;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    public void close() {
        jedis.close();
    }
}
