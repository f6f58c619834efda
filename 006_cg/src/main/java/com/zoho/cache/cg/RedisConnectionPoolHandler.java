/*
 * Keeps a process-wide registry of Jedis connection pools keyed by pool name and hands out
 * connections from them. The initialize overloads fill a RedisPoolConfig and funnel into init.
 * init rejects a name already registered, reserves an unsharded name against its host in a shared
 * Redis hash, then builds the JedisPool and records it in parallel static maps. getRedisConnection
 * looks a pool up by name, optionally suffixed with a shard number, and creates it on the default
 * host if it is absent. Callers hand connections back through returnRedis.
 */
package com.zoho.cache.cg;

import com.zoho.conf.Configuration;
import com.zoho.creator.util.CoreUtils;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisConnectionPoolHandler {

    /**
     * Main registry; initJedisPool writes the other poolNameVS maps under the same key, shard
     * suffix included, at the same time as this one.
     */
    protected static Map<String, JedisPool> poolNameVSPool = new ConcurrentHashMap<>();

    protected static Map<String, String> poolNameVSIp = new ConcurrentHashMap<>();

    protected static Map<String, Integer> poolNameVSDBNo = new ConcurrentHashMap<>();

    protected static Map<String, Integer> poolNameVSMaxConnection = new ConcurrentHashMap<>();

    /**
     * Config each pool was built from; a lazily created shard pool reuses the entry stored under
     * its base name.
     */
    private static Map<String, RedisPoolConfig> poolNameVSPoolConfig = new ConcurrentHashMap<>();

    private static final Logger LOGGER = Logger.getLogger(RedisConnectionPoolHandler.class.getName());

    /**
     * Not final: when it is null or empty, getDefaultRedisIP reloads it through getRedisDetails.
     */
    private static String defaultIP = Configuration.getString("redis-server", "");
    private static final int PORT = Configuration.getInteger("redis-port", 6379);
    private static final String REDIS_USERNAME = Configuration.getString("redis-username");
    private static final boolean SSL_ENABLED = Configuration.getBoolean("redis-ssl");


    private static String defaultPoolName = "Default";
    private static final String DEFAULT_CATEGORY = "default";
    private static final int DEFAULT_DB_NAME = 0;

    private static int defaultMaxActiveConn = Configuration.getInteger("redis-defaultMaxActiveConnection", 8);

    private static int defaultMaxIdleConn = 8;

    private static int defaultReadTimeOut = 2000;

    private static int defaultConnectionTimeoutMillis = 2000;

    private static int defaultMaxWaitMillis = 2000;

    private static String mainDBIP = null;

    /**
     * Consecutive failed reservation lookups in checkPoolNameConflict. Once it reaches 5 the
     * lookup is skipped, and only a successful lookup resets it, so it then stays skipped for the
     * process.
     */
    private static AtomicInteger initPoolExceptionCount = new AtomicInteger();

    /**
     * Fallback when a caller passes a null config, or when a lazily created pool has no stored
     * config for its base name.
     */
    private static final RedisPoolConfig DEFAULT_POOL_CONFIG = new RedisPoolConfig(DEFAULT_DB_NAME, defaultMaxActiveConn, defaultReadTimeOut, defaultConnectionTimeoutMillis, defaultMaxWaitMillis, defaultMaxIdleConn);
    /**
     * Built once from defaultIP on first use and cached after that.
     */
    private static String jedisPoolMappingKey=null;

    /**
     * cip,poolName mapping will be stored to verify poolname duplication for different category/cip.
     */
    private static synchronized void init(String cip, String poolName, Integer shard, RedisPoolConfig poolConfig) throws Exception {
        // The shard is appended first, so the duplicate check and the reservation see the full
        // name; "Orders" with shard 3 becomes "Orders_3".
        poolName = getPoolName(poolName, shard);
        // Throws if the name is already registered, so each name can be initialized only once per
        // process.
        poolExist(poolName);
        // Only unsharded names are reserved in Redis; sharded pools come from getRedisConnection_
        // and skip the check.
        if (Objects.isNull(shard)) {
            checkPoolNameConflict(poolName, cip);
        }
        initJedisPool(cip, poolName, shard, poolConfig);
    }

    private static void initJedisPool(String cip, String poolName, Integer shard, RedisPoolConfig poolConfig) throws Exception {
        boolean reinitialization = poolNameVSPool.containsKey(poolName);
        // Each null field falls back on its own default below, so a partly filled config is
        // allowed.
        poolConfig = getDefaultIfNull(poolConfig, DEFAULT_POOL_CONFIG);
        int maxActiveConnections = getDefaultIfNull(poolConfig.getMaxActiveConn(), defaultMaxActiveConn);
        int readTimeOut = getDefaultIfNull(poolConfig.getReadTimeout(), defaultReadTimeOut);
        int connectionTimeoutMillis = getDefaultIfNull(poolConfig.getConnectionTimeoutMillis(), defaultConnectionTimeoutMillis);
        int maxWaitMillis = getDefaultIfNull(poolConfig.getMaxWaitMillis(), defaultMaxWaitMillis);
        JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
        jedisPoolConfig.setMaxTotal(maxActiveConnections);
        jedisPoolConfig.setMaxWaitMillis(maxWaitMillis);
        // Max idle is set only when given; otherwise JedisPoolConfig keeps its own default.
        if(Objects.nonNull(poolConfig.getMaxIdleConn())){
            jedisPoolConfig.setMaxIdle(poolConfig.getMaxIdleConn());
        }
        Integer dbName = poolConfig.getDbName();
        // An unset database number resolves through getDBName, which gives 0.
        if(dbName == null){
            dbName = getDBName(poolName);
        }
        // The password is read and decrypted again each time a pool is built.
        String redisPassword = Configuration.getString("redis-password");
        if (redisPassword != null) {
            redisPassword = CoreUtils.getInstance().getDecryptedPassword(redisPassword);
        }
        JedisPool pool = new JedisPool(jedisPoolConfig, cip, PORT, connectionTimeoutMillis, readTimeOut, REDIS_USERNAME, redisPassword, dbName, null, SSL_ENABLED, null, null, null);
        // All five maps are written one after another; the synchronized init is the only caller.
        poolNameVSPool.put(poolName, pool);
        poolNameVSIp.put(poolName, cip);
        poolNameVSDBNo.put(poolName, dbName);
        poolNameVSMaxConnection.put(poolName, maxActiveConnections);
        poolNameVSPoolConfig.put(poolName, poolConfig);

        if(reinitialization) {
            LOGGER.log(Level.INFO, "JedisPool: {0} has been re-initialized successfully.... ", new Object[]{ poolName });
        }else {
            LOGGER.log(Level.INFO, "JedisPool has been initialized successfully.... Cluster IP: {0}, Port: {1}, PoolName: {2}, DB No: {3}, Shard: {4}, TLS/SSL: false, Authentication: false", new Object[]{ cip,PORT, poolName, dbName, Objects.nonNull(shard) ? shard : "-" });
        }
    }

    private static void poolExist(String key) throws Exception {
        if (poolNameVSPool.containsKey(key)) {
            throw new Exception("Already intialized a redis connection pool with pool name :" + key + ". Please initialize with a new pool name.");
        }
    }



    /**
     * @param maxActiveConn - equal to maxTotal
     * @param readTimeOut - equal to socketTimeout
     */
    public static void initialize(String cip, String poolName, int maxActiveConn, int readTimeOut) throws Exception {
        // dbName, connection timeout, max wait and max idle stay null here, so initJedisPool
        // supplies database 0 and the 2000 ms defaults.
        RedisPoolConfig poolConfig = new RedisPoolConfig();
        poolConfig.setMaxActiveConn(maxActiveConn);
        poolConfig.setReadTimeout(readTimeOut);
        init(cip, poolName, null, poolConfig);
    }

    /**
     * Overloads without a host resolve the default host through getDefaultRedisIP before
     * delegating.
     */
    public static void initialize(String poolName, int maxActiveConn, int readTimeOut) throws Exception {
        initialize(getDefaultRedisIP(), poolName, maxActiveConn, readTimeOut);
    }

    public static void initialize(String cip, String poolName) throws Exception {
        initialize(cip, poolName, defaultMaxActiveConn, defaultReadTimeOut);
    }

    public static void initialize(String poolName) throws Exception {
        initialize(getDefaultRedisIP(), poolName);
    }

    /**
     * Creates the pool named "Default", the one the no-name getRedisConnection overloads borrow
     * from.
     */
    public static void initialize() throws Exception {
        initialize(defaultPoolName);
    }

    public static void initialize(int dbname) throws Exception {
        initialize(defaultPoolName, dbname);
    }

    public static void initialize(String poolName, int dbname) throws Exception {
        initialize(getDefaultRedisIP(), poolName, dbname);
    }

    public static void initialize(String cip, String poolName, int dbname) throws Exception {
        initialize(cip, poolName, defaultMaxActiveConn, defaultReadTimeOut, dbname);
    }

    public static void initialize(String poolName, int maxActiveConn, int readTimeOut, int dbname) throws Exception {
        initialize(getDefaultRedisIP(), poolName, maxActiveConn, readTimeOut, dbname);
    }

    public static void initialize(String cip, String poolName, int maxActiveConn, int readTimeOut, int dbname) throws Exception {
        // Unlike the overload with no database number, this one fixes the database, so getDBName
        // is not consulted.
        RedisPoolConfig poolConfig = new RedisPoolConfig();
        poolConfig.setDbName(dbname);
        poolConfig.setMaxActiveConn(maxActiveConn);
        poolConfig.setReadTimeout(readTimeOut);
        init(cip, poolName, null, poolConfig);
    }

    public static void initialize(String poolName, int maxActiveConn, int readTimeOut, int dbname, int connectionTimeoutMillis) throws Exception {
        initialize(getDefaultRedisIP(), poolName, maxActiveConn, readTimeOut, dbname, connectionTimeoutMillis);
    }

    public static void initialize(String cip, String poolName, int maxActiveConn, int readTimeOut, int dbname, int connectionTimeoutMillis) throws Exception {
        initialize(cip, poolName, maxActiveConn, readTimeOut, dbname, connectionTimeoutMillis, defaultMaxWaitMillis);
    }

    public static void initialize(String poolName, int maxActiveConn, int readTimeOut, int dbname, int connectionTimeoutMillis, int maxWaitMillis) throws Exception {
        initialize(getDefaultRedisIP(), poolName, maxActiveConn, readTimeOut, dbname, connectionTimeoutMillis, maxWaitMillis);
    }

    public static void initialize(String cip, String poolName, int maxActiveConn, int readTimeOut, int dbname, int connectionTimeoutMillis, int maxWaitMillis) throws Exception {
        RedisPoolConfig poolConfig = new RedisPoolConfig();
        poolConfig.setDbName(dbname);
        poolConfig.setMaxActiveConn(maxActiveConn);
        poolConfig.setReadTimeout(readTimeOut);
        poolConfig.setConnectionTimeoutMillis(connectionTimeoutMillis);
        poolConfig.setMaxWaitMillis(maxWaitMillis);
        init(cip, poolName, null, poolConfig);
    }

    /**
     * A null poolConfig is accepted and replaced by DEFAULT_POOL_CONFIG in initJedisPool.
     */
    public static void initialize(String cip, String poolName, RedisPoolConfig poolConfig) throws Exception {
        init(cip, poolName, null, poolConfig);
    }

    public static void initialize(String poolName, RedisPoolConfig poolConfig) throws Exception {
        initialize(getDefaultRedisIP(), poolName, poolConfig);
    }

    /**
     * validate poolname conflict. 
     */
    private static void checkPoolNameConflict(String poolName, String categoryOrCip) throws Exception {
        int count = initPoolExceptionCount.get();
        boolean poolNameConflict = false;
        String reserved = null;
        // Lookup failures are only counted; pool creation goes ahead without a reservation.
        if (count < 5) { // skip the redis lookup after repeated failures
            try {
                // A standalone connection with a 4000 ms timeout to the default host, not one
                // borrowed from a pool, closed by try-with-resources.
                try (Jedis jedis = new Jedis(getDefaultRedisIP(), PORT, 4000, SSL_ENABLED)) {
                    // Authentication is sent only when both a password and a username are
                    // configured.
                    if (Configuration.getString("redis-password") != null && Configuration.getString("redis-username") != null) {
                        String decryptedPassword = CoreUtils.getInstance().getDecryptedPassword(Configuration.getString("redis-password"));
                        jedis.auth(Configuration.getString("redis-username"), decryptedPassword);
                    }
                    reserved = jedis.hget(getJedisPoolMappingKey(), poolName);
                    if (Objects.isNull(reserved)) {
                        // hsetnx writes only if the field is still absent, so the re-read returns
                        // whichever process won a race for the name.
                        jedis.hsetnx(getJedisPoolMappingKey(), poolName, categoryOrCip);
                        reserved = jedis.hget(getJedisPoolMappingKey(), poolName);
                    }
                }
                // With name "Orders" reserved for host1, a request for host1 passes and clears the
                // failure count; a request for host2 is a conflict.
                if (categoryOrCip.equals(reserved)) {
                    //success, reset count.
                    initPoolExceptionCount.set(0);
                } else {
                    poolNameConflict = true;
                }
            } catch (Exception e) {
                // Connection or command errors are logged at FINE and counted, not rethrown.
                LOGGER.log(Level.FINE, "Exception occured while poolName (" + poolName + ") and cip/category (" + categoryOrCip + ") initialization. Error count : ("+initPoolExceptionCount.incrementAndGet()+") ", e);
            }
        } else {
            LOGGER.log(Level.FINE, "Poolname vs CIP/Category initialization skipped. Earlier exception occured while init count is : {0} poolName : {1} ", new Object[]{count, poolName});
        }
        // Thrown outside the try, so a genuine conflict is never swallowed by the catch above.
        if (poolNameConflict) {
            throw new Exception("Poolname (" + poolName + ") already reserved for cip/category (" + reserved + "). Can't reserve for cip/category (" + categoryOrCip + ") try with different poolname");
        }
    }


    private static <T> T getDefaultIfNull(T actualVal, T defaultVal){
        if(Objects.nonNull(actualVal)){
            return actualVal;
        }
        return defaultVal;
    }


    private static void getRedisDetails() throws Exception {
        try {
            String server = Configuration.getString("redis-server", "default");
            String port = Configuration.getString("redis-port", "default");
            // "default" marks a setting missing from Configuration, since it is passed as the
            // fallback value.
            if(("default".equals(server)) || ("default".equals(port))) {
                LOGGER.log(Level.SEVERE, "Redis server details are not configured. So Redis has been disabled. Server :"+server+",Port :"+port);
                throw new Exception("Redis server details are not configured.");
            }
            defaultIP = server;
        } catch (Exception ex) {
            // The exception is logged and not rethrown, so getDefaultRedisIP then returns
            // defaultIP unchanged.
            LOGGER.log(Level.SEVERE, "Exception while getting redis connection" + ex);
            LOGGER.log(Level.FINE, ex.getMessage(), ex);
        }
    }

    public static Jedis getRedisConnection() throws Exception {
        return getRedisConnection(defaultPoolName);
    }

    public static Jedis getRedisConnection(int dbName) throws Exception {
        // Borrows from the default pool, then switches the connection's database; selectDB closes
        // it if the switch fails.
        Jedis jedis = getRedisConnection(defaultPoolName);
        return selectDB(jedis, dbName, defaultPoolName);
    }

    private static Jedis getRedisConnection_(String pName, Integer shard) throws Exception {
        String poolName = getPoolName(pName, shard);
        // Lock-free fast path; the lock is taken only when the pool is missing.
        JedisPool pool = poolNameVSPool.get(poolName);
        if (pool == null) {
            synchronized (poolNameVSPool) {
                // Re-read under the lock so two threads racing for the same missing pool create it
                // only once.
                pool = poolNameVSPool.get(poolName);
                if (pool == null) {
                    LOGGER.log(Level.FINE, "JedisPool for PoolName ({0}) not yet initialized. shard ({1})", new Object[]{ poolName, shard });
                    String cip = getDefaultRedisIP();
                    // Config comes from the unsharded base name, so every shard of "Orders" is
                    // built like "Orders", or from the defaults if "Orders" has none.
                    RedisPoolConfig poolConfig = getRedisPoolConfig(getPoolName(pName, null));
                    // init receives pName rather than poolName because init appends the shard
                    // suffix itself.
                    init(cip, pName, shard, poolConfig);
                    pool = poolNameVSPool.get(poolName);
                    LOGGER.log(Level.FINE, "JedisPool for PoolName ({0}) got intialized and returning connection. shard ({1})", new Object[]{ poolName, shard });
                }
            }
        }
        // Borrowing may wait up to the pool's max wait when all connections are in use.
        return pool.getResource();
    }

    private static String getPoolName(String pName, Integer shard) throws Exception {
        StringBuilder sb = new StringBuilder(pName);
        if (Objects.nonNull(shard)) {
            sb.append("_").append(String.valueOf(shard));
        }
        return sb.toString();
    }

    /**
     * Never returns null; an unknown name yields the shared default config.
     */
    private static RedisPoolConfig getRedisPoolConfig(String poolName) {
        RedisPoolConfig poolConfig = poolNameVSPoolConfig.get(poolName);
        if (Objects.isNull(poolConfig)) {
            return DEFAULT_POOL_CONFIG;
        }
        return poolConfig;
    }

    private static String getDefaultRedisIP() throws Exception {
        // An empty string counts as unset and triggers a reload from Configuration.
        if (Objects.isNull(defaultIP) || defaultIP.equals("")) {
            getRedisDetails();
        }
        return defaultIP;
    }

    private static Jedis selectDB(Jedis jedis, int dbName, String pName) throws Exception {
        try {
            // Changes the database on this connection only; the pool's configured database is
            // untouched.
            jedis.select(dbName);
        } catch (Exception e) {
            // The connection goes back before rethrowing, so a failed select does not leak it.
            returnRedis(jedis);
            throw e;
        }
        return jedis;
    }

    public static Jedis getRedisConnection(int dbName, String pName) throws Exception {
        Jedis jedis = getRedisConnection(pName);
        return selectDB(jedis, dbName, pName);
    }

    /**
     * Closing a pooled connection returns it to its pool; a null argument is ignored, and errors
     * are logged rather than thrown.
     */
    public static void returnRedis(Jedis jedis) {
        try {
            if (jedis != null) {
                jedis.close();
            }

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception returning redis connection" + ex);
            LOGGER.log(Level.FINE, ex.getMessage(), ex);
        }
    }

    @Deprecated
    public static void returnRedis(Jedis jedis, String pName) {
        returnRedis(jedis);
    }

    /**
     * Plain lookup with no lazy creation: returns null for an unknown name, and sharded pools must
     * be asked for by their suffixed name.
     */
    public static JedisPool getPool(String poolName) {
        return poolNameVSPool.get(poolName);
    }

    private static Jedis instrumentJedis(Jedis jedis, String ip, String poolName) {
        // Wraps a borrowed connection together with its host and pool name.
        WrappedJedis wrappedJedis = new WrappedJedis(ip);
        wrappedJedis.setWrappedJedis(jedis, ip);
        wrappedJedis.setPoolName(poolName);
        return wrappedJedis;

    }

    public static Jedis getRedisConnection(String poolName) throws Exception {
        return getRedisConnection(poolName, null);
    }

    /**
     * Unlike getPool, a missing pool is created here on the default host.
     */
    public static Jedis getRedisConnection(String pName, Integer shard) throws Exception {
        return getRedisConnection_(pName, shard);
    }

    @Deprecated
    public static Jedis getRedisConnection(String pName, Integer shard, int dbName) throws Exception {
        Jedis jedis = getRedisConnection(pName, shard);
        // The connection is closed before rethrowing if the database switch fails.
        return selectDB(jedis, dbName, getPoolName(pName, shard));
    }

    private static int getDBName(String poolName) throws Exception {
        // The name is ignored; every pool without an explicit database number uses 0.
        return DEFAULT_DB_NAME;
    }


    public static String getDefaultCategory() {
        return DEFAULT_CATEGORY;
    }


    /**
     * Default redis IP prefixed with "_", used as the suffix of the pool mapping key.
     */
    private static String getMainDBIP() throws Exception {
        if (mainDBIP == null) {
            // With default host "host1" this yields "_host1".
            mainDBIP = "_" + getDefaultRedisIP();
        }
        return mainDBIP;
    }


    /**
     * Key of the redis hash holding poolname vs cip/category mappings,
     * suffixed with the default redis IP.
     */
    private static String getJedisPoolMappingKey() throws Exception {
        if (jedisPoolMappingKey == null) {
            // With default host "host1" the hash is "jedispoolmapping_host1", so each host keeps
            // its own reservations.
            jedisPoolMappingKey = "jedispoolmapping" + getMainDBIP();
        }
        return jedisPoolMappingKey;
    }

}
