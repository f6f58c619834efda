package com.zoho.cache.cg;

import java.util.concurrent.atomic.AtomicLongArray;

/**
 * One counter per constant of the enum, safe to increment from several threads.
 */
public class Metrics<E extends Enum<E>> {

    private final E[] stats;
    private final AtomicLongArray counts;

    public Metrics(Class<E> statsClass) {
        this.stats = statsClass.getEnumConstants();
        this.counts = new AtomicLongArray(stats.length);
    }

    public void inc(E stat) {
        counts.incrementAndGet(stat.ordinal());
    }

    public long get(E stat) {
        return counts.get(stat.ordinal());
    }

    /**
     * The counts as "name=count" pairs, e.g. "put=3, hit=2, miss=1".
     */
    public String getNumbers() {
        StringBuilder sb = new StringBuilder();
        for (E stat : stats) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(stat.name()).append('=').append(get(stat));
        }
        return sb.toString();
    }
}
