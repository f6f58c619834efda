/*
 * Immutable settings for one Redis connection pool, produced by a fluent nested builder that
 * starts from fixed defaults. The private constructor copies every builder field, then fills two
 * derived values: a default replica configuration when none was supplied, and the read-only flag,
 * which is set by the mere presence of a read preference. JedisPoolFactory reads these settings
 * through the accessor methods to build both the client configuration and the pool limits.
 */
package com.zoho.cache.cp;

import com.zoho.cache.core.ReadOnlyPreference;
import com.zoho.zcp.cb.CircuitBreakerConfig;

import java.util.Objects;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;

public class JedisPoolBuilder {

    private String host;
    private int port;

    private int connectionTimeout;
    private int soTimeout;

    /**
     * When false, the factory sends no user or password, although it still looks up credentials.
     */
    private boolean auth;

    private int database;

    private String clientName;

    private boolean ssl;
    private SSLSocketFactory sslSocketFactory;
    private SSLParameters sslParameters;
    
    /**
     * Upper bound on connections the pool will open; borrowers beyond it wait up to maxWaitMillis.
     */
    private int maxTotal;
    private int maxWaitMillis;
    private int maxIdle;
    /**
     * Socket timeout Jedis applies to blocking commands; 0 is the builder's default.
     */
    private int blockingSocketTimeoutMillis;

    private boolean circuitBreakerEnabled;

    private CircuitBreakerConfig circuitBreakerConfig;

    /**
     * Never null after construction: a missing value is replaced by a freshly built default.
     */
    private ReplicaPoolConfig replicaPoolConfig;

    private ReadOnlyPreference readOnlyPreference;

    /**
     * Derived, not set directly: true for any non-null preference, including MASTER_READ. It also
     * selects the read-only credential set and forces a circuit breaker in the factory.
     */
    private boolean readOnly;

