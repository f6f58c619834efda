/*
 * Holds the primary and optional replica pools for one cluster host, together with the settings
 * they were built from. The read-only flag and host are copied from the builder at construction,
 * so later pool swaps through the setters do not change them.
 */
package com.zoho.cache.core;

import com.zoho.cache.cp.JedisPoolBuilder;
import com.zoho.cache.cp.WrappedJedisPool;

public class JedisPoolProvider {

    private String cip;

    private WrappedJedisPool primaryJedisPool;

    private WrappedJedisPool replicaJedisPool;

    private JedisPoolBuilder jedisPoolBuilder;

    /**
     * True whenever the builder was given a read-only preference.
     */
    private boolean readOnly;

    public JedisPoolProvider(WrappedJedisPool primaryJedisPool, JedisPoolBuilder jedisPoolBuilder) {
        this.primaryJedisPool = primaryJedisPool;
        this.jedisPoolBuilder = jedisPoolBuilder;
        this.readOnly = jedisPoolBuilder.isReadOnly();
        this.cip = jedisPoolBuilder.host();
    }

    public WrappedJedisPool getPrimaryJedisPool() {
        return primaryJedisPool;
    }

    public WrappedJedisPool getReplicaJedisPool() {
        return replicaJedisPool;
    }

    public void setPrimaryJedisPool(WrappedJedisPool primaryJedisPool) {
        this.primaryJedisPool = primaryJedisPool;
    }

    /**
     * The replica starts null and is only set through this setter.
     */
    public void setReplicaJedisPool(WrappedJedisPool replicaJedisPool) {
        this.replicaJedisPool = replicaJedisPool;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public String getCip() {
        return cip;
    }

    public JedisPoolBuilder getJedisPoolBuilder() {
        return jedisPoolBuilder;
    }
}
