/*
 * Builds circuit breakers that guard Redis calls made through Jedis. The one-argument
 * getCircuitBreaker fills a new default config with thresholds, a delay and logging listeners for
 * the open, closed and half-open transitions, then passes it to the two-argument form. That form
 * is also called directly with a caller-made config; it adds the predicate that picks which
 * exceptions count, then wraps a new CircuitBreakerImpl. Each call returns a fresh breaker, and
 * only the logger is shared between calls.
 */
package com.zoho.cache.cb;

import com.zoho.cache.cg.CacheUtil;
import com.zoho.zcp.cb.CircuitBreaker;
import com.zoho.zcp.cb.CircuitBreakerConfig;
import com.zoho.zcp.cb.CircuitBreakerImpl;

import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisException;

import static java.util.Objects.nonNull;

public class CircuitBreakerFactory {

    private static final Logger LOGGER = Logger.getLogger(CircuitBreakerFactory.class.getName());

    /**
     * Used when a pool builder gives no config of its own; a new config object is made on each
     * call, so breakers never share thresholds or listeners through it.
     */
    public static CircuitBreaker getCircuitBreaker(String name) {

        CircuitBreakerConfig circuitBreakerConfig = new CircuitBreakerConfig();
        circuitBreakerConfig
                .withFailureRateThreshold(50, 10, Duration.ofSeconds(10))
                .withDelay(Duration.ofSeconds(10))
                .withSuccessThreshold(5)
                .withSlowCallRateThreshold(80, Duration.ofMillis(100))
                .onOpen(e -> {
                            // Stays "-" when the event carries no transition info or neither flag
                            // is set, so the log line still has a reason value.
                            String reason = "-";
                            if (nonNull(e.getTransitionInfo())) {
                                if (e.getTransitionInfo().isFailuresExceeded()) {
                                    reason = "Failure rate threshold exceeded";
                                } else if (e.getTransitionInfo().isSlowCallsExceeded()) {
                                    reason = "Slow call rate threshold exceeded";
                                }
                            }
                            LOGGER.log(Level.INFO, "Circuit breaker ({0}) is opened. Prev state : {1}, Transition info: {2}",
                                    new Object[]{e.getName(), e.getPreviousState(), reason});
                        }
                )
                .onClose(e -> LOGGER.log(Level.INFO, "Circuit breaker ({0}) is closed. Prev state : {1}", new Object[]{e.getName(), e.getPreviousState()}))
                .onHalfOpen(e -> LOGGER.log(Level.INFO, "Circuit breaker ({0}) is half-opened. Prev state : {1}", new Object[]{e.getName(), e.getPreviousState()}));

        return getCircuitBreaker(name, circuitBreakerConfig);
    }

    /**
     * handleIf is applied to the caller's own config object, so every breaker later built from
     * that same object shares the predicate.
     */
    public static CircuitBreaker getCircuitBreaker(String name, CircuitBreakerConfig circuitBreakerConfig) {
        // The predicate matches only Jedis exceptions whose message names a read timeout, a DNS
        // connect failure, dataset loading, a connection reset or an unexpected stream end, or
        // whose cause text holds the pool's idle-object timeout. Other Jedis errors, such as
        // command errors, do not match. String.valueOf turns a null cause into "null", so that
        // check cannot throw.
        circuitBreakerConfig.handleIf(e -> nonNull(e) && (e instanceof JedisConnectionException || e instanceof JedisException) &&
                (e.getMessage().contains("Read timed out") ||
                        e.getMessage().contains("Failed to connect to any host resolved for DNS name") ||
                        String.valueOf(e.getCause()).contains(CacheUtil.TIMEOUT_WAITING_FOR_IDLE_OBJECT) ||
                        e.getMessage().contains("is loading the dataset in memory") ||
                        e.getMessage().contains("Connection reset") ||
                        e.getMessage().contains("Unexpected end of stream")));

        return new CircuitBreaker(new CircuitBreakerImpl(name, circuitBreakerConfig));
    }
}
