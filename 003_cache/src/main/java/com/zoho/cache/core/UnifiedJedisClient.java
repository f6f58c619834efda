/*
 * Extends the client wrapper with a UnifiedJedis built on the same connection as the wrapped
 * Jedis, so both views share one socket.
 */
package com.zoho.cache.core;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.UnifiedJedis;

public class UnifiedJedisClient extends JedisClient {
    
    private final UnifiedJedis unifiedJedis;

    public UnifiedJedisClient(Jedis jedis, boolean isActive) {
        super(jedis, isActive);
        this.unifiedJedis = new UnifiedJedis(super.getJedis().getConnection());
    }

    public UnifiedJedis getUnifiedJedis() {
        return unifiedJedis;
    }
}
