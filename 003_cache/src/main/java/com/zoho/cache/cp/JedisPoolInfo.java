/*
 * Bundles a pool's active, waiting and idle counts into one unchanging value for reporting.
 */
package com.zoho.cache.cp;

public class JedisPoolInfo {
    /**
     * Counts are boxed, so any of them may be null; toString then prints "null".
     */
    private Integer numActive;
    private Integer numWaiters;
    private Integer numIdle;

    public JedisPoolInfo(Integer numActive, Integer numWaiters, Integer numIdle) {
        this.numActive = numActive;
        this.numWaiters = numWaiters;
        this.numIdle = numIdle;
    }

    public Integer getNumActive() {
        return numActive;
    }

    public Integer getNumWaiters() {
        return numWaiters;
    }

    public Integer getNumIdle() {
        return numIdle;
    }

    @Override
    public String toString() {
        return "JedisPoolInfo [numActive=" + numActive + ", numWaiters=" + numWaiters + ", numIdle=" + numIdle + "]";
    }
}
