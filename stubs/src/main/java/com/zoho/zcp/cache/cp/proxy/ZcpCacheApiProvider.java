package com.zoho.zcp.cache.cp.proxy;

import com.zoho.conf.Configuration;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Stand-in for the platform's provider class (com.zoho.zcp.cache.cp.proxy.ZcpCacheApiProvider),
 * which CacheUtil loads by name. Its values are read from Configuration each time they are asked
 * for:
 * - zcp.redis.credential.ROLE.user and zcp.redis.credential.ROLE.password, the Redis user and
 *   password of a role (SAS_READ_WRITE, SAS_READ_ONLY);
 * - zcp.redis.category.shards, the category shards and their cluster IPs as
 *   "orders_1=127.0.0.1,users_1=127.0.0.2".
 */
public final class ZcpCacheApiProvider {

    private ZcpCacheApiProvider() {
    }

    public static Function<String, String[]> getRedisCredential() {
        return role -> new String[]{Configuration.getString("zcp.redis.credential." + role + ".user"),
                Configuration.getString("zcp.redis.credential." + role + ".password")};
    }

    public static Supplier<Map<String, String>> getCipForCategoryShard() {
        return () -> {
            Map<String, String> categoryShardVsCip = new HashMap<>();
            for (String entry : Configuration.getString("zcp.redis.category.shards", "").split(",")) {
                String[] shardAndCip = entry.split("=", 2);
                if (shardAndCip.length == 2) {
                    categoryShardVsCip.put(shardAndCip[0].trim(), shardAndCip[1].trim());
                }
            }
            return categoryShardVsCip;
        };
    }
}
