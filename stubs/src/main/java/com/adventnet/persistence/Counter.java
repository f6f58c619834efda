package com.adventnet.persistence;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the persistence framework's named sequences (com.adventnet.persistence.Counter):
 * successive values 1, 2, 3 ... per name, kept in memory.
 */
public final class Counter {

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    private Counter() {
    }

    public static Long nextValue(String name) {
        return COUNTERS.computeIfAbsent(name, key -> new AtomicLong()).incrementAndGet();
    }
}
