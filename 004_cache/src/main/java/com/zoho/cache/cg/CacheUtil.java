package com.zoho.cache.cg;

import com.zoho.cache.cp.JedisPoolBuilder;
import com.zoho.cache.cp.JedisPoolFactory;
import com.zoho.cache.cp.JedisPoolInfo;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class CacheUtil {

    /**
     * These maps are keyed by pool name and are filled and cleared together by createPoolMappings
     * and removePoolMappings.
     */
    static Map<String,Integer> poolNameVSDBNo = new ConcurrentHashMap<>();
    static Map<String,String> poolNameVSIp = new ConcurrentHashMap<>();
    static Map<String,String> redisIpVsCategory = new ConcurrentHashMap<>();
    static Map<String, Map<Jedis, RedisTraceInfo>> poolNameVSRedisTrace = new ConcurrentHashMap<>();
    static Map<String,Integer> poolNameVSMaxConnection = new ConcurrentHashMap<>();

    private static Map<String, JedisPool> poolNameVSPool = new ConcurrentHashMap<>();

    public static final String COULD_NOT_GET_A_RESOURCE_FROM_THE_POOL = "Could not get a resource from the pool";
    public static final String TIMEOUT_WAITING_FOR_IDLE_OBJECT = "Timeout waiting for idle object";

    public static final String SAS_READ_WRITE = "SAS_READ_WRITE";
    public static final String SAS_READ_ONLY = "SAS_READ_ONLY";

    /**
     * Loaded by name at runtime, so this class needs no compile-time link to the provider; a
     * missing provider only fails on first use.
     */
    private static final String ZCP_CACHE_API_PROVIDER_CLASS = String.join(".", "com", "zoho", "zcp", "cache", "cp", "proxy", "ZcpCacheApiProvider");
    private static Class<?> zcpCacheApiProvider = null;

    private static final String GET_REDIS_CREDENTIAL = "getRedisCredential";
    private static Function<String, String[]> redisCredentialFunction = null;

    private static final String GET_CIP_FOR_CATEGORY_SHARD = "getCipForCategoryShard";
    private static Supplier<Map<String, String>> categoryShardVsCIPSupplier = null;

    private static final Object REDIS_CREDENTIAL_FUNCTION_LOCK = new Object();
    private static final Object CATEGORYSHARDVSCIP_SUPPLIER_LOCK = new Object();

    private static final Logger LOGGER = Logger.getLogger(CacheUtil.class.getName());

    // The provider class is loaded reflectively, once, on first use
    private static Class<?> getZcpCacheApiProvider() throws Exception {
        if (Objects.isNull(zcpCacheApiProvider)) {
            synchronized (CacheUtil.class) {
                if (Objects.isNull(zcpCacheApiProvider)) {
                    zcpCacheApiProvider = Class.forName(ZCP_CACHE_API_PROVIDER_CLASS);
                    LOGGER.log(Level.INFO, "ZcpCacheApiProvider class loaded successfully");
                }
            }
        }
        return zcpCacheApiProvider;
    }

    public static String[] getRedisCredential(String role) throws Exception {
        if (Objects.isNull(redisCredentialFunction)) {
            synchronized (REDIS_CREDENTIAL_FUNCTION_LOCK) {
                if (Objects.isNull(redisCredentialFunction)) {
                    // The provider's static no-argument method returns the function itself. It is
                    // fetched once, and every later call reuses it for any role.
                    redisCredentialFunction = (Function<String, String[]>) getZcpCacheApiProvider().getDeclaredMethod(GET_REDIS_CREDENTIAL).invoke(null);
                    LOGGER.log(Level.INFO, "Redis credential function loaded successfully");
                }
            }
        }
        return redisCredentialFunction.apply(role);
    }

    private static Map<String, String> getCategoryShardVsCIP() throws Exception {
        if (Objects.isNull(categoryShardVsCIPSupplier)) {
            synchronized (CATEGORYSHARDVSCIP_SUPPLIER_LOCK) {
                if (Objects.isNull(categoryShardVsCIPSupplier)) {
                    // Only the supplier is cached. get() runs on every call, so each call reads
                    // the current shard-to-CIP map.
                    categoryShardVsCIPSupplier = (Supplier<Map<String, String>>) getZcpCacheApiProvider().getDeclaredMethod(GET_CIP_FOR_CATEGORY_SHARD).invoke(null);
                    LOGGER.log(Level.INFO, "Category shard vs CIP supplier loaded successfully");
                }
            }
        }
        return categoryShardVsCIPSupplier.get();
    }
    
    // Maps each CIP to the category, i.e. the part of the shard key before the first '_'
    static void loadRedisCIPAndCategory() throws Exception {
        // The map is filled only while it is empty. Once filled, later shard changes are not
        // picked up. An empty supplier result leaves it empty, so the next call asks again.
        if (redisIpVsCategory.isEmpty()) {
            synchronized (redisIpVsCategory) {
                if (redisIpVsCategory.isEmpty()) {
                    Map<String, String> categoryShardVsCIP = getCategoryShardVsCIP();
                    for (Map.Entry<String, String> entry : categoryShardVsCIP.entrySet()) {
                        // A key with no '_' maps to the whole key. If two shards share a CIP, the
                        // one iterated last wins.
                        redisIpVsCategory.put(entry.getValue(), entry.getKey().split("_")[0]);
                    }
                }
            }
        }
    }

    static void createPoolMappings(String poolName, JedisPoolBuilder.Builder builder) throws Exception {
        // The builder is built once, so the pool and the recorded host, database and maxTotal all
        // come from the same settings.
        JedisPoolBuilder jedisPoolBuilder = builder.build();
        // A pool already held under this name is replaced here, not closed.
        poolNameVSPool.put(poolName, JedisPoolFactory.getJedisPool(jedisPoolBuilder));
        poolNameVSIp.put(poolName, jedisPoolBuilder.host());
        poolNameVSDBNo.put(poolName, jedisPoolBuilder.database());
        poolNameVSMaxConnection.put(poolName, jedisPoolBuilder.maxTotal());
    }

    static void removePoolMappings(String poolName) {
        poolNameVSPool.remove(poolName);
        poolNameVSIp.remove(poolName);
        poolNameVSDBNo.remove(poolName);
        poolNameVSMaxConnection.remove(poolName);
        poolNameVSRedisTrace.remove(poolName);
    }

    static JedisPoolInfo getPoolInfo(String poolName) {
        JedisPool jedisPool = poolNameVSPool.get(poolName);
        if (Objects.isNull(jedisPool)) {
            return null;
        }
        // Returns null for an unknown name. The three counts are read one after another, not as
        // one snapshot.
        return new JedisPoolInfo(jedisPool.getNumActive(), jedisPool.getNumWaiters(), jedisPool.getNumIdle());
    }
    
    static Jedis getResource(String poolName) {
        JedisPool jedisPool = poolNameVSPool.get(poolName);
        // The caller owns the returned connection and must close it to give it back to the pool.
        return jedisPool.getResource();
    }
}
