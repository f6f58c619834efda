/*
 * Immutable replica settings built through a nested builder: whether a replica is used, whether it
 * gets its own circuit breaker, and the largest replication lag allowed in seconds.
 * JedisPoolBuilder substitutes a default instance when none is given.
 */
package com.zoho.cache.cp;

import com.zoho.zcp.cb.Assert;

public class ReplicaPoolConfig {

    private boolean replicaEnabled;

    private boolean circuitBreakerEnabled;

    private int maxReplicaLagSeconds;

    private ReplicaPoolConfig(Builder builder) {
        this.replicaEnabled = builder.replicaEnabled;
        this.circuitBreakerEnabled = builder.circuitBreakerEnabled;
        this.maxReplicaLagSeconds = builder.maxReplicaLagSeconds;
    }

    public static class Builder {
        
        /**
         * Replicas are on by default; their breaker is off.
         */
        private boolean replicaEnabled = true;

        private boolean circuitBreakerEnabled = false;

        /**
         * -1 is the default and the only accepted value below 60.
         */
        private int maxReplicaLagSeconds = -1;

        public Builder setReplicaEnabled(boolean isReplicaEnabled) {
            this.replicaEnabled = isReplicaEnabled;
            return this;
        }

        public Builder setMaxReplicaLagSeconds(int maxReplicaLagSeconds) {
            // Rejects values outside the allowed range when set: 30 fails the assertion, while -1,
            // 60 and 300 pass.
            Assert.isTrue(maxReplicaLagSeconds == -1 || maxReplicaLagSeconds >= 60, "maxReplicaLagSeconds must be -1 or >= 60 seconds");
            this.maxReplicaLagSeconds = maxReplicaLagSeconds;
            return this;
        }

        public Builder setCircuitBreakerEnabled(boolean isCircuitBreakerEnabled) {
            this.circuitBreakerEnabled = isCircuitBreakerEnabled;
            return this;
        }

        public ReplicaPoolConfig build() {
            return new ReplicaPoolConfig(this);
        }
    }
    
    public boolean isReplicaEnabled() {
        return replicaEnabled;
    }

    public boolean isCircuitBreakerEnabled() {
        return circuitBreakerEnabled;
    }

    public int getMaxReplicaLagSeconds() {
        return maxReplicaLagSeconds;
    }

    @Override
    public String toString() {
        return "ReplicaPoolConfig [isReplicaEnabled=" + replicaEnabled + ", isCircuitBreakerEnabled=" + circuitBreakerEnabled + ", maxReplicaLagSeconds=" + maxReplicaLagSeconds + "]";
    }
}
