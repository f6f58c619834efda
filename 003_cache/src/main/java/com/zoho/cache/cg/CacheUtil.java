/*
 * Keeps a static registry of named Redis pools, with each name's host, database number and
 * connection limit, and hands out wrapped Jedis clients built from them. createPoolMappings and
 * removePoolMappings replace or drop a name's JedisPoolProvider and close the old one's pools,
 * while getResource and getUnifiedJedis read the same maps, so a name must be registered first. A
 * single scheduler thread runs monitorReplicaJedisPool every 60 seconds. For each read-only
 * provider it asks the primary for cluster info, picks a replica host, builds or swaps the replica
 * pool and marks it active or inactive by replication lag. Credentials and the category-shard map
 * come from a provider class loaded by reflection on first use.
 */
package com.zoho.cache.cg;

import com.zoho.cache.cb.CircuitBreakerFactory;
import com.zoho.cache.core.JedisPoolProvider;
import com.zoho.cache.cp.JedisPoolBuilder;
import com.zoho.cache.cp.JedisPoolFactory;
import com.zoho.cache.cp.JedisPoolInfo;
import com.zoho.cache.cp.ReplicaPoolConfig;
import com.zoho.cache.cp.WrappedJedis;
import com.zoho.cache.cp.WrappedJedisPool;
import com.zoho.cache.cp.WrappedUnifiedJedis;
import com.zoho.cache.util.JSONParser;
import com.zoho.cache.util.ModuleCommand;
import com.zoho.conf.Configuration;
import com.zoho.zcp.cb.CircuitBreaker;
import com.zoho.zcp.cb.CircuitBreakerConfig;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.BuilderFactory;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.UnifiedJedis;
import redis.clients.jedis.util.Pool;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

public class CacheUtil {

    /**
     * Filled in createPoolMappings and cleared in removePoolMappings; getResource unboxes this
     * value, so it must be present for any name that is used.
     */
    static Map<String, Integer> poolNameVSDBNo = new ConcurrentHashMap<>();
    static Map<String, String> poolNameVSIp = new ConcurrentHashMap<>();
    /**
     * Maps a cluster IP to the category prefix of its shard key, filled once by
     * loadRedisCIPAndCategory.
     */
    static Map<String, String> redisIpVsCategory = new ConcurrentHashMap<>();
    /**
     * Cleared per name in removePoolMappings so trace entries do not outlive their pool.
     */
    static Map<String, Map<Jedis, RedisTraceInfo>> poolNameVSRedisTrace = new ConcurrentHashMap<>();
    static Map<String, Integer> poolNameVSMaxConnection = new ConcurrentHashMap<>();
    /**
     * Current provider per pool name. Monitoring tasks compare against it to find out whether a
     * provider was replaced or removed while they ran.
     */
    private static Map<String, JedisPoolProvider> poolNameVSPoolProvider = new ConcurrentHashMap<>();
    /**
     * Only triggers each monitoring run; the per-pool work runs on monitoringExecutor.
     */
    private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * One thread, so the monitoring tasks for different pools run one after another inside the
     * 45-second limit of a run.
     */
    private static ExecutorService monitoringExecutor = Executors.newFixedThreadPool(1);
    public static final String COULD_NOT_GET_A_RESOURCE_FROM_THE_POOL = "Could not get a resource from the pool";
    public static final String TIMEOUT_WAITING_FOR_IDLE_OBJECT = "Timeout waiting for idle object";
    public static final String SAS_READ_WRITE = "SAS_READ_WRITE";
    public static final String SAS_READ_ONLY = "SAS_READ_ONLY";
    private static final String ZCP_CACHE_API_PROVIDER_CLASS = String.join(".", "com", "zoho", "zcp", "cache", "cp", "proxy", "ZcpCacheApiProvider");
    /**
     * Set once under the class lock by getZcpCacheApiProvider and reused by both reflective
     * lookups.
     */
    private static Class<?> zcpCacheApiProvider = null;

    private static final String GET_REDIS_CREDENTIAL = "getRedisCredential";
    private static Function<String, String[]> redisCredentialFunction = null;
    private static final String GET_CIP_FOR_CATEGORY_SHARD = "getCipForCategoryShard";
    private static Supplier<Map<String, String>> categoryShardVsCIPSupplier = null;

