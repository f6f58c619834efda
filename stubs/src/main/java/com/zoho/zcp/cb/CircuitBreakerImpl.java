package com.zoho.zcp.cb;

import io.github.resilience4j.circuitbreaker.CallNotPermittedException;
import io.github.resilience4j.circuitbreaker.CircuitBreaker.Metrics;
import io.github.resilience4j.circuitbreaker.CircuitBreaker.StateTransition;

import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Stand-in for the circuit breaker library's breaker (com.zoho.zcp.cb.CircuitBreakerImpl). It
 * hands the counting and the state machine on to a Resilience4j breaker built from the config.
 * Failures that the config's handleIf does not accept are not counted.
 */
public class CircuitBreakerImpl {

    private final io.github.resilience4j.circuitbreaker.CircuitBreaker breaker;
    private final Predicate<Throwable> handleIf;

    public CircuitBreakerImpl(String name, CircuitBreakerConfig config) {
        this.handleIf = config.handleIf;
        this.breaker = io.github.resilience4j.circuitbreaker.CircuitBreaker.of(name,
                config.builder.ignoreException(e -> !handleIf.test(e)).build());
        breaker.getEventPublisher().onStateTransition(e -> {
            StateTransition transition = e.getStateTransition();
            Metrics metrics = breaker.getMetrics();
            CircuitBreakerStateChangeEvent event = new CircuitBreakerStateChangeEvent(name, transition.getFromState(),
                    new CircuitBreakerStateChangeEvent.TransitionInfo(
                            metrics.getFailureRate() >= breaker.getCircuitBreakerConfig().getFailureRateThreshold(),
                            metrics.getSlowCallRate() >= breaker.getCircuitBreakerConfig().getSlowCallRateThreshold()));
            switch (transition.getToState()) {
                case OPEN -> config.onOpen.accept(event);
                case CLOSED -> config.onClose.accept(event);
                case HALF_OPEN -> config.onHalfOpen.accept(event);
                default -> { }
            }
        });
    }

    /**
     * Throws CircuitBreakerOpenException while the breaker is open, CircuitBreakerHandledException
     * for a failure that handleIf accepts, and any other failure as it is.
     */
    <T> T get(Supplier<T> supplier) {
        try {
            return breaker.executeSupplier(supplier);
        } catch (CallNotPermittedException e) {
            throw new CircuitBreakerOpenException(e.getMessage(), e);
        } catch (RuntimeException e) {
            if (handleIf.test(e)) {
                throw new CircuitBreakerHandledException(e);
            }
            throw e;
        }
    }
}
