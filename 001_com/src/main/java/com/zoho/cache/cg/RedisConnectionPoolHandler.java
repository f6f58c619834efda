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

/**
 * Static registry of Jedis pools keyed by pool name, with "_<shard>" appended when a shard is
 * given. The four maps share those keys, and init is the only place here that fills them.
 */
public class RedisConnectionPoolHandler {

	protected static Map<String, JedisPool> poolNameVSPool = new ConcurrentHashMap<>();
	protected static Map<String, String> poolNameVSIp = new ConcurrentHashMap<>();
	protected static Map<String, Integer> poolNameVSDBNo = new ConcurrentHashMap<>();
	protected static Map<String, Integer> poolNameVSMaxConnection = new ConcurrentHashMap<>();

	private static final Logger LOGGER = Logger.getLogger(RedisConnectionPoolHandler.class.getName());
	/**
	 * Read once when the class loads; every pool and the pool-name mapping connection use this
	 * port.
	 */
	private static final String PORT = Configuration.getString("redis-port", "6379");
	/**
	 * An empty value makes getDefaultRedisIP read the configuration again on each call until a
	 * server is found.
	 */
	private static String defaultIP = Configuration.getString("redis-server", "");
	private static String defaultPoolName = "Default";
	private static final int DEFAULT_DB_NAME = 0;
	private static int defaultMaxActiveConn = 8;
	private static int defaultReadTimeOut = 2000;
	private static int defaultConnectionTimeoutMillis = 2000;
	private static int defaultMaxWaitMillis = 2000;

	private static String mainDBIP = null;
	private static AtomicInteger initPoolExceptionCount = new AtomicInteger();
	/**
	 * Must stay below the default fields: static fields initialise in textual order, so declaring
	 * it earlier would capture zeros instead of 8 and 2000.
	 */
	private static final RedisPoolConfig DEFAULT_POOL_CONFIG = new RedisPoolConfig(DEFAULT_DB_NAME,
			defaultMaxActiveConn, defaultReadTimeOut, defaultConnectionTimeoutMillis, defaultMaxWaitMillis);

	private static String jedisPoolMappingKey = null;

	/**
	 * Fails if the pool name is already registered. Unsharded names are first reserved for cip on
	 * the default server. A non-numeric port throws before any map is written, and a null dbName
	 * falls back to getDBName. One call runs at a time, so two threads initialising one name
	 * cannot both pass the duplicate check.
	 */
	private static synchronized void init(final String cip, final String port, String poolName, final int maxActiveConnections,
			final int readTimeOut, Integer dbName, final int connectionTimeoutMillis, final int maxWaitMillis,
			Integer shard) throws Exception {
		poolName = getPoolName(poolName, shard);
		// This duplicate check runs before the reservation, so re-initialising an existing name
		// fails without contacting Redis.
		poolExist(poolName);
		// Shard pools skip the reservation, so their names are never recorded in the shared
		// mapping hash.
		if (Objects.isNull(shard)) {
			checkPoolNameConflict(poolName, cip);
		}
		int portNo = Integer.parseInt(port);
		final JedisPoolConfig jedisConfig = new JedisPoolConfig();
		jedisConfig.setMaxTotal(maxActiveConnections);
		jedisConfig.setMaxWaitMillis(maxWaitMillis);
		dbName = dbName == null ? getDBName(poolName) : dbName;
		final JedisPool pool = new JedisPool(jedisConfig, cip, portNo, connectionTimeoutMillis, readTimeOut, null,
				dbName, null, false, null, null, null);
		poolNameVSPool.put(poolName, pool);
		poolNameVSIp.put(poolName, cip);
		poolNameVSDBNo.put(poolName, dbName);
		poolNameVSMaxConnection.put(poolName, maxActiveConnections);
		LOGGER.log(Level.FINE,
				"JedisPool has been initialized successfully.... Cluster IP: {0}, PoolName: {1}, Shard: {2} DB No: {3}",
				new Object[] { cip, poolName, shard, dbName });
	}

	private static void poolExist(final String key) throws Exception {
		if (poolNameVSPool.containsKey(key)) {
			throw new Exception("Already intialized a redis connection pool with pool name :" + key
					+ ". Please initialize with a new pool name.");
		}
	}

