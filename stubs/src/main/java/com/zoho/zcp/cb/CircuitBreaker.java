package com.zoho.zcp.cb;

import java.util.function.Supplier;

/**
 * Stand-in for the circuit breaker library's entry point (com.zoho.zcp.cb.CircuitBreaker): runs
 * calls through a CircuitBreakerImpl.
 */
public class CircuitBreaker {

    private final CircuitBreakerImpl circuitBreakerImpl;

    public CircuitBreaker(CircuitBreakerImpl circuitBreakerImpl) {
        this.circuitBreakerImpl = circuitBreakerImpl;
    }

    public <T> T get(Supplier<T> supplier) {
        return circuitBreakerImpl.get(supplier);
    }

    public void run(Runnable runnable) {
        circuitBreakerImpl.get(() -> {
            runnable.run();
            return null;
        });
    }
}
