package com.zoho.instrument.redis;

/**
 * Stand-in for the instrumentation agent's connection fetch (com.zoho.instrument.redis): one timed
 * borrow of a connection from a pool, recorded like a RedisCall named "getConnection" whose
 * cluster IP is the host.
 */
public class RedisConnectionCall extends RedisCall {

    private final String poolName;
    private final Integer dbNo;

    private RedisConnectionCall(String host, String poolName, Integer dbNo) {
        super("getConnection");
        setClusterIp(host);
        this.poolName = poolName;
        this.dbNo = dbNo;
    }

    public static RedisConnectionCall newInstance(String host, String poolName, Integer dbNo) {
        return new RedisConnectionCall(host, poolName, dbNo);
    }

    public String getPoolName() {
        return poolName;
    }

    public Integer getDbNo() {
        return dbNo;
    }
}
