package com.zoho.zcp.cb;

import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig.SlidingWindowType;

import java.time.Duration;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Stand-in for the circuit breaker library's settings (com.zoho.zcp.cb.CircuitBreakerConfig). The
 * settings are handed on to a Resilience4j breaker, which CircuitBreakerImpl builds from them.
 */
public class CircuitBreakerConfig {

    final io.github.resilience4j.circuitbreaker.CircuitBreakerConfig.Builder builder =
            io.github.resilience4j.circuitbreaker.CircuitBreakerConfig.custom();
    /**
     * Failures this accepts count towards opening and are thrown as CircuitBreakerHandledException;
     * by default every failure does.
     */
    Predicate<Throwable> handleIf = e -> true;
    Consumer<CircuitBreakerStateChangeEvent> onOpen = e -> { };
    Consumer<CircuitBreakerStateChangeEvent> onClose = e -> { };
    Consumer<CircuitBreakerStateChangeEvent> onHalfOpen = e -> { };

    /**
     * Opens at the given failure percentage, once at least minimumCalls calls were made within the
     * window (a time window, in whole seconds).
     */
    public CircuitBreakerConfig withFailureRateThreshold(int percentage, int minimumCalls, Duration window) {
        builder.failureRateThreshold(percentage).slidingWindow((int) window.toSeconds(), minimumCalls, SlidingWindowType.TIME_BASED);
        return this;
    }

    /**
     * How long the breaker stays open before it lets trial calls through.
     */
    public CircuitBreakerConfig withDelay(Duration delay) {
        builder.waitDurationInOpenState(delay);
        return this;
    }

    /**
     * How many trial calls the half-open breaker makes before it decides to close or open again.
     */
    public CircuitBreakerConfig withSuccessThreshold(int successes) {
        builder.permittedNumberOfCallsInHalfOpenState(successes);
        return this;
    }

    /**
     * Opens when at least the given percentage of calls took longer than slowCallDuration.
     */
    public CircuitBreakerConfig withSlowCallRateThreshold(int percentage, Duration slowCallDuration) {
        builder.slowCallRateThreshold(percentage).slowCallDurationThreshold(slowCallDuration);
        return this;
    }

    public CircuitBreakerConfig handleIf(Predicate<Throwable> handleIf) {
        this.handleIf = handleIf;
        return this;
    }

    public CircuitBreakerConfig onOpen(Consumer<CircuitBreakerStateChangeEvent> listener) {
        this.onOpen = listener;
        return this;
    }

    public CircuitBreakerConfig onClose(Consumer<CircuitBreakerStateChangeEvent> listener) {
        this.onClose = listener;
        return this;
    }

    public CircuitBreakerConfig onHalfOpen(Consumer<CircuitBreakerStateChangeEvent> listener) {
        this.onHalfOpen = listener;
        return this;
    }
}
