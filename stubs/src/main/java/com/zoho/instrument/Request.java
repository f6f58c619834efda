package com.zoho.instrument;

import com.zoho.instrument.redis.RedisCall;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the instrumentation agent's request (com.zoho.instrument.Request): one served
 * request, with its user and URL, recording the Redis calls made and the connections returned
 * while it runs.
 */
public class Request {

    private final Long userId;
    private final String url;
    private final List<RedisCall> calls = new CopyOnWriteArrayList<>();
    private final List<Integer> returnedConnections = new CopyOnWriteArrayList<>();

    public Request(Long userId, String url) {
        this.userId = userId;
        this.url = url;
    }

    public Long getUserId() {
        return userId;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The calls in the order they were made; RedisCall adds itself here.
     */
    public List<RedisCall> getCalls() {
        return calls;
    }

    public void connectionReturned(Integer connectionId) {
        returnedConnections.add(connectionId);
    }

    public List<Integer> getReturnedConnections() {
        return returnedConnections;
    }
}