	/**
	 * Uses the default DB number, connection timeout and max wait.
	 */

	public static void initialize(final String cip, String poolName, final int maxActiveConn, final int readTimeOut)
			throws Exception {
		init(cip, PORT, poolName, maxActiveConn, readTimeOut, null, RedisConnectionPoolHandler.defaultConnectionTimeoutMillis, RedisConnectionPoolHandler.defaultMaxWaitMillis, null);
	}

	/**
	 * Uses the default redis server, DB number, connection timeout and max wait.
	 */

	public static void initialize(String poolName, final int maxActiveConn, final int readTimeOut) throws Exception {
		initialize(getDefaultRedisIP(), poolName, maxActiveConn, readTimeOut);
	}

	/**
	 * Uses the given pool name and defaults for the other settings
	 * (DB number, max active connections, read timeout).
	 */

	public static void initialize(final String cip, String poolName) throws Exception {
		initialize(cip, poolName, defaultMaxActiveConn, defaultReadTimeOut);
	}

	/**
	 * Uses the given pool name on the default redis server and defaults for the
	 * other settings (DB number, max active connections, read timeout).
	 */

	public static void initialize(String poolName) throws Exception {
		initialize(getDefaultRedisIP(), poolName);
	}

	/**
	 * Uses the default pool name on the default redis server and defaults for the
	 * other settings (DB number, max active connections, read timeout).
	 */

	public static void initialize() throws Exception {
		initialize(defaultPoolName);
	}

	/**
	 * Takes the DB number, not a max-connection count, on the default pool and server.
	 */
	public static void initialize(final int dbname) throws Exception {
		initialize(defaultPoolName, dbname);
	}

	/**
	 * Uses the given pool name and DB number on the default redis server and
	 * defaults for the other settings (max active connections, read timeout).
	 */

	public static void initialize(String poolName, final int dbname) throws Exception {
		initialize(getDefaultRedisIP(), poolName, dbname);
	}

	/**
	 * Uses the given pool name and DB number and defaults for the other
	 * settings (max active connections, read timeout).
	 */

	public static void initialize(final String cip, String poolName, final int dbname) throws Exception {
		initialize(cip, poolName, defaultMaxActiveConn, defaultReadTimeOut, dbname);
	}

	/**
	 * Uses the given pool name and DB number on the default redis server.
	 */

	public static void initialize(String poolName, final int maxActiveConn, final int readTimeOut, final int dbname)
			throws Exception {
		initialize(getDefaultRedisIP(), poolName, maxActiveConn, readTimeOut, dbname);
	}

	/**
	 * Uses the given pool name and DB number with the default connection timeout
	 * and max wait.
	 */

	public static void initialize(final String cip, String poolName, final int maxActiveConn, final int readTimeOut,
			final int dbname) throws Exception {
		init(cip, PORT, poolName, maxActiveConn, readTimeOut, dbname, RedisConnectionPoolHandler.defaultConnectionTimeoutMillis, RedisConnectionPoolHandler.defaultMaxWaitMillis, null);
	}

	public static void initialize(String poolName, final int maxActiveConn, final int readTimeOut, final int dbname,
			final int connectionTimeoutMillis) throws Exception {
		initialize(getDefaultRedisIP(), poolName, maxActiveConn, readTimeOut, dbname, connectionTimeoutMillis);
	}

	/**
	 * Uses the given pool name, DB number and connection timeout
	 */

	public static void initialize(final String cip, String poolName, final int maxActiveConn, final int readTimeOut,
			final int dbname, int connectionTimeoutMillis) throws Exception {
		initialize(cip, poolName, maxActiveConn, readTimeOut, dbname, connectionTimeoutMillis,
				RedisConnectionPoolHandler.defaultMaxWaitMillis);
	}

	public static void initialize(String poolName, final int maxActiveConn, final int readTimeOut, final int dbname,
			final int connectionTimeoutMillis, final int maxWaitMillis) throws Exception {
		initialize(getDefaultRedisIP(), poolName, maxActiveConn, readTimeOut, dbname, connectionTimeoutMillis,
				maxWaitMillis);
	}

