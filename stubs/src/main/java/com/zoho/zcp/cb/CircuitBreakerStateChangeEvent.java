package com.zoho.zcp.cb;

import io.github.resilience4j.circuitbreaker.CircuitBreaker.State;

/**
 * Stand-in for the circuit breaker library's state-change event (com.zoho.zcp.cb), handed to the
 * onOpen, onClose and onHalfOpen listeners of a CircuitBreakerConfig.
 */
public class CircuitBreakerStateChangeEvent {

    private final String name;
    private final State previousState;
    private final TransitionInfo transitionInfo;

    CircuitBreakerStateChangeEvent(String name, State previousState, TransitionInfo transitionInfo) {
        this.name = name;
        this.previousState = previousState;
        this.transitionInfo = transitionInfo;
    }

    public String getName() {
        return name;
    }

    public State getPreviousState() {
        return previousState;
    }

    public TransitionInfo getTransitionInfo() {
        return transitionInfo;
    }

    /**
     * Which thresholds the breaker's window exceeded when the state changed.
     */
    public static class TransitionInfo {

        private final boolean failuresExceeded;
        private final boolean slowCallsExceeded;

        TransitionInfo(boolean failuresExceeded, boolean slowCallsExceeded) {
            this.failuresExceeded = failuresExceeded;
            this.slowCallsExceeded = slowCallsExceeded;
        }

        public boolean isFailuresExceeded() {
            return failuresExceeded;
        }

        public boolean isSlowCallsExceeded() {
            return slowCallsExceeded;
        }
    }
}
