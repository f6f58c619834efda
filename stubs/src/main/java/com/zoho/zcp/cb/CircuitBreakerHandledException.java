package com.zoho.zcp.cb;

/**
 * Stand-in for the circuit breaker library's exception (com.zoho.zcp.cb): the call failed with an
 * error that the breaker's handleIf filter accepts; the error is the cause.
 */
public class CircuitBreakerHandledException extends RuntimeException {

    public CircuitBreakerHandledException(Throwable cause) {
        super(cause);
    }
}
