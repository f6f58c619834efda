package com.zoho.cache.cp;

import com.zoho.cache.cg.CacheUtil;
import com.zoho.cache.cg.RedisConnectionTracer;
import com.zoho.cache.core.JedisClient;
import com.zoho.cache.core.JedisPoolProvider;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;

/**
 * The Jedis that CacheUtil.getResource hands out for a pool. On creation it takes a client (the
 * primary, else the replica) and is traced as held by its pool until close(). Its commands run
 * through executeWithInstrumentation, so an open or failing primary falls over to the replica.
 * Only the commands overridden here go to the pool's clients.
 */
public class WrappedJedis extends Jedis implements RedisInstrumentation<JedisClient, Jedis> {

    private static final Logger LOGGER = Logger.getLogger(WrappedJedis.class.getName());

    private static final AtomicInteger CONNECTION_IDS = new AtomicInteger();

    private final JedisPoolProvider jedisPoolProvider;
    private final String cip;
    private final String poolName;
    private final Integer dbNo;
    private final Integer connectionId = CONNECTION_IDS.incrementAndGet();
    /**
     * The request served when the connection was taken, so that a dump made on another thread
     * still names the holder's user and URL.
     */
    private final Request request = InstrumentManager.getCurrentRequest();

    private JedisClient primaryClient;
    private JedisClient replicaClient;
    private boolean replicaClientInitialized;

    public WrappedJedis(JedisPoolProvider jedisPoolProvider, String cip, String poolName, int dbNo) {
        this.jedisPoolProvider = jedisPoolProvider;
        this.cip = cip;
        this.poolName = poolName;
        this.dbNo = dbNo;
        initPooledClient(this);
        RedisConnectionTracer.startRedisTracing(poolName, this);
    }

    /**
     * Takes the client of a new connection. When the pool is exhausted, the error is recorded for
     * the pool, the exhaustion event is raised as the pool's connection-error flag turns on, and
     * connections held too long may be aborted; the error is then thrown.
     */
    static void initPooledClient(RedisInstrumentation<?, ?> connection) {
        try {
            connection.initClient();
        } catch (RuntimeException exc) {
            if (isPoolExhausted(exc)) {
                String poolName = connection.getPoolName();
                RedisConnectionTracer.ErrorDetail errorDetail = RedisConnectionTracer.errorMap.computeIfAbsent(poolName, k -> new RedisConnectionTracer.ErrorDetail());
                long now = System.currentTimeMillis();
                errorDetail.errCount.incrementAndGet();
                errorDetail.prevErrorTime.set(now);
                if (errorDetail.connectionError.compareAndSet(false, true)) {
                    errorDetail.prevEventTime.set(now);
                    RedisConnectionTracer.raiseMIEvent(poolName, connection.getIp(), RedisConnectionTracer.isRedisTracingEnabled());
                }
                RedisConnectionTracer.handleRedisConnectionAbort(poolName);
            }
            throw exc;
        }
    }

    private static boolean isPoolExhausted(Throwable exc) {
        // The pool's error may come wrapped by the pool's circuit breaker.
        for (Throwable cause = exc; Objects.nonNull(cause); cause = cause.getCause()) {
            if (String.valueOf(cause.getMessage()).contains(CacheUtil.COULD_NOT_GET_A_RESOURCE_FROM_THE_POOL)
                    && String.valueOf(cause.getCause()).contains(CacheUtil.TIMEOUT_WAITING_FOR_IDLE_OBJECT)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String get(String key) {
        return executeWithInstrumentation("get", setKey(key), (Jedis jedis) -> jedis.get(key));
    }

    @Override
    public String set(String key, String value) {
        return executeWithInstrumentation("set", setKey(key), (Jedis jedis) -> jedis.set(key, value));
    }

    @Override
    public void close() {
        RedisConnectionTracer.endRedisTracing(this, poolName);
        closeClients(this);
    }

    /**
     * Gives the connection's clients back to their pools, once: a second close (after an abort)
     * does nothing to them. Then reports the connection returned.
     */
    static <C extends JedisClient> void closeClients(RedisInstrumentation<C, ?> connection) {
        C primary = connection.getPrimaryClient();
        C replica = connection.getReplicaClient();
        connection.setPrimaryClient(null);
        connection.setReplicaClient(null);
        try {
            if (Objects.nonNull(primary)) {
                primary.close();
            }
            if (Objects.nonNull(replica)) {
                replica.close();
            }
        } finally {
            connection.closeConnection();
        }
    }

    /**
     * The user of the request served when the connection was taken; null when there was none.
     */
    public Long getUserId() {
        return Objects.nonNull(request) ? request.getUserId() : null;
    }

    public String getUrl() {
        return Objects.nonNull(request) ? request.getUrl() : null;
    }

    @Override
    public String getIp() {
        return cip;
    }

    @Override
    public String getPoolName() {
        return poolName;
    }

    @Override
    public Integer getDbName() {
        return dbNo;
    }

    @Override
    public Integer getConnectionId() {
        return connectionId;
    }

    @Override
    public Logger getLogger() {
        return LOGGER;
    }

    @Override
    public Jedis unwrap(JedisClient client) {
        return client.getJedis();
    }

    @Override
    public JedisPoolProvider getJedisPoolProvider() {
        return jedisPoolProvider;
    }

    @Override
    public JedisClient getPrimaryClient() {
        return primaryClient;
    }

    @Override
    public void setPrimaryClient(JedisClient client) {
        this.primaryClient = client;
    }

    @Override
    public JedisClient getReplicaClient() {
        return replicaClient;
    }

    @Override
    public void setReplicaClient(JedisClient replicaClient) {
        this.replicaClient = replicaClient;
    }

    @Override
    public boolean isReplicaClientInitialized() {
        return replicaClientInitialized;
    }

    @Override
    public void setReplicaClientInitialized(boolean isReplicaClientInitialized) {
        this.replicaClientInitialized = isReplicaClientInitialized;
    }

    @Override
    public JedisClient wrap(Jedis jedis) {
        return new JedisClient(jedis, true);
    }

    @Override
    public boolean isActive(JedisClient client) {
        return client.isActive();
    }

    @Override
    public void setActive(JedisClient client, boolean isActive) {
        client.setActive(isActive);
    }
}