	/**
	 * Uses the given pool name, DB number, connection timeout and wait Millis
	 */
	public static void initialize(final String cip, final String poolName, final int maxActiveConn,
			final int readTimeOut, final int dbname, final int connectionTimeoutMillis, final int maxWaitMillis)
			throws Exception {
		init(cip, PORT, poolName, maxActiveConn, readTimeOut, dbname, connectionTimeoutMillis, maxWaitMillis, null);

	}

	/**
	 * Reserves poolName for categoryOrCip in a hash on the default server, so every process
	 * sharing that server sees the same owner. Only a definite mismatch throws; Redis errors are
	 * logged and counted, and init then proceeds without a reservation.
	 */
	private static void checkPoolNameConflict(String poolName, String categoryOrCip) throws Exception {
		final int count = initPoolExceptionCount.get();
		boolean poolNameConflict = false;
		String reserved = null;
		// Once five checks have failed without a successful match in between, reservation is
		// skipped for the rest of the process.
		if (count < 5) {
			try {
				try (Jedis jedis = new Jedis(getDefaultRedisIP(), Integer.parseInt(PORT), 4000);) {
					reserved = jedis.hget(getJedisPoolMappingKey(), poolName);
					if (Objects.isNull(reserved)) {
						// hsetnx writes only if the field is still absent. Re-reading afterwards
						// returns whichever process won a concurrent race, and only that winner
						// passes.
						jedis.hsetnx(getJedisPoolMappingKey(), poolName, categoryOrCip);
						reserved = jedis.hget(getJedisPoolMappingKey(), poolName);
					}
				}
				if (categoryOrCip.equals(reserved)) {
					// Only a matching reservation resets the failure count; a conflict leaves it
					// unchanged.
					initPoolExceptionCount.set(0);
				} else {
					poolNameConflict = true;
				}
			} catch (Exception e) {
				LOGGER.log(Level.FINE, "Exception occured while poolName (" + poolName + ") and cip/category ("
						+ categoryOrCip + ") initialization. " + "Error count : ("
						+ initPoolExceptionCount.incrementAndGet() + ") ", e);

			}
		} else {
			LOGGER.log(Level.FINE,
					"Poolname vs CIP/Category initialization skipped. Earlier exception occured while init count is : {0} poolName : {1} ",
					new Object[] { count, poolName });
		}
		if (poolNameConflict) {
			throw new Exception("Poolname (" + poolName + ") already reserved for cip/category (" + reserved
					+ "). Can't reserve for cip/category (" + categoryOrCip + ") try with different poolname");
		}
	}

	private static <T> T getDefaultIfNull(T actualVal, T defaultVal) {
		return Objects.nonNull(actualVal) ? actualVal : defaultVal;
	}

	/**
	 * "default" is used only to detect missing keys. On failure the error is logged and swallowed,
	 * and defaultIP keeps its previous value.
	 */
	private static void getRedisDetails() throws Exception {
		try {
			String server = Configuration.getString("redis-server", "default");
			String port = Configuration.getString("redis-port", "default");
			if ("default".equals(server) || "default".equals(port)) {
				LOGGER.log(Level.SEVERE,
						"Redis server details are not configured. So Redis has been disabled. Server :" + server
								+ ",Port :" + port);
				throw new Exception("Redis server details are not configured.");
			}
			defaultIP = server;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while getting redis connection" + ex);
			LOGGER.log(Level.FINE, ex.getMessage(), ex);
		}
	}

	public static Jedis getRedisConnection() throws Exception {
		return getRedisConnection(defaultPoolName);
	}

	public static Jedis getRedisConnection(final int dbName) throws Exception {
		Jedis jedis = getRedisConnection(defaultPoolName);
		return selectDB(jedis, dbName, defaultPoolName);
	}