    private static final Object REDIS_CREDENTIAL_FUNCTION_LOCK = new Object();
    private static final Object CATEGORYSHARDVSCIP_SUPPLIER_LOCK = new Object();
    private static final Logger LOGGER = Logger.getLogger(CacheUtil.class.getName());

    static {
        // First run comes one minute after class load, then every minute; scheduleAtFixedRate
        // never overlaps runs of the same task, so a slow run delays the next one.
        scheduler.scheduleAtFixedRate(CacheUtil::monitorReplicaJedisPool, 60, 60, TimeUnit.SECONDS);
    }

    /**
     * Double-checked lazy load. If Class.forName throws, the field stays null, so the next caller
     * tries again.
     */
    private static Class<?> getZcpCacheApiProvider() throws Exception {
        if (isNull(zcpCacheApiProvider)) {
            synchronized (CacheUtil.class) {
                if (isNull(zcpCacheApiProvider)) {
                    zcpCacheApiProvider = Class.forName(ZCP_CACHE_API_PROVIDER_CLASS);
                    LOGGER.log(Level.INFO, "ZcpCacheApiProvider class loaded successfully");
                }
            }
        }
        return zcpCacheApiProvider;
    }

    /**
     * On first use, calls the provider class's static getRedisCredential method; invoke(null)
     * works only because that method is static. The returned function is cached and then applied
     * to the role on every call.
     */
    public static String[] getRedisCredential(String role) throws Exception {
        if (isNull(redisCredentialFunction)) {
            synchronized (REDIS_CREDENTIAL_FUNCTION_LOCK) {
                if (isNull(redisCredentialFunction)) {
                    redisCredentialFunction = (Function<String, String[]>) getZcpCacheApiProvider().getDeclaredMethod(GET_REDIS_CREDENTIAL).invoke(null);
                    LOGGER.log(Level.INFO, "Redis credential function loaded successfully");
                }
            }
        }
        return redisCredentialFunction.apply(role);
    }

    /**
     * Same lazy pattern as getRedisCredential. The supplier is cached, but get() is called each
     * time, so callers receive whatever map it produces now.
     */
    private static Map<String, String> getCategoryShardVsCIP() throws Exception {
        if (isNull(categoryShardVsCIPSupplier)) {
            synchronized (CATEGORYSHARDVSCIP_SUPPLIER_LOCK) {
                if (isNull(categoryShardVsCIPSupplier)) {
                    categoryShardVsCIPSupplier = (Supplier<Map<String, String>>) getZcpCacheApiProvider().getDeclaredMethod(GET_CIP_FOR_CATEGORY_SHARD).invoke(null);
                    LOGGER.log(Level.INFO, "Category shard vs CIP supplier loaded successfully");
                }
            }
        }
        return categoryShardVsCIPSupplier.get();
    }

    static void loadRedisCIPAndCategory() throws Exception {
        if (redisIpVsCategory.isEmpty()) {
            synchronized (redisIpVsCategory) {
                if (redisIpVsCategory.isEmpty()) {
                    Map<String, String> categoryShardVsCIP = getCategoryShardVsCIP();
                    for (Map.Entry<String, String> entry : categoryShardVsCIP.entrySet()) {
                        redisIpVsCategory.put(entry.getValue(), entry.getKey().split("_")[0]);
                    }
                }
            }
        }
    }

