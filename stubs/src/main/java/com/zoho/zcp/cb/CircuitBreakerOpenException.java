package com.zoho.zcp.cb;

/**
 * Stand-in for the circuit breaker library's exception (com.zoho.zcp.cb): the breaker is open, so
 * the call was not made.
 */
public class CircuitBreakerOpenException extends RuntimeException {

    public CircuitBreakerOpenException(String message, Throwable cause) {
        super(message, cause);
    }
}
