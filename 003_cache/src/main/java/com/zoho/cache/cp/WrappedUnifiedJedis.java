package com.zoho.cache.cp;

import com.zoho.cache.core.JedisPoolProvider;
import com.zoho.cache.core.UnifiedJedisClient;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.UnifiedJedis;
import redis.clients.jedis.executors.CommandExecutor;

/**
 * The UnifiedJedis that CacheUtil.getUnifiedJedis hands out for a pool: as WrappedJedis, it takes
 * a client on creation (the primary, else the replica) and runs its commands through
 * executeWithInstrumentation, so an open or failing primary falls over to the replica. Only the
 * commands overridden here go to the pool's clients. It is not traced: the connection tracer keeps
 * WrappedJedis connections alone.
 */
public class WrappedUnifiedJedis extends UnifiedJedis implements RedisInstrumentation<UnifiedJedisClient, UnifiedJedis> {

    private static final Logger LOGGER = Logger.getLogger(WrappedUnifiedJedis.class.getName());

    private static final AtomicInteger CONNECTION_IDS = new AtomicInteger();

    private final JedisPoolProvider jedisPoolProvider;
    private final String cip;
    private final String poolName;
    private final Integer dbNo;
    private final Integer connectionId = CONNECTION_IDS.incrementAndGet();

    private UnifiedJedisClient primaryClient;
    private UnifiedJedisClient replicaClient;
    private boolean replicaClientInitialized;

    public WrappedUnifiedJedis(JedisPoolProvider jedisPoolProvider, String cip, String poolName, int dbNo) {
        // No executor of its own: the commands overridden here run on the pool's clients.
        super((CommandExecutor) null);
        this.jedisPoolProvider = jedisPoolProvider;
        this.cip = cip;
        this.poolName = poolName;
        this.dbNo = dbNo;
        WrappedJedis.initPooledClient(this);
    }

    @Override
    public String get(String key) {
        return executeWithInstrumentation("get", setKey(key), (UnifiedJedis jedis) -> jedis.get(key));
    }

    @Override
    public String set(String key, String value) {
        return executeWithInstrumentation("set", setKey(key), (UnifiedJedis jedis) -> jedis.set(key, value));
    }

    @Override
    public void close() {
        WrappedJedis.closeClients(this);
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
    public UnifiedJedis unwrap(UnifiedJedisClient client) {
        return client.getUnifiedJedis();
    }

    @Override
    public JedisPoolProvider getJedisPoolProvider() {
        return jedisPoolProvider;
    }

    @Override
    public UnifiedJedisClient getPrimaryClient() {
        return primaryClient;
    }

    @Override
    public void setPrimaryClient(UnifiedJedisClient client) {
        this.primaryClient = client;
    }

    @Override
    public UnifiedJedisClient getReplicaClient() {
        return replicaClient;
    }

    @Override
    public void setReplicaClient(UnifiedJedisClient replicaClient) {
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
    public UnifiedJedisClient wrap(Jedis jedis) {
        return new UnifiedJedisClient(jedis, true);
    }

    @Override
    public boolean isActive(UnifiedJedisClient client) {
        return client.isActive();
    }

    @Override
    public void setActive(UnifiedJedisClient client, boolean isActive) {
        client.setActive(isActive);
    }
}