    private static void monitorReplicaJedisPool() {

        // Built on the scheduler thread. Providers that are not read-only get no task and are
        // never monitored.
        List<Callable<Void>> tasks = new ArrayList<>();
        // Shared by the tasks of one run, so pools on the same CIP fetch cluster info once.
        // computeIfAbsent stores nothing when getClusterInfo returns null, so a failed fetch is
        // tried again by the next pool on that CIP.
        Map<String, Map<String, Object>> cipVsClusterInfoMap = new ConcurrentHashMap<>();
        poolNameVSPoolProvider.forEach((poolName, jedisPoolProvider) -> {
            if (jedisPoolProvider.isReadOnly()) {
                tasks.add(() -> {
                            String cip = jedisPoolProvider.getCip();
                            ReplicaPoolConfig replicaPoolConfig = jedisPoolProvider.getJedisPoolBuilder().replicaPoolConfig();
                            // A null replica config does not skip the pool; only a config with the
                            // replica turned off does.
                            if (nonNull(replicaPoolConfig) && !replicaPoolConfig.isReplicaEnabled()) {
                                LOGGER.log(Level.FINE, "Replica jedis pool is disabled for poolName: {0}", new Object[]{poolName});
                                return null;
                            }
                            Map<String, Object> clusterInfo = cipVsClusterInfoMap.computeIfAbsent(cip, k -> getClusterInfo(cip, jedisPoolProvider));
                            // Returns null for null cluster info, which the check below then
                            // treats as a skip.
                            String replicaHost = getReplicaHost(cip, clusterInfo);
                            if (Objects.isNull(clusterInfo) || clusterInfo.isEmpty() || Objects.isNull(replicaHost) || replicaHost.isEmpty()) {
                                LOGGER.log(Level.FINE,
                                        "Since the cluster-info ({0}) or replicaHost ({1}) is null or empty for poolName: {2}," +
                                                " hence the monitoring is skipped.", new Object[]{clusterInfo, replicaHost, poolName});
                            } else {
                                if (isNull(jedisPoolProvider.getReplicaJedisPool())) {
                                    initReplicaJedisPool(poolName, replicaHost, jedisPoolProvider);
                                } else {
                                    WrappedJedisPool currentReplicaJedisPool = jedisPoolProvider.getReplicaJedisPool();
                                    String currentReplicaHost = currentReplicaJedisPool.getHost();
                                    // Same host: keep the pool and only re-evaluate its health.
                                    if (currentReplicaHost.equals(replicaHost)) {
                                        LOGGER.log(Level.FINE,
                                                "Replica host unchanged for poolName: {0}, cip: {1}, replicaHost: {2}",
                                                new Object[]{poolName, cip, currentReplicaHost});
                                        monitorNodeHealth(cip, currentReplicaHost, currentReplicaJedisPool, replicaPoolConfig);
                                    } else {
                                        LOGGER.log(Level.INFO, "Replica host changed for poolName: {0}, cip: {1}, oldHost: {2}, newHost: {3}",
                                                new Object[]{poolName, cip, currentReplicaHost, replicaHost});
                                        // The new pool is set before the old one is closed, so the
                                        // provider does not point at a closed pool while hosts are
                                        // being switched. If the new pool could not be made, the
                                        // provider keeps the old one, which stays open.
                                        initReplicaJedisPool(poolName, replicaHost, jedisPoolProvider);
                                        if (jedisPoolProvider.getReplicaJedisPool() != currentReplicaJedisPool) {
                                            closeOldReplicaJedisPool(cip, currentReplicaHost, currentReplicaJedisPool);
                                        }
                                    }
                                }
                            }
                            return null;
                        }
                );
            }
        });

        try {
            // Tasks still running after 45 seconds are cancelled, which keeps each run within the
            // 60-second period. Exceptions from tasks stay in the returned futures, which are not
            // read, so one failing pool does not stop the others.
            monitoringExecutor.invokeAll(tasks, 45, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LOGGER.log(Level.WARNING, "Error while monitoring replica jedis pool, Ex: ", e);
        }
    }

    /**
     * Does nothing unless the circuit breaker is enabled for the replica. The active flag changes
     * only on a transition: active and unhealthy becomes inactive, and inactive and healthy
     * becomes active.
     */
    private static void monitorNodeHealth(String cip, String currentReplicaHost, WrappedJedisPool currentReplicaJedisPool,
                                          ReplicaPoolConfig replicaPoolConfig) {
        if (replicaPoolConfig.isCircuitBreakerEnabled()) {
            boolean isReplicaHealthy = isReplicaHealthy(cip, currentReplicaHost, currentReplicaJedisPool.getPool(),
                    replicaPoolConfig);
            if (currentReplicaJedisPool.isActive() && !isReplicaHealthy) {
                currentReplicaJedisPool.setActive(false);
            } else if (!currentReplicaJedisPool.isActive() && isReplicaHealthy) {
                currentReplicaJedisPool.setActive(true);
            }
        }
    }

    private static boolean isReplicaHealthy(String cip, String replicaHost, Pool<Jedis> replicaPool, ReplicaPoolConfig replicaPoolConfig) {
        // -1 turns the lag check off; the replica counts as healthy without being contacted.
        if (replicaPoolConfig.getMaxReplicaLagSeconds() == -1) {
            return true;
        }
        // Any failure here, such as getting a connection, the command or parsing the reply, counts
        // as unhealthy through the catch below.
        try (Jedis jedis = replicaPool.getResource()) {
            String lastHeartBeat = BuilderFactory.STRING.build(jedis.sendCommand(ModuleCommand.CLUSTERINFO_GET,
                    "props", "fos", "synctime"));
            // The reply is parsed as epoch seconds and compared with now; abs counts a future
            // value as lag too. With a limit of 30 and now at 1000, a reply of 965 gives a lag of
            // 35 (unhealthy), and 975 gives 25 (healthy).
            long lagSeconds = Math.abs(Instant.now().getEpochSecond() - Long.parseLong(lastHeartBeat));
            // A lag equal to the limit already counts as unhealthy.
            if (lagSeconds >= replicaPoolConfig.getMaxReplicaLagSeconds()) {
                LOGGER.log(Level.FINE, "Replica jedis pool is unhealthy for cip: {0}, replicaHost: {1}, lagSeconds: {2}",
                        new Object[]{cip, replicaHost, lagSeconds});
                return false;
            } else {
                LOGGER.log(Level.FINE, "Replica jedis pool is healthy for cip: {0}, replicaHost: {1}, lagSeconds: {2}",
                        new Object[]{cip, replicaHost, lagSeconds});
                return true;
            }
        } catch (Throwable e) {
            LOGGER.log(Level.FINE, "Error while monitoring replica jedis pool for cip: " + cip + ", replicaHost: " + replicaHost + ", Ex: ", e);
            return false;
        }
    }

    /**
     * Close errors are logged and swallowed, so a host swap or a provider cleanup carries on.
     */
    private static void closeOldReplicaJedisPool(String cip, String currentReplicaHost, WrappedJedisPool currentReplicaJedisPool) {
        try {
            currentReplicaJedisPool.getPool().close();
            LOGGER.log(Level.INFO, "Closed old replica jedis pool for cip: {0}, replicaHost: {1}",
                    new Object[]{cip, currentReplicaHost});
        } catch (Throwable e) {
            LOGGER.log(Level.WARNING, "Error while closing old replica jedis pool for cip: " + cip + ", replicaHost: " + currentReplicaHost + ". " +
                    "This is harmless. Ex: ", e);
        }
    }

    /**
     * Errors from building the pool are logged, not thrown, so the provider's replica pool stays
     * as it was. The caller in monitorReplicaJedisPool detects this by comparing references.
     */
    private static void initReplicaJedisPool(String poolName, String replicaHost, JedisPoolProvider jedisPoolProvider) {
        try {
            WrappedJedisPool replicaJedisPool = initializeReplicaJedisPool(poolName, replicaHost, jedisPoolProvider);
            jedisPoolProvider.setReplicaJedisPool(replicaJedisPool);
            // A provider replaced or removed meanwhile has had its pools closed; so is this one.
            if (poolNameVSPoolProvider.get(poolName) != jedisPoolProvider) {
                closeOldReplicaJedisPool(jedisPoolProvider.getCip(), replicaHost, replicaJedisPool);
                return;
            }
            LOGGER.log(Level.INFO, "Initialized replica jedis pool for poolName : {0}, cip: {1}, replicaHost: {2}",
                    new Object[]{poolName, jedisPoolProvider.getCip(), replicaHost});
        } catch (Throwable e) {
            LOGGER.log(Level.WARNING, "Error while creating replica jedis pool for cip: " + jedisPoolProvider.getCip() + ", Ex: ", e);
        }
    }

    private static WrappedJedisPool initializeReplicaJedisPool(String poolName, String replicaHost, JedisPoolProvider jedisPoolProvider) throws Exception {
        JedisPoolBuilder jedisPoolBuilder = jedisPoolProvider.getJedisPoolBuilder();
        ReplicaPoolConfig replicaPoolConfig = jedisPoolBuilder.replicaPoolConfig();
        JedisPool replicaPool = JedisPoolFactory.createJedisPool(replicaHost, jedisPoolBuilder);
        if (replicaPoolConfig.isCircuitBreakerEnabled()) {
            String circuitBreakerName = poolName + "_" + replicaHost;
            CircuitBreakerConfig circuitBreakerConfig = jedisPoolBuilder.circuitBreakerConfig();
            CircuitBreaker circuitBreaker = isNull(circuitBreakerConfig) ? CircuitBreakerFactory.getCircuitBreaker(circuitBreakerName) :
                    CircuitBreakerFactory.getCircuitBreaker(circuitBreakerName, circuitBreakerConfig);
            return new WrappedJedisPool(replicaHost, replicaPool, circuitBreaker, isReplicaHealthy(jedisPoolProvider.getCip(), replicaHost, replicaPool, replicaPoolConfig));
        }
        return new WrappedJedisPool(replicaHost, replicaPool, null, true);
    }

    /**
     * Asks the primary, not the replica, for the full cluster info as JSON. Any failure, whether
     * borrowing, the command or parsing, yields null, which the monitoring task treats as a skip
     * for this run.
     */
    private static Map<String, Object> getClusterInfo(String cip, JedisPoolProvider jedisPoolProvider) {
        try (Jedis jedis = jedisPoolProvider.getPrimaryJedisPool().getResource()) {
            String clusterInfoStr = BuilderFactory.STRING.build(jedis.sendCommand(ModuleCommand.CLUSTERINFO_GETALL));
            return JSONParser.parseJsonToMap(clusterInfoStr);
        } catch (Throwable e) {
            LOGGER.log(Level.FINE, "Error while fetching / parsing cluster info for cip: " + cip + ", Ex: ", e);
            return null;
        }
    }

    /**
     * Looks up this CIP's entry, then its chain map, and prefers secslave over slave. For example
     * {cip:{chain:{secslave:"", slave:"h2"}}} gives h2. Returns null when a level is missing, or
     * when both host entries are absent.
     */
    private static String getReplicaHost(String cip, Map<String, Object> clusterInfo) {
        // cluster info is null when it could not be fetched or parsed
        Map<String, Object> clusterInfoMap = isNull(clusterInfo) ? null : (Map<String, Object>) clusterInfo.get(cip);
        String replicaHost = null;
        if (nonNull(clusterInfoMap)) {
            Map<String, String> chainInfoMap = (Map<String, String>) clusterInfoMap.get("chain");
            if (nonNull(chainInfoMap)) {
                replicaHost = chainInfoMap.get("secslave");
                if (isNull(replicaHost) || replicaHost.isEmpty())
                    replicaHost = chainInfoMap.get("slave");
            }
        }
        return replicaHost;
    }

    /**
     * The builder is built before anything changes, so a build failure leaves the old mapping in
     * place. The new provider is published before the old one is closed, so readers of the map get
     * the new provider from then on. A monitoring task still holding the old provider then sees
     * the mismatch in initReplicaJedisPool.
     */
    static void createPoolMappings(String poolName, JedisPoolBuilder.Builder builder) throws Exception {
        JedisPoolBuilder jedisPoolBuilder = builder.build();
        JedisPoolProvider oldPoolProvider = poolNameVSPoolProvider.get(poolName);
        poolNameVSPoolProvider.put(poolName, JedisPoolFactory.getJedisPoolProvider(poolName, jedisPoolBuilder));
        safeCloseJedisPoolProvider(oldPoolProvider);
        // This host is what getResource and getUnifiedJedis pass on as the CIP.
        poolNameVSIp.put(poolName, jedisPoolBuilder.host());
        poolNameVSDBNo.put(poolName, jedisPoolBuilder.database());
        poolNameVSMaxConnection.put(poolName, jedisPoolBuilder.maxTotal());
    }

    /**
     * The provider is removed before it is closed, so a monitoring task that builds a replica pool
     * for it afterwards finds it missing and closes that pool.
     */
    static void removePoolMappings(String poolName) {
        JedisPoolProvider oldPoolProvider = poolNameVSPoolProvider.get(poolName);
        poolNameVSPoolProvider.remove(poolName);
        safeCloseJedisPoolProvider(oldPoolProvider);
        poolNameVSIp.remove(poolName);
        poolNameVSDBNo.remove(poolName);
        poolNameVSMaxConnection.remove(poolName);
        poolNameVSRedisTrace.remove(poolName);
    }

    /**
     * Both closes depend on the config flag zcp.sas.cache.jedispool.safeclose, which defaults to
     * true; when it is false, old pools are left open. Primary and replica are closed in separate
     * try blocks, so a failure on one still lets the other close. A null provider does nothing.
     */
    static void safeCloseJedisPoolProvider(JedisPoolProvider poolProvider) {

        boolean safeClose = Configuration.getBoolean("zcp.sas.cache.jedispool.safeclose", true);

        try {
            if (nonNull(poolProvider) && safeClose) {
                poolProvider.getPrimaryJedisPool().getPool().close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error closing primary jedis pool , Ex: ", e);
        }
        try {
            if (nonNull(poolProvider) && nonNull(poolProvider.getReplicaJedisPool()) && safeClose) {
                poolProvider.getReplicaJedisPool().getPool().close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error closing replica jedis pool: , Ex: ", e);
        }
    }

    /**
     * Counts come from the primary pool only; an unknown name gives null.
     */
    static JedisPoolInfo getPoolInfo(String poolName) {
        JedisPoolProvider jedisPoolProvider = poolNameVSPoolProvider.get(poolName);
        if (isNull(jedisPoolProvider)) {
            return null;
        }
        WrappedJedisPool wrappedJedisPool = jedisPoolProvider.getPrimaryJedisPool();
        JedisPool jedisPool = (JedisPool) wrappedJedisPool.getPool();
        return new JedisPoolInfo(jedisPool.getNumActive(), jedisPool.getNumWaiters(), jedisPool.getNumIdle());
    }

    /**
     * Returns a Primary entry and, once a replica pool exists, a Replica entry; an unknown name
     * gives null rather than an empty map.
     */
    static Map<String, JedisPoolInfo> getPoolInfos(String poolName) {
        JedisPoolProvider jedisPoolProvider = poolNameVSPoolProvider.get(poolName);
        if (isNull(jedisPoolProvider)) {
            return null;
        }
        Map<String, JedisPoolInfo> roleVsJedisPoolInfo = new HashMap<>();
        addJedisPoolInfo(roleVsJedisPoolInfo, jedisPoolProvider.getPrimaryJedisPool(), "Primary");
        addJedisPoolInfo(roleVsJedisPoolInfo, jedisPoolProvider.getReplicaJedisPool(), "Replica");
        return roleVsJedisPoolInfo;
    }

    private static void addJedisPoolInfo(Map<String, JedisPoolInfo> roleVsJedisPoolInfo, WrappedJedisPool wrappedJedisPool, String role) {
        if (isNull(wrappedJedisPool)) {
            return;
        }
        JedisPool jedisPool = (JedisPool) wrappedJedisPool.getPool();
        if (isNull(jedisPool)) {
            return;
        }
        roleVsJedisPoolInfo.put(role, new JedisPoolInfo(jedisPool.getNumActive(), jedisPool.getNumWaiters(), jedisPool.getNumIdle()));
    }

    /**
     * The name must be registered: for an unknown name, unboxing the database number throws
     * NullPointerException before any client is made.
     */
    static Jedis getResource(String poolName) {
        JedisPoolProvider jedisPoolProvider = poolNameVSPoolProvider.get(poolName);
        String cip = poolNameVSIp.get(poolName);
        int dbNo = poolNameVSDBNo.get(poolName);
        return new WrappedJedis(jedisPoolProvider, cip, poolName, dbNo);
    }

    /**
     * Same lookups and precondition as getResource, but returns the UnifiedJedis wrapper.
     */
    static UnifiedJedis getUnifiedJedis(String poolName) {
        JedisPoolProvider jedisPoolProvider = poolNameVSPoolProvider.get(poolName);
        String cip = poolNameVSIp.get(poolName);
        int dbNo = poolNameVSDBNo.get(poolName);
        return new WrappedUnifiedJedis(jedisPoolProvider, cip, poolName, dbNo);
    }
}
