package com.zoho.instrument.redis;

import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the instrumentation agent's Redis call (com.zoho.instrument.redis.RedisCall): one
 * timed command with its keys and outcome, recorded on the thread's current request.
 */
public class RedisCall {

    private final String methodName;
    private String clusterIp;
    private List<String> keys = List.of();
    private long startNanos;
    private long endNanos;
    private Throwable error;

    RedisCall(String methodName) {
        this.methodName = methodName;
        Request request = InstrumentManager.getCurrentRequest();
        if (request != null) {
            request.getCalls().add(this);
        }
    }

    public static RedisCall getInstance(String methodName) {
        return new RedisCall(methodName);
    }

    public void setClusterIp(String clusterIp) {
        this.clusterIp = clusterIp;
    }

    public void setKey(String... keys) {
        this.keys = Arrays.asList(keys);
    }

    public void setKey(List<String> keys) {
        this.keys = keys;
    }

    public void start() {
        startNanos = System.nanoTime();
    }

    public void complete() {
        endNanos = System.nanoTime();
    }

    public void complete(Throwable error) {
        this.error = error;
        complete();
    }

    public String getMethodName() {
        return methodName;
    }

    public String getClusterIp() {
        return clusterIp;
    }

    public List<String> getKeys() {
        return keys;
    }

    public boolean isCompleted() {
        return endNanos != 0;
    }

    public long getDurationNanos() {
        return endNanos - startNanos;
    }

    /**
     * Null for a call that succeeded.
     */
    public Throwable getError() {
        return error;
    }
}
