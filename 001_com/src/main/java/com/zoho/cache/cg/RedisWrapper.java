/*
 * Keeps coarse-grained cache version counters in Redis, one counter per cache key, through a named
 * connection pool. initialize must run first: it reads the server and port settings and builds the
 * pool, or throws when either setting is left at "default". Each Redis call borrows a Jedis from
 * the pool and returns it in a finally block. Reads and adds report a failure as null, while plain
 * updates rethrow it. Transactional updates defer the increment to JTA synchronization callbacks,
 * tracked per transaction in a shared concurrent map so that each key registers only once per
 * transaction.
 */
package com.zoho.cache.cg;

import com.adventnet.persistence.DataAccess;
import com.zoho.conf.Configuration;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.util.SafeEncoder;

public class RedisWrapper implements CGCacheWrapper {
	public static String poolName = "CreatorCache";
	private static final Logger LOGGER = Logger
			.getLogger(RedisWrapper.class.getName());

	enum RedisStats {
		get, update, add, failed_get, failed_update, failed_add;
	};

	/**
	 * Counters shared by every instance, one per RedisStats value, bumped on each success or
	 * failure and printed by printMetrics.
	 */
	static Metrics<RedisStats> metrics = new Metrics<RedisStats>(
			RedisStats.class);

	public static RedisWrapper redisWrapper = new RedisWrapper();

	/**
	 * Maps each transaction to the keys that already have a synchronization registered on it;
	 * afterCompletion removes the transaction's entry.
	 */
	private Map<Transaction, Set<CacheKey>> txnVsCacheKeySet = new ConcurrentHashMap<Transaction, Set<CacheKey>>();

	public void initialize() throws Exception {
		String server = Configuration.getString("redis-server", "default");
		String port = Configuration.getString("redis-port", "default");
		// Both settings must differ from the "default" fallback; otherwise the pool is never built
		// and the RuntimeException tells the caller that setup failed.
		if (!"default".equals(server) && !"default".equals(port)) {
			CacheLogger.info(LOGGER, "initialize called for server:" + server
					+ " port:" + port);
			CacheLogger.info(LOGGER, "Going to initialize jedis pool.");
			// Each timeout falls back to 200 when unset, and the pool size falls back to 8; all of
			// them go to the pool handler under poolName.
			int readTimeOut = Configuration.getInteger(
					RedisWrapper.class.getName() + ".readtimeout", 200);
			int connectTimeOut = Configuration.getInteger(
					RedisWrapper.class.getName() + ".connTimeout", 200);
			int waitTimeOut = Configuration.getInteger(
					RedisWrapper.class.getName() + ".waitTimeout", 200);
			RedisConnectionPoolHandler.initialize(server, poolName,
					getMaxActiveConnections(), readTimeOut, 1, connectTimeOut,
					waitTimeOut);
			CacheLogger
					.info(LOGGER, "Jedis pool has been configured.");
			LOGGER.log(Level.SEVERE, "JedisPool has been initialized successfully....");
		} else {
			LOGGER.log(Level.SEVERE, "Redis server details are not configured. So Redis has been disabled. Server : {0}, Port : {1}", new Object[] { server, port });
			throw new RuntimeException("Redis server details are not configured");
		}
	}

	private int getMaxActiveConnections() {
		String property = RedisWrapper.class.getName()
				+ ".max-active-connection";
		return Configuration.getInteger(property, 8);
	}

	@Override
	public boolean isCacheDBEnabled() {
		return true;
	}

	@Override
	public Long addAndFetchCacheVersion(CacheKey key, long versionNum)
			throws Exception {
		Jedis jedis = null;
		try {
			jedis = RedisConnectionPoolHandler.getRedisConnection(poolName);
			// INCRBY treats a missing key as 0, so a first call with 5 returns 5 and a second call
			// with 5 returns 10; any failure yields null instead of an exception.
			versionNum = jedis.incrBy(SafeEncoder.encode(key.getKey()),
					versionNum);
			metrics.inc(RedisStats.add);
			return versionNum;
		} catch (Exception excp) {
			LOGGER.log(
					Level.INFO,
					"Exception while doing addAndFetchCacheVersion number operation in redis. Exception details - ",
					excp);
			metrics.inc(RedisStats.failed_add);
			return null;
		} finally {
			RedisConnectionPoolHandler.returnRedis(jedis);
		}
	}

	@Override
	public Long getCacheVersionNum(CacheKey key) {
		Jedis jedis = null;
		try {
			jedis = RedisConnectionPoolHandler.getRedisConnection(poolName);
			// A missing key gives null. A value that is not a number makes parseLong throw, which
			// is then counted as failed_get and also returned as null.
			String versionNum = jedis.get(key.getKey());
			Long cacheVersionNum = versionNum != null ? Long
					.parseLong(versionNum) : null;
			metrics.inc(RedisStats.get);
            CacheLogger.debug(LOGGER,
                    "Cache Version number got from redis is {0}", new Object[] { cacheVersionNum });
			return cacheVersionNum;
		} catch (Exception excp) {
			metrics.inc(RedisStats.failed_get);
			LOGGER.log(
					Level.SEVERE,
					"Exception while getting version number from redis. This is harmless and can be ignored for coarse-grained cache. Exception details - ",
					excp);
			return null;
		} finally {
			RedisConnectionPoolHandler.returnRedis(jedis);
		}
	}