	/**
	 * Double-checked lazy creation: the lock on poolNameVSPool ensures only one thread builds a
	 * given pool. The map is checked again inside the lock because another thread may have built
	 * it meanwhile.
	 */
	private static Jedis getRedisConnection_(String pName, Integer shard) throws Exception {
		String poolName = getPoolName(pName, shard);
		JedisPool pool = poolNameVSPool.get(poolName);
		if (pool == null) {
			synchronized (poolNameVSPool) {
				pool = poolNameVSPool.get(poolName);
				if (pool == null) {
					LOGGER.log(Level.FINE, "JedisPool for PoolName ({0}) not yet initialized. shard ({1})",
							new Object[] { poolName, shard });
					final String cip = getDefaultRedisIP();
					// Config is looked up by the unsharded name, so all shards of a pool share it.
					// Null fields fall back to the class defaults.
					RedisPoolConfig poolConfig = getRedisPoolConfig(getPoolName(pName, null));
					// Passes pName rather than poolName because init appends the shard suffix
					// itself.
					init(cip, PORT, pName,
							getDefaultIfNull(poolConfig.getMaxActiveConn(), defaultMaxActiveConn),
							getDefaultIfNull(poolConfig.getReadTimeout(), defaultReadTimeOut),
							poolConfig.getDbName(),
							getDefaultIfNull(poolConfig.getConnectionTimeoutMillis(), defaultConnectionTimeoutMillis),
							getDefaultIfNull(poolConfig.getMaxWaitMillis(), defaultMaxWaitMillis), shard);
					pool = poolNameVSPool.get(poolName);
					LOGGER.log(Level.FINE,
							"JedisPool for PoolName ({0}) got intialized and returning connection. shard ({1})",
							new Object[] { poolName, shard });
				}
			}
		}

		return pool.getResource();
	}

	/**
	 * For example, ("orders", 3) gives "orders_3" and ("orders", null) gives "orders". A null
	 * pName throws NullPointerException from the StringBuilder.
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

	private static String getDefaultRedisIP() throws Exception {
		if (Objects.isNull(defaultIP) || defaultIP.equals("")) {
			getRedisDetails();
		}
		return defaultIP;
	}

	/**
	 * On a failed SELECT the connection is closed before rethrowing, so it is not left checked
	 * out.
	 */
	private static Jedis selectDB(Jedis jedis, int dbName, String pName) throws Exception {
		try {
			jedis.select(dbName);
		} catch (Exception e) {
			returnRedis(jedis);
			throw e;
		}
		return jedis;
	}

	public static Jedis getRedisConnection(final int dbName, final String pName) throws Exception {
		Jedis jedis = getRedisConnection(pName);
		return selectDB(jedis, dbName, pName);
	}

	/**
	 * Closing a pooled Jedis returns it to its pool. Null is ignored, and close errors are logged
	 * rather than thrown.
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

	public static JedisPool getPool(String poolName) {
		return poolNameVSPool.get(poolName);
	}

	private static Jedis instrumentJedis(Jedis jedis, String ip, String poolName) {
		WrappedJedis wrappedJedis = new WrappedJedis(jedis.getConnection());
		wrappedJedis.setWrappedJedis(jedis, ip);
		wrappedJedis.setPoolName(poolName);
		return wrappedJedis;
	}

	public static Jedis getRedisConnection(String pName) throws Exception {
		return getRedisConnection(pName, null);
	}

	/**
	 * Creates the pool on first use against the default server, then wraps the connection with the
	 * pool's IP and name.
	 */
	public static Jedis getRedisConnection(String pName, Integer shard) throws Exception {
		String poolName = getPoolName(pName, shard);
		Jedis jedis = getRedisConnection_(pName, shard);
		// Read once the pool exists, as the first call creates it.
		final String ip = poolNameVSIp.get(poolName);
		return instrumentJedis(jedis, ip, poolName);
	}

	/**
	 * SELECT is issued on the wrapped connection after it is taken from the pool.
	 */
	public static Jedis getRedisConnection(String pName, Integer shard, final int dbName) throws Exception {
		Jedis jedis = getRedisConnection(pName, shard);
		return selectDB(jedis, dbName, getPoolName(pName, shard));
	}

	private static int getDBName(String poolName) throws Exception {
		return DEFAULT_DB_NAME;
	}

	/**
	 * Cached after the first call, so later changes to defaultIP do not affect it.
	 */
	private static String getMainDBIP() throws Exception {
		if (mainDBIP == null) {
			mainDBIP = "_" + getDefaultRedisIP();
		}
		return mainDBIP;
	}

	/**
	 * For example, a default server "host1" gives the key "jedispoolmapping_host1", one shared
	 * mapping hash per default server.
	 */
	private static String getJedisPoolMappingKey() throws Exception {
		if (jedisPoolMappingKey == null) {
			jedisPoolMappingKey = "jedispoolmapping" + getMainDBIP();
		}
		return jedisPoolMappingKey;
	}
}
