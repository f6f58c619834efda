/*
 * Creates Jedis connection pools keyed by pool name, optionally suffixed with a shard number, and
 * lends connections from them. The public initialize overloads fill in defaults and all end in the
 * synchronized init. init rejects a name already registered, reserves unsharded names in a Redis
 * hash named after the default server, then builds the pool and records its address, database and
 * size. getRedisConnection borrows from the named pool, creating a missing pool on first use with
 * default settings. It then authenticates and optionally selects a database. Callers hand
 * connections back through returnRedis.
 */
package com.zoho.cache.cg;

import com.zoho.conf.Configuration;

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
	 * This is the pool registry. The next three maps record the server address, database number
	 * and connection limit that init was given for the same pool name.
	 */
	protected static Map<String, JedisPool> poolNameVSPool = new ConcurrentHashMap<>();
	protected static Map<String, String> poolNameVSIp = new ConcurrentHashMap<>();
	protected static Map<String, Integer> poolNameVSDBNo = new ConcurrentHashMap<>();
	protected static Map<String, Integer> poolNameVSMaxConnection = new ConcurrentHashMap<>();
	private static final Logger LOGGER = Logger.getLogger(RedisConnectionPoolHandler.class.getName());
	/**
	 * Holds the configured server or the empty default. While it has no value, getDefaultRedisIP
	 * re-reads configuration through getRedisDetails.
	 */
	private static String defaultIP = Configuration.getString("redis-server", "");
	private static final int PORT = Configuration.getInteger("redis-port", 6379);
	/**
	 * Passed to every pool, and also used for the explicit AUTH in getRedisConnection. A null
	 * value skips that AUTH.
	 */
	private static final String REDIS_PASS = Configuration.getString("redis-password");
	private static String defaultPoolName = "Default";
	private static final int DEFAULT_DB_NAME = 0;
	private static int defaultMaxActiveConn = Configuration.getInteger("redis-defaultMaxActiveConnection", 15);
	private static int defaultReadTimeOut = 2000;
	private static int defaultConnectionTimeoutMillis = 2000;
	private static int defaultMaxWaitMillis = 2000;

	private static String mainDBIP = null;
	/**
	 * Counts failed reservation attempts in checkPoolNameConflict. At 5 or more the reservation is
	 * skipped, and a successful match resets the count to 0.
	 */
	private static AtomicInteger initPoolExceptionCount = new AtomicInteger();

	/**
	 * Settings for pools created lazily in getRedisConnection_. getRedisPoolConfig returns this
	 * same object for every pool name.
	 */
	private static final RedisPoolConfig DEFAULT_POOL_CONFIG = new RedisPoolConfig(DEFAULT_DB_NAME,
	defaultMaxActiveConn, defaultReadTimeOut, defaultConnectionTimeoutMillis, defaultMaxWaitMillis);

	private static String jedisPoolMappingKey = null;

	/**
	 * Duplicates are rejected before anything is created, and only unsharded pools go through the
	 * shared name reservation. A null database falls back to getDBName. Because the method is
	 * synchronized on the class, two threads cannot both pass poolExist for the same name.
	 */
	private static synchronized void init(String cip, int port, String poolName, int maxActiveConnections, int readTimeOut, Integer dbName, int connectionTimeoutMillis, int maxWaitMillis, Integer shard) throws Exception {
		poolName=getPoolName(poolName,shard);
		poolExist(poolName);
		if (Objects.isNull(shard)) {
			checkPoolNameConflict(poolName,cip);
		}
		JedisPoolConfig jedisConfig = new JedisPoolConfig();
		jedisConfig.setMaxTotal(maxActiveConnections);
		jedisConfig.setMaxWaitMillis(maxWaitMillis);
		dbName = Objects.isNull(dbName) ? getDBName(poolName) : dbName;
		JedisPool pool = new JedisPool(jedisConfig, cip, port, connectionTimeoutMillis, readTimeOut, REDIS_PASS, dbName, null, false, null, null, null);
		poolNameVSPool.put(poolName, pool);
		poolNameVSIp.put(poolName, cip);
		poolNameVSDBNo.put(poolName, dbName);
		poolNameVSMaxConnection.put(poolName, maxActiveConnections);
		LOGGER.log(Level.FINE, "JedisPool has been initialized successfully.... Cluster IP: {0}, PoolName: {1}, Shard: {2} DB No: {3}", new Object[] { cip, poolName, shard, dbName });
	}

	private static void poolExist(String key) throws Exception {
		if (poolNameVSPool.containsKey(key)) {
			throw new Exception("Already intialized a redis connection pool with pool name :" + key + ". Please initialize with a new pool name.");
		}
	}

	/**
	 * Each overload fills in whatever it omits: the default server, the pool name, the connection
	 * limit (15 unless configured), the timeouts or the wait time. Every path then reaches init
	 * with PORT. Overloads without a dbname pass null, which becomes database 0.
	 */
	public static void initialize(String cip, String poolName, int maxActiveConn, int readTimeOut) throws Exception {
		init(cip, PORT, poolName, maxActiveConn, readTimeOut, null, defaultConnectionTimeoutMillis, defaultMaxWaitMillis,null);
	}

	public static void initialize(String poolName, int maxActiveConn, int readTimeOut) throws Exception {
		initialize(getDefaultRedisIP(), poolName, maxActiveConn, readTimeOut);
	}

	public static void initialize(String cip, String poolName) throws Exception {
		initialize(cip, poolName, defaultMaxActiveConn, defaultReadTimeOut);
	}

	public static void initialize(String poolName) throws Exception {
		initialize(getDefaultRedisIP(), poolName);
	}

	public static void initialize() throws Exception {
		initialize(defaultPoolName);
	}

	/**
	 * The int here is a database number, not a connection limit, and it initializes the Default
	 * pool.
	 */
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
		init(cip, PORT, poolName, maxActiveConn, readTimeOut, dbname, defaultConnectionTimeoutMillis, defaultMaxWaitMillis,null);
	}

	public static void initialize(String poolName, int maxActiveConn, int readTimeOut, int dbname, int connectionTimeoutMillis) throws Exception {
		initialize(getDefaultRedisIP(), poolName, maxActiveConn, readTimeOut, dbname, connectionTimeoutMillis);
	}

	public static void initialize(String cip, String poolName, int maxActiveConn, int readTimeOut, int dbname, int connectionTimeoutMillis) throws Exception {
		initialize(cip, poolName, maxActiveConn, readTimeOut, dbname, connectionTimeoutMillis,defaultMaxWaitMillis);
	}

	public static void initialize(String poolName, int maxActiveConn, int readTimeOut, int dbname, int connectionTimeoutMillis, int maxWaitMillis) throws Exception {
		initialize(getDefaultRedisIP(), poolName, maxActiveConn, readTimeOut, dbname, connectionTimeoutMillis,maxWaitMillis);
	}

	public static void initialize(String cip, String poolName, int maxActiveConn, int readTimeOut, int dbname, int connectionTimeoutMillis, int maxWaitMillis) throws Exception {
		init(cip, PORT, poolName, maxActiveConn, readTimeOut, dbname, connectionTimeoutMillis, maxWaitMillis,null);
	}

	/**
	 * Reserves poolName for categoryOrCip with HSETNX so the first writer wins, then throws if the
	 * stored owner differs. It uses a direct connection to the default server with a 4000 ms
	 * timeout, not a pool. Redis errors are logged and counted instead of thrown, so
	 * initialization continues unchecked. After the fifth failure the count is 5, and from then on
	 * every call skips Redis.
	 */
	private static void checkPoolNameConflict(String poolName,String categoryOrCip) throws Exception
	{
		int count = initPoolExceptionCount.get();
		boolean poolNameConflict = false;
		String reserved = null;
		if(count < 5)
		{
			try
			{
				try(Jedis jedis = new Jedis(getDefaultRedisIP(),PORT,4000))
				{
					reserved = jedis.hget(getJedisPoolMappingKey(), poolName);
					if(Objects.isNull(reserved))
					{
						jedis.hsetnx(getJedisPoolMappingKey(), poolName, categoryOrCip);
						// The value is read back instead of assumed, because another writer may
						// have set the field between the hget and the hsetnx.
						reserved = jedis.hget(getJedisPoolMappingKey(), poolName);
					}
				}
				if(categoryOrCip.equals(reserved))
				{
					initPoolExceptionCount.set(0);
				}
				else
				{
					poolNameConflict = true;
				}
			}
			catch(Exception e)
			{
				LOGGER.log(Level.FINE,"Exception occured while poolName ("+poolName+") and cip/category ("+categoryOrCip+") initialization. Error count : ("+initPoolExceptionCount.incrementAndGet()+") ",e);
			}
		}
		else
		{
			LOGGER.log(Level.FINE,"Poolname vs CIP/Category initialization skipped. Earlier exception occured while init count is : {0} poolName : {1} ",new Object[]{count,poolName});
		}
		if(poolNameConflict)
		{
			throw new Exception("Poolname ("+poolName+") already reserved for cip/category ("+reserved+"). Can't reserve for cip/category ("+categoryOrCip+") try with different poolname");
		}
	}

	private static <T> T getDefaultIfNull(T actualVal, T defaultVal) {
		if (Objects.nonNull(actualVal)) {
			return actualVal;
		} else {
			return defaultVal;
		}
	}

	/**
	 * defaultIP is set only when both redis-server and redis-port are configured. Otherwise the
	 * exception raised here is caught and logged, so callers never see it and defaultIP keeps its
	 * previous value.
	 */
	private static void getRedisDetails() throws Exception {
		try {
			String server = Configuration.getString("redis-server", "default");
			String port = Configuration.getString("redis-port", "default");
			if ("default".equals(server) || "default".equals(port)) {
				LOGGER.log(Level.SEVERE, "Redis server details are not configured. So Redis has been disabled. Server :" + server + ",Port :" + port);
				throw new Exception("Redis server details are not configured.");
			} else {
				defaultIP = server;
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while getting redis connection" + ex);
			LOGGER.log(Level.FINE, ex.getMessage(), ex);
		}
	}

	public static Jedis getRedisConnection() throws Exception {
		return getRedisConnection(defaultPoolName);
	}

	/**
	 * Borrows from the Default pool and switches it to dbName.
	 */
	public static Jedis getRedisConnection(int dbName) throws Exception {
		Jedis jedis = getRedisConnection(defaultPoolName);
		return selectDB(jedis, dbName, defaultPoolName);
	}

	/**
	 * The first lookup takes no lock. On a miss the lookup is repeated while holding the registry
	 * lock, so concurrent callers create the pool only once. A lazy pool uses the default server
	 * and DEFAULT_POOL_CONFIG, whose null fields fall back to the class defaults. init gets the
	 * bare pName plus the shard and builds the same suffixed name, so the lookup that follows
	 * finds the new pool.
	 */
	private static Jedis getRedisConnection_(String pName, Integer shard) throws Exception {
		String poolName = getPoolName(pName, shard);
		JedisPool pool = poolNameVSPool.get(poolName);
		if (pool == null) {
			synchronized (poolNameVSPool) {
				pool = poolNameVSPool.get(poolName);
				if (pool == null) {
					LOGGER.log(Level.FINE, "JedisPool for PoolName ({0}) not yet initialized. shard ({1})", new Object[] { poolName, shard });
					String cip = getDefaultRedisIP();
					RedisPoolConfig poolConfig = getRedisPoolConfig(getPoolName(pName, null));
					init(cip, PORT, pName, getDefaultIfNull(poolConfig.getMaxActiveConn(), defaultMaxActiveConn),
					getDefaultIfNull(poolConfig.getReadTimeout(), defaultReadTimeOut), poolConfig.getDbName(),
					getDefaultIfNull(poolConfig.getConnectionTimeoutMillis(), defaultConnectionTimeoutMillis),
					getDefaultIfNull(poolConfig.getMaxWaitMillis(), defaultMaxWaitMillis), shard);
					pool = poolNameVSPool.get(poolName);
					LOGGER.log(Level.FINE, "JedisPool for PoolName ({0}) got intialized and returning connection. shard ({1})", new Object[] { poolName, shard });
				}
			}
		}
		// When the pool's connection limit is reached, this waits up to the configured max wait
		// for a free connection.
		return pool.getResource();
	}

	/**
	 * For example, pool "Default" with shard 3 gives "Default_3", and a null shard leaves the name
	 * unchanged.
	 */
	private static String getPoolName(String pName, Integer shard) throws Exception {
		StringBuilder sb = new StringBuilder(pName);
		if (Objects.nonNull(shard)) {
			sb.append("_").append(String.valueOf(shard));
		}
		return sb.toString();
	}

	private static RedisPoolConfig getRedisPoolConfig(String poolName) {
		return DEFAULT_POOL_CONFIG;
	}

	/**
	 * Configuration is re-read only while no server address is known. The returned value can still
	 * be null or empty if configuration lacks one.
	 */
	private static String getDefaultRedisIP() throws Exception {
		if (Objects.isNull(defaultIP) || defaultIP.equals("")) {
			getRedisDetails();
		}
		return defaultIP;
	}

	/**
	 * On failure the connection goes back to the pool before the exception is rethrown, so callers
	 * of the dbName overloads never receive a connection whose SELECT failed.
	 */
	private static Jedis selectDB(Jedis jedis, int dbName, String pName) throws Exception {
		try {
			jedis.select(dbName);
			return jedis;
		} catch (Exception e) {
			returnRedis(jedis);
			throw e;
		}
	}

	public static Jedis getRedisConnection(int dbName, String pName) throws Exception {
		Jedis jedis = getRedisConnection(pName);
		return selectDB(jedis, dbName, pName);
	}

	/**
	 * Closing a pooled connection hands it back to its pool. Null is ignored and close errors are
	 * only logged, so the method can run in finally blocks without masking an earlier exception.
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

	/**
	 * clusterIP is ignored, so this behaves exactly like returnRedis(Jedis).
	 */
	public static void returnRedis(Jedis jedis, String clusterIP) {
		returnRedis(jedis);
	}

	/**
	 * Returns null for an unregistered name and never creates a pool. Sharded pools are stored
	 * under their suffixed names.
	 */
	public static JedisPool getPool(String poolName) {
		return poolNameVSPool.get(poolName);
	}

	/**
	 * Wraps the connection in a WrappedJedis tagged with the server address and pool name.
	 */
	private static Jedis instrumentJedis(Jedis jedis, String ip, String poolName) {
		WrappedJedis wrappedJedis = new WrappedJedis(ip);
		wrappedJedis.setWrappedJedis(jedis, ip);
		wrappedJedis.setPoolName(poolName);
		return wrappedJedis;
	}

	public static Jedis getRedisConnection(String poolName) throws Exception {
		return getRedisConnection(poolName, null);
	}

	/**
	 * If the lookup or lazy creation fails, jedis is still null, and returnRedis ignores it.
	 */
	public static Jedis getRedisConnection(String pName, Integer shard) throws Exception {
		Jedis jedis= null;
		try {
			jedis = getRedisConnection_(pName, shard);
			if (REDIS_PASS != null) {
				jedis.auth(REDIS_PASS);
			}
			return jedis;
		} catch (Exception ex) {
			// A failed AUTH gives the borrowed connection back before rethrowing.
			returnRedis(jedis);
			throw ex;
		}
	}

	public static Jedis getRedisConnection(String pName, Integer shard, int dbName) throws Exception {
		Jedis jedis = getRedisConnection(pName, shard);
		return selectDB(jedis, dbName, getPoolName(pName, shard));
	}

	/**
	 * Every pool without an explicit database number uses database 0.
	 */
	private static int getDBName(String poolName) throws Exception {
		return DEFAULT_DB_NAME;
	}

	private static String getMainDBIP() throws Exception {
		if (mainDBIP == null) {
			mainDBIP = "_" + getDefaultRedisIP();
		}
		return mainDBIP;
	}

	/**
	 * Built once as "jedispoolmapping" plus mainDBIP, giving "jedispoolmapping_" followed by the
	 * server address. Later changes to defaultIP do not alter it.
	 */
	private static String getJedisPoolMappingKey() throws Exception {
		if (jedisPoolMappingKey == null) {
			jedisPoolMappingKey = "jedispoolmapping" + getMainDBIP();
		}
		return jedisPoolMappingKey;
	}

}