    private JedisPoolBuilder(Builder builder) {
        this.host = builder.host;
        this.port = builder.port;
        this.connectionTimeout = builder.connectionTimeout;
        this.soTimeout = builder.soTimeout;
        this.auth = builder.auth;
        this.database = builder.database;
        this.clientName = builder.clientName;
        this.ssl = builder.ssl;
        this.sslSocketFactory = builder.sslSocketFactory;
        this.sslParameters = builder.sslParameters; 
        this.maxTotal = builder.maxTotal;
        this.maxWaitMillis = builder.maxWaitMillis;
        this.maxIdle = builder.maxIdle;
        this.blockingSocketTimeoutMillis = builder.blockingSocketTimeoutMillis;
        this.circuitBreakerEnabled = builder.circuitBreakerEnabled;
        this.circuitBreakerConfig = builder.circuitBreakerConfig;
        this.replicaPoolConfig = builder.replicaPoolConfig;
        // Default replica settings: replica enabled, its circuit breaker off, and a maximum lag of
        // -1.
        this.replicaPoolConfig = Objects.nonNull(this.replicaPoolConfig) ? this.replicaPoolConfig : new ReplicaPoolConfig.Builder().build();
        this.readOnlyPreference = builder.readOnlyPreference;
        this.readOnly = builder.readOnlyPreference != null;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable collector of settings; each setter returns the builder for chaining and does no
     * validation, so out-of-range values pass straight to the pool.
     */
    public static class Builder {
        
        private String host;
        /**
         * Has no default, so a builder without port(...) yields port 0.
         */
        private int port;

        /**
         * Defaults are in milliseconds: 500 to connect and 2000 for socket reads.
         */
        private int connectionTimeout = 500;
        private int soTimeout = 2000;
        
        private boolean auth;

        /**
         * Database index 1 is selected unless overridden.
         */
        private int database = 1;

        private String clientName;

        private boolean ssl;
        private SSLSocketFactory sslSocketFactory;
        private SSLParameters sslParameters;
        
        /**
         * Pool sizing defaults: at most 8 connections in total and 8 idle, waiting up to 2000 ms
         * for a free one.
         */
        private int maxTotal = 8;
        private int maxWaitMillis = 2000;
        private int maxIdle = 8;

        private int blockingSocketTimeoutMillis = 0;

        private boolean circuitBreakerEnabled;

        /**
         * Optional; when null the factory asks for a breaker by name only.
         */
        private CircuitBreakerConfig circuitBreakerConfig;

        private ReplicaPoolConfig replicaPoolConfig;

        private ReadOnlyPreference readOnlyPreference;

        /**
         * Private so that instances come only from JedisPoolBuilder.builder().
         */
        private Builder() {}

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder connectionTimeout(int connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        public Builder soTimeout(int soTimeout) {
            this.soTimeout = soTimeout;
            return this;
        }

        public Builder auth(boolean auth) {
            this.auth = auth;
            return this;
        }

        public Builder database(int database) {
            this.database = database;
            return this;
        }

        public Builder clientName(String clientName) {
            this.clientName = clientName;
            return this;
        }

        public Builder ssl(boolean ssl) {
            this.ssl = ssl;
            return this;
        }

        public Builder sslSocketFactory(SSLSocketFactory sslSocketFactory) {
            this.sslSocketFactory = sslSocketFactory;
            return this;
        }

        public Builder sslParameters(SSLParameters sslParameters) {
            this.sslParameters = sslParameters;
            return this;
        }

        public Builder maxTotal(int maxTotal) {
            this.maxTotal = maxTotal;
            return this;
        }

        public Builder maxWaitMillis(int maxWaitMillis) {
            this.maxWaitMillis = maxWaitMillis;
            return this;
        }

        public Builder maxIdle(int maxIdle) {
            this.maxIdle = maxIdle;
            return this;
        }

        public Builder blockingSocketTimeoutMillis(int blockingSocketTimeoutMillis) {
            this.blockingSocketTimeoutMillis = blockingSocketTimeoutMillis;
            return this;
        }
        
        public Builder circuitBreaker(boolean circuitBreakerEnabled) {
            this.circuitBreakerEnabled = circuitBreakerEnabled;
            return this;
        }

        public Builder circuitBreakerConfig(CircuitBreakerConfig circuitBreakerConfig) {
            this.circuitBreakerConfig = circuitBreakerConfig;
            return this;
        }

        public Builder replicaPoolConfig(ReplicaPoolConfig replicaPoolConfig) {
            this.replicaPoolConfig = replicaPoolConfig;
            return this;
        }

        /**
         * Any non-null value here makes the built settings read-only.
         */
        public Builder readOnlyPreference(ReadOnlyPreference readOnlyPreference) {
            this.readOnlyPreference = readOnlyPreference;
            return this;
        }

        /**
         * Each call creates a new settings object from the builder's current values, so one
         * builder can produce several.
         */
        public JedisPoolBuilder build() {
            return new JedisPoolBuilder(this);
        }
    }

    public String host() {
        return host;
    }

    public int port() {
        return port;
    }

    public int connectionTimeout() {
        return connectionTimeout;
    }

    public int soTimeout() {
        return soTimeout;
    }

    public boolean auth() {
        return auth;
    }

    public int database() {
        return database;
    }

    public String clientName() {
        return clientName;
    }

    public boolean ssl() {
        return ssl;
    }

    public SSLSocketFactory sslSocketFactory() {
        return sslSocketFactory;
    }
    
    public SSLParameters sslParameters() {
        return sslParameters;
    }

    public int maxTotal() {
        return maxTotal;
    }

    public int maxWaitMillis() {
        return maxWaitMillis;
    }

    public int maxIdle() {
        return maxIdle;
    }

    public int blockingSocketTimeoutMillis() {
        return blockingSocketTimeoutMillis;
    }

    public boolean isCircuitBreakerEnabled() {
        return circuitBreakerEnabled;
    }

    public CircuitBreakerConfig circuitBreakerConfig() {
        return circuitBreakerConfig;
    }

    public ReplicaPoolConfig replicaPoolConfig() {
        return replicaPoolConfig;
    }

    /**
     * Returns the stored read-only preference, which may be null.
     */
    public ReadOnlyPreference readPreference() {
        return readOnlyPreference;
    }

    public boolean isReadOnly() {
        return readOnly;
    }
}
