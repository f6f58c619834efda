/*
 * Carries up to six pool settings (a database index, connection limits and timeouts) from whatever
 * builds them to the pool handler, which reads them through the getters. The five-argument
 * constructor fills all but maxIdleConn, and the six-argument one adds it. maxIdleConn has no
 * setter, so a config made by the no-argument or five-argument constructor always reports it as
 * null.
 */
package com.zoho.cache.cg;

/**
 * Settings of one named Redis pool in RedisConnectionPoolHandler. A value left unset is null, and
 * the pool handler then uses its own default.
 */
public class RedisPoolConfig {

    /**
     * Boxed Integer fields start as null, and the setters take int, so a field cannot be put back
     * to null through them once it is set.
     */
    private Integer dbName;
    private Integer maxActiveConn;
    private Integer readTimeout;
    private Integer connectionTimeoutMillis;
    private Integer maxWaitMillis;
    private Integer maxIdleConn;

    public RedisPoolConfig() {
    }

    public RedisPoolConfig(int dbName, int maxActiveConn, int readTimeout, int connectionTimeoutMillis, int maxWaitMillis) {
        this.dbName = dbName;
        this.maxActiveConn = maxActiveConn;
        this.readTimeout = readTimeout;
        this.connectionTimeoutMillis = connectionTimeoutMillis;
        this.maxWaitMillis = maxWaitMillis;
    }

    public RedisPoolConfig(int dbName, int maxActiveConn, int readTimeout, int connectionTimeoutMillis, int maxWaitMillis, int maxIdleConn) {
        // Chains to the five-argument constructor before adding the idle limit.
        this(dbName, maxActiveConn, readTimeout, connectionTimeoutMillis, maxWaitMillis);
        this.maxIdleConn = maxIdleConn;
    }

    public Integer getDbName() {
        return dbName;
    }

    public void setDbName(int dbName) {
        this.dbName = dbName;
    }

    public Integer getMaxActiveConn() {
        return maxActiveConn;
    }

    public void setMaxActiveConn(int maxActiveConn) {
        this.maxActiveConn = maxActiveConn;
    }

    public Integer getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public Integer getConnectionTimeoutMillis() {
        return connectionTimeoutMillis;
    }

    public void setConnectionTimeoutMillis(int connectionTimeoutMillis) {
        this.connectionTimeoutMillis = connectionTimeoutMillis;
    }

    public Integer getMaxWaitMillis() {
        return maxWaitMillis;
    }

    public void setMaxWaitMillis(int maxWaitMillis) {
        this.maxWaitMillis = maxWaitMillis;
    }

    public Integer getMaxIdleConn() {
        return maxIdleConn;
    }
}
