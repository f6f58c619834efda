/*
 * Holds a snapshot of one Jedis connection's use: when it was taken, by which thread, and
 * optionally the call stack, and renders it as a labelled multi-line report. Instances compare by
 * start time, so they sort oldest first. The held duration is measured live at each call, so two
 * renderings of the same instance can differ.
 */
package com.zoho.cache.cg;

import com.zoho.cache.cp.WrappedJedis;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import redis.clients.jedis.Jedis;

public class RedisTraceInfo implements Comparable<RedisTraceInfo> {
    /**
     * Epoch milliseconds, since getDuration subtracts it from currentTimeMillis and the formatter
     * reads it through Instant.ofEpochMilli.
     */
    long startTime;

    /**
     * Filled on the first getStartTimeString call and reused after that.
     */
    private String startTimeString;

    String poolName;
    long threadId;
    String threadName;
    Jedis jedis;
    StackTraceElement[] stackTraceElements;

    /**
     * The zone is required because formatting an Instant with date and time fields fails without
     * one.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());
    private static final String NEWLINE = System.getProperty("line.separator");

    @Override
    public int compareTo(RedisTraceInfo redisTraceInfo) {
        // Throws explicitly to keep the Comparable contract for null arguments.
        if (redisTraceInfo == null) {
            throw new NullPointerException();
        }
        // Long.compare avoids the overflow a subtraction could cause; an earlier start sorts
        // first.
        return Long.compare(this.startTime, redisTraceInfo.startTime);
    }

    long getDuration() {
        // Elapsed time up to now, for example a start of 1000 and a current time of 1250 give 250.
        return System.currentTimeMillis() - startTime;
    }

    String getStackTrace() {
        StringBuilder sb = new StringBuilder();
        // A trace captured without a stack gives an empty string.
        if (Objects.nonNull(stackTraceElements)) {
            for(StackTraceElement stackTraceElement : stackTraceElements) {
                sb.append("      ").append(stackTraceElement).append(NEWLINE);
            }
        }
        return sb.toString();
    }

    Long getSasId() {
        // jedis is cast to WrappedJedis, so it must be one; a missing user id is reported as 0.
        Long sasId = ((WrappedJedis) jedis).getUserId();
        return Objects.nonNull(sasId) ? sasId : 0l;
    }

    String getURL() {
        String url = ((WrappedJedis) jedis).getUrl();
        // A missing URL is shown as "-".
        return Objects.nonNull(url) ? url : "-";
    }

    String getStartTimeString() {
        if(Objects.isNull(startTimeString)) {
            startTimeString = DATE_TIME_FORMATTER.format(Instant.ofEpochMilli(startTime));
        }
        return startTimeString;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Each line is "label: value " ended by the platform newline from %n, and the duration
        // gets a " ms" suffix.
        sb.append(String.format("%s: %s %n", RedisConnectionTracer.SAS_DATASPACE_ID, getSasId())).append(String.format("%s: %s %n", RedisConnectionTracer.URL, getURL())).append(String.format("%s: %s %n", RedisConnectionTracer.THREAD_ID, threadId)).append(String.format("%s: %s %n", RedisConnectionTracer.THREAD_NAME, threadName)).append(String.format("%s: %s %n", RedisConnectionTracer.CONNECTION_ACQUIRED_TIME, getStartTimeString())).append(String.format("%s: %s %n", RedisConnectionTracer.CONNECTION_HELD_DURATION, getDuration() + " ms"));
        // The stack section is added only when a stack was captured.
        if (Objects.nonNull(stackTraceElements)) {
            sb.append(String.format("%s: %n", RedisConnectionTracer.STACK_TRACE)).append(getStackTrace());
        }
        return sb.toString();
    }
}