	@Override
	public void updateCacheVersionNum(CacheKey key) throws Exception {
		Jedis jedis = null;
		try {
			jedis = RedisConnectionPoolHandler.getRedisConnection(poolName);
			// INCR bumps the counter by one, turning a missing key into 1; failures are counted
			// and then rethrown to the caller.
			Long updatedVersion = jedis.incr(SafeEncoder.encode(key.getKey()));
			metrics.inc(RedisStats.update);
			CacheLogger
					.debug(LOGGER,
							"Updating Cache version number in Redis, key : {0}, updatedVersion : {1}",
							new Object[] { key, updatedVersion });
		} catch (Exception excp) {
			metrics.inc(RedisStats.failed_update);
			throw excp;
		} finally {
			RedisConnectionPoolHandler.returnRedis(jedis);
		}
	}

	@Override
	public void addCacheVersion(CacheKey key) throws Exception {

	}

	@Override
	public void addCacheVersionNum(CacheKey key) throws Exception {

	}

	@Override
	public String flushAll() throws Exception {
		Jedis jedis = null;
		try {
			jedis = RedisConnectionPoolHandler.getRedisConnection(poolName);
			// FLUSHDB clears only the database the borrowed connection has selected, and it
			// returns Redis's status reply; no metrics are recorded.
			return jedis.flushDB();
		} finally {
			RedisConnectionPoolHandler.returnRedis(jedis);
		}
	}

	@Override
	public void updateCacheVersionWithTxn(final CacheKey key) throws Exception {
		// By default exceptions propagate and the local cache entry is dropped after completion.
		updateCacheVersionWithTxn(key, Boolean.FALSE, Boolean.TRUE);
	}

	@Override
	public void updateCacheVersionWithTxn(final CacheKey key,
			Boolean shouldDropLocalCache) throws Exception {
		updateCacheVersionWithTxn(key, Boolean.FALSE, shouldDropLocalCache);
	}

	@Override
	public void updateCacheVersionWithTxn(final CacheKey key,
			final Boolean swallowException, final Boolean shouldDropLocalCache)
			throws Exception {
		TransactionManager txnMgr = DataAccess.getTransactionManager();
		final Transaction txn = txnMgr.getTransaction();
		// With no active transaction, the version is bumped at once and any failure propagates.
		if (txn == null) {
			updateCacheVersionNum(key);
			return;
		}
		// A transaction already marked for rollback gets no synchronization, so the version is
		// left untouched.
		if (txn.getStatus() == Status.STATUS_MARKED_ROLLBACK) {
			return;
		}
		// Register at most one synchronization per key and transaction
		Set<CacheKey> cacheKeySet = txnVsCacheKeySet.get(txn);
		if (cacheKeySet == null) {
			cacheKeySet = new HashSet<CacheKey>();
			cacheKeySet.add(key);
			txnVsCacheKeySet.put(txn, cacheKeySet);
		} else {
			if (cacheKeySet.contains(key)) {
				return;
			}
			cacheKeySet.add(key);
		}

		// On commit the counter is bumped twice, e.g. 4 becomes 5 in beforeCompletion and 6 in
		// afterCompletion. An unswallowed failure in beforeCompletion escapes to the transaction
		// manager.
		txn.registerSynchronization(new Synchronization() {
			@Override
			public void beforeCompletion() {
				CacheLogger.debug(LOGGER, "beforeCompletion called for {0}", new Object[] { key });
				safeUpdateCacheVersion(key, swallowException);
			}

			@Override
			public void afterCompletion(int status) {
				CacheLogger.debug(LOGGER,
						"afterCompletion called for {0} with status as {1}",
						new Object[] { key, status });
				// Touch the version again once the transaction has committed
				if (status == Status.STATUS_COMMITTED) {
					safeUpdateCacheVersion(key, true);
				}
				// This runs whatever the final status, so the local entry is dropped even after a
				// rollback.
				if (shouldDropLocalCache) {
					CacheLogger.debug(LOGGER, "Dropping local (cg) cache");
					GlobalCache.remove(key);
				}
				// Removes the whole key set for the transaction; later callbacks for other keys of
				// the same transaction find nothing to remove.
				txnVsCacheKeySet.remove(txn);
			}
		});
	}

	@Override
	public void safeUpdateCacheVersion(CacheKey key, boolean swallowException) {
		CacheLogger.debug(LOGGER, "safeUpdateTime called with key:{0} swallow:{1}",
				new Object[] { key, swallowException });
		try {
			updateCacheVersionNum(key);
		} catch (Exception excp) {
			// A swallowed failure is logged at FINE, followed by a SEVERE note; an unswallowed one
			// is logged at INFO and rethrown wrapped in a RuntimeException.
			Level loggingLevel = swallowException ? Level.FINE : Level.INFO;
			LOGGER.log(loggingLevel, "", excp);
			if (!swallowException) {
				throw new RuntimeException(excp);
			}
			LOGGER.log(
					Level.SEVERE,
					"An exception occurred while updating the cache version number. The exception has been swallowed as it is considered to not affect the operation.");
		}
	}

	@Override
	public void printMetrics() {
		CacheLogger.info(LOGGER, "CacheStats -- RedisStats: metrics:" + metrics.getNumbers());
	}
	
	/**
	 * Gives direct access to the pool registered under poolName, which exists only after
	 * initialize has succeeded.
	 */
	public static JedisPool getJedisPool() {
		return RedisConnectionPoolHandler.getPool(poolName);
	}
}
